/*
 * Second step of a password reset: takes the phone and verification code from the intent, checks
 * the new password and sends all three to the server. The title-bar action and the keyboard's Done
 * key both call resetPassword. On success, complete shows a message, and its OK callback returns
 * RESULT_OK so the first step closes too.
 */
package com.calrarix.pp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.R;
import com.calrarix.pp.interfaces.Callback;
import com.calrarix.pp.ui.TitleBar;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;

import org.json.JSONObject;

/**
 * 重设密码第二步
 * 
 */
public class ResetPasswordActivity2 extends BaseActivity implements TitleBar.OnActionClickListener,
		TextView.OnEditorActionListener {

	private TitleBar titleBar;
	private EditText txtPassword;

	private String phone, vcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password_2);

		titleBar = (TitleBar) findViewById(R.id.titleBar);
		titleBar.setOnActionClickListener(this);

		txtPassword = (EditText) findViewById(R.id.txtPassword);
		txtPassword.setOnEditorActionListener(this);

		Intent intent = getIntent();
		phone = intent.getStringExtra("phone");
		// Either extra may be null when the screen is opened without them; resetPassword then
		// refuses to send and shows a parameter error.
		vcode = intent.getStringExtra("vcode");
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			resetPassword();
		}
		// Returning false leaves the Done key's default handling in place after the reset is
		// started.
		return false;
	}

	@Override
	public void onActionClick(View v) {
		resetPassword();
	}

	private void resetPassword() {
		String password = txtPassword.getText().toString();
		// Checks run in order: empty, then fewer than 6 characters (so "12345" is rejected with an
		// alert), then a missing phone or code from the intent.
		if (Fn.isEmpty(password)) {
			ctrl.focus(txtPassword);
		} else if (password.length() < 6) {
			ctrl.alert(this, "重设密码", "密码不能少于6位");
			ctrl.focus(txtPassword);
		} else if (!Fn.isEmpty(phone) && !Fn.isEmpty(vcode)) {
			String url = Api.appResetPassword(phone, password, vcode);
			vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject json) {
					// The reply is read by key: "success" means done, "error" carries a message
					// shown to the user, and anything else is shown raw.
					if (Json.has(json, "success")) {
						complete();
					} else if (Json.has(json, "error")) {
						ctrl.alert(ResetPasswordActivity2.this, "重设密码失败", Json.getString(json, "error"));
					} else {
						ctrl.alert(ResetPasswordActivity2.this, "重设密码错误", "重设密码错误：" + json);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					ctrl.tip("网络不给力");
				}
			}));
		} else {
			ctrl.alert(this, "重设密码", "参数错误");
		}
	}

	// 完成重设
	protected void complete() {
		// 显示提示信息
		ctrl.alert(this, "重设密码", "重设密码成功！\n现在可以使用新的密码登录了。", "OK", new Callback() {
			@Override
			public void call(Object... args) {
				// The result is set in the OK callback, so the first step finishes only after this
				// runs.
				setResult(RESULT_OK);
				finish();
			}
		});
	}

}
