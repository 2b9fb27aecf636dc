/*
 * Lets the user change the account password by entering the old and new ones. The title action and
 * the keyboard's Done key on the new-password field both run the same check-and-submit step. A
 * server reply with a uid key clears both fields and shows a dialog whose OK button returns
 * RESULT_OK to the caller and closes the screen; any other reply is shown raw as a tip.
 */
package com.calrarix.pp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.calrarix.pp.ui.TitleBar;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;

import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity implements
		TitleBar.OnActionClickListener, TextView.OnEditorActionListener {

	private EditText oldPassword;
	private EditText newPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
		titleBar.setOnActionClickListener(this);
		oldPassword = (EditText) findViewById(R.id.oldPassword);
		newPassword = (EditText) findViewById(R.id.newPassword);
		// Only the last field listens for Done, so Done in the old-password field does not submit.
		newPassword.setOnEditorActionListener(this);
	}

	@Override
	public void onActionClick(View v) {
		changePassword();
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Other editor actions return false so the keyboard's default handling still runs.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			changePassword();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 修改密码
	 */
	private void changePassword() {
		String oldPass = oldPassword.getText().toString();
		String newPass = newPassword.getText().toString();
		// An empty field only gets focus, with no message; unlike binding, the new password has no
		// length check here.
		if (Fn.isEmpty(oldPass)) {
			ctrl.focus(oldPassword);
		} else if (Fn.isEmpty(newPass)) {
			ctrl.focus(newPassword);
		} else {
			showLoading();
			String url = Api.appChangePassword(app.getToken(), oldPass, newPass);
			vq.add(new JsonObjectRequest(url, null,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject json) {
							hideLoading();
							if (Json.has(json, "uid")) {
								changeOK();
							} else {
								ctrl.tip("修改密码失败：" + json);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							hideLoading();
							ctrl.tip("网络不给力");
						}
					}));
		}
	}

	/**
	 * 密码修改成功
	 */
	protected void changeOK() {
		// Fields are cleared and lose focus before the confirmation dialog appears.
		oldPassword.setText("");
		newPassword.setText("");
		ctrl.blur(oldPassword);
		ctrl.blur(newPassword);
		new AlertDialog.Builder(this)
				.setTitle("修改")
				.setMessage("密码已经修改成功，请记住新密码！")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The caller sees RESULT_OK only after the user confirms the dialog.
						setResult(RESULT_OK);
						finish();
					}
				}).show();
	}
}
