/*
 * Registers an account by phone and password, then loads the new user's profile before opening the
 * main screen on the personal menu. register sends the first request, and only when its reply
 * carries a uid and a token are both stored on app and getUserInfo chained. That second reply is
 * parsed into a User, saved, and followed by next. The loading indicator stays up across both
 * requests and is hidden on each failure branch, which shows a tip instead.
 */
package com.calrarix.pp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.calrarix.pp.R;
import com.calrarix.pp.bean.User;
import com.calrarix.pp.constant.MenuType;
import com.calrarix.pp.constant.Result;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Http;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, TextView.OnEditorActionListener {

	private Button btnGetVcode, btnRegister;
	private EditText txtPhone, txtPassword, txtVcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		txtPhone = (EditText) findViewById(R.id.txtPhone);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		txtVcode = (EditText) findViewById(R.id.txtVcode);
		// Pressing the keyboard's Done key in the verification code box submits the form, just as
		// the register button does.
		txtVcode.setOnEditorActionListener(this);

		btnGetVcode = (Button) findViewById(R.id.btnGetVcode);
		btnGetVcode.setOnClickListener(this);

		btnRegister = (Button) findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRegister:
			register();
			break;
		case R.id.btnGetVcode:
			getVcode();
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			register();
			// Returning true consumes the Done action, so the keyboard's default handling does not
			// also run.
			handled = true;
		}
		return handled;
	}

	private void getVcode() {
		// TODO 获取验证码

		txtVcode.setText("8888");
	}

	private void register() {
		// The phone is checked before the password, so with both empty the focus lands on the
		// phone field and no request is sent.
		if (Fn.isEmpty(txtPhone.getText().toString())) {
			ctrl.focus(txtPhone);
		} else if (Fn.isEmpty(txtPassword.getText().toString())) {
			ctrl.focus(txtPassword);
		} else {
			showLoading();

			String url = Api.imRegister(txtPhone.getText().toString(), txtPassword.getText().toString());
			// The Handler is created on the UI thread, so handleMessage runs there and can touch
			// views; msg.what is Result.SUCCESS or Result.FAIL, and on success msg.obj is read as
			// the parsed reply.
			Http.getJSON(url, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case Result.SUCCESS:
						JSONObject json = (JSONObject) msg.obj;
						// A null reply, or one without "uid", is treated as a rejected
						// registration and shown in full.
						if (null != json && json.has("uid")) {
							try {
								// 保存 Token
								int uid = json.getInt("uid");
								// Both values are read before either is stored; a reply with uid
								// but no token makes getString throw, so nothing is saved and the
								// catch below reports the failure.
								String token = json.getString("token");
								app.setUid(uid);
								app.setToken(token);
								Log.i(tag, "注册成功：\n" + "uid = " + uid);
								// 获取用户信息
								getUserInfo();
							} catch (JSONException e) {
								e.printStackTrace();
								hideLoading();
								ctrl.tip("注册失败：" + json);
							}
						} else {
							hideLoading();
							ctrl.tip("注册失败：" + json);
						}
						break;
					case Result.FAIL:
						hideLoading();
						ctrl.tip("网络不给力");
						break;
					}
				}
			});
		}
	}

	// 获取用户信息
	private void getUserInfo() {
		// Uses the uid just stored by register, so this must run after that step.
		String url = Api.appGetUser(app.getUid());
		Http.getJSON(url, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Result.SUCCESS:
					JSONObject json = (JSONObject) msg.obj;
					if (null != json && json.has("uid")) {
						// Gson maps the whole reply onto User by field name.
						User user = new Gson().fromJson(json.toString(), User.class);
						if (db.isExistUser(user.getUid())) {
							db.updateUser(user);
						} else {
							db.addUser(user);
						}
						// 进入下一步
						next();
					} else {
						hideLoading();
						ctrl.tip("获取用户信息失败：" + json);
					}
					break;
				case Result.FAIL:
					hideLoading();
					ctrl.tip("网络不给力");
					break;
				}
			}
		});
	}

	/**
	 * Opens the main screen with menuType set to MenuType.MY, then finishes so that back does not
	 * return to the registration form.
	 */
	protected void next() {
		// 跳转至主页面
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("menuType", MenuType.MY);
		startActivity(intent);

		finish();
	}

}
