/*
 * Manages the phone number tied to the account in three modes (bind, bound, modify), with one
 * layout shown per mode and the title action button's job depending on the mode. Binding and
 * changing both send the user to VcodeActivity with the mode as the request code, and
 * onActivityResult sends the matching server request only when that screen returns OK. Changing
 * first asks for the account password in a dialog and keeps it in a field across that round trip.
 * Every server reply is judged the same way: a uid key means success, an errcode picks a message,
 * and anything else shows the raw JSON.
 */
package com.calrarix.pp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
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

public class BindPhoneActivity extends BaseActivity implements
		TitleBar.OnActionClickListener {

	/**
	 * These mode values also serve as request codes for VcodeActivity, so onActivityResult can
	 * tell which flow came back.
	 */
	private static final int VIEW_BIND = 1; // 绑定
	private static final int VIEW_NORMAL = 2; // 正常
	private static final int VIEW_MODIFY = 3; // 修改手机号

	private TitleBar titleBar;
	private LinearLayout layoutBind;
	private EditText mPhone;
	private EditText mPassword;
	private LinearLayout layoutNormal;
	private TextView txtPhone;
	private LinearLayout layoutModify;
	/**
	 * Set only through setViewType; onActionClick reads it to choose the action and uses it as the
	 * request code.
	 */
	private int viewType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_phone);
		titleBar = (TitleBar) findViewById(R.id.titleBar);
		titleBar.setOnActionClickListener(this);

		// 绑定布局
		layoutBind = (LinearLayout) findViewById(R.id.layoutBind);
		mPhone = (EditText) findViewById(R.id.phone);
		mPassword = (EditText) findViewById(R.id.password);

		// 正常布局

		layoutNormal = (LinearLayout) findViewById(R.id.layoutNormal);
		txtPhone = (TextView) findViewById(R.id.txtPhone);
		// 修改手机号布局
		layoutModify = (LinearLayout) findViewById(R.id.layoutModify);
		mNewPhone = (EditText) findViewById(R.id.newPhone);
		// In modify mode the action button shows only while the new-number field has text;
		// clearing the field hides it again.
		mNewPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				titleBar.setActionVisible(!Fn.isEmpty(s));
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// The starting mode comes from the stored phone: none stored gives bind mode, otherwise
		// the bound number is shown.
		if (Fn.isEmpty(app.getPhone())) {
			setViewType(VIEW_BIND);
		} else {
			setViewType(VIEW_NORMAL);
		}
	}

	private EditText mNewPhone;

	/**
	 * @param viewType
	 *            1=需要绑定手机号时的调用方式，2=已经绑定后的状态，3=修改绑定的手机号时的状态
	 */
	private void setViewType(int viewType) {
		this.viewType = viewType;
		// All three layouts are hidden first, so only the one chosen below ends up visible.
		layoutBind.setVisibility(View.GONE);
		layoutNormal.setVisibility(View.GONE);
		layoutModify.setVisibility(View.GONE);
		switch (viewType) {
		case VIEW_BIND:
			// 绑定布局
			layoutBind.setVisibility(View.VISIBLE);
			titleBar.setActionVisible(true);
			titleBar.setActionText("下一步");
			titleBar.setActionIcon(R.drawable.icon_next);
			break;
		case VIEW_NORMAL:
			// 正常布局
			layoutNormal.setVisibility(View.VISIBLE);
			txtPhone.setText(app.getPhone());
			titleBar.setActionVisible(true);
			titleBar.setActionText("");
			titleBar.setActionIcon(R.drawable.icon_plus);
			break;
		case VIEW_MODIFY:
			// 修改手机号布局
			layoutModify.setVisibility(View.VISIBLE);
			mNewPhone.setText("");
			// The action stays hidden here until the watcher sees text typed in the field.
			ctrl.focus(mNewPhone);
			titleBar.setActionVisible(false);
			titleBar.setActionText("修改");
			titleBar.setActionIcon(R.drawable.icon_ok);
			break;
		}
	}

	@Override
	public void onActionClick(View v) {
		switch (viewType) {
		case VIEW_BIND:
			// Checks run in order: empty phone, empty password, then a password under 6
			// characters; for example "12345" gets the alert and focus returns to the password
			// field.
			if (Fn.isEmpty(mPhone.getText().toString())) {
				ctrl.focus(mPhone);
			} else if (Fn.isEmpty(mPassword.getText().toString())) {
				ctrl.focus(mPassword);
			} else if (mPassword.getText().toString().length() < 6) {
				ctrl.alert(this, "绑定手机", "密码不能少于6位");
				ctrl.focus(mPassword);
			} else {
				// 验证短信验证码
				Intent intent = new Intent(this, VcodeActivity.class);
				intent.putExtra("phone", mPhone.getText().toString());
				intent.putExtra("check", true);
				// The request code is VIEW_BIND (1), so bindPhone runs only after the code screen
				// returns OK.
				startActivityForResult(intent, viewType);
			}
			break;
		case VIEW_NORMAL:
			PopupMenu popup = new PopupMenu(this, v);
			Menu menu = popup.getMenu();
			// Item ids 0 and 1 are the ones the listener below switches on.
			menu.add(Menu.NONE, 0, 0, "修改手机");
			menu.add(Menu.NONE, 1, 1, "解除绑定");
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
					case 0:
						// 修改手机
						setViewType(VIEW_MODIFY);
						break;
					case 1:
						// 解除绑定
						unbindPhone();
						break;
					}
					return true;
				}
			});
			// 执行显示菜单
			popup.show();
			break;
		case VIEW_MODIFY:
			// A number that matches the bound one after trimming is rejected before the password
			// is asked for.
			if (mNewPhone.getText().toString().trim()
					.equals(app.getPhone())) {
				ctrl.alert(this, "修改手机", "输入的手机号和已绑定的手机一样");
			} else {
				changePhone();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than OK drops the flow and leaves the mode unchanged, so the user can
		// simply try again.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case VIEW_BIND:
				bindPhone();
				break;
			case VIEW_MODIFY:
				// 执行修改手机号
				doChangePhone(savedPassword, mNewPhone.getText().toString());
				break;
			}
		}
	}

	/**
	 * Holds the password typed in the change dialog while the code screen is open; stays null
	 * until changePhone's delayed task runs.
	 */
	private String savedPassword = null;

	/**
	 * 执行绑定
	 */
	private void bindPhone() {
		// Final so the response listener stores exactly the number that was sent.
		final String phone = mPhone.getText().toString();
		String password = mPassword.getText().toString();
		showLoading();
		String url = Api.appBindPhone(app.getToken(), phone, password);
		vq.add(new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						hideLoading();
						if (Json.has(json, "uid")) {
							app.setPhone(phone);
							setViewType(VIEW_NORMAL);
							ctrl.alert(BindPhoneActivity.this, "绑定成功",
									"恭喜，绑定成功！");
						} else if (Json.has(json, "errcode")) {
							switch (Json.getInt(json, "errcode")) {
							// 40003 gets a fuller explanation that the number is already taken;
							// other codes show the server's errmsg.
							case 40003:
								ctrl.alert(BindPhoneActivity.this, "绑定失败",
										"手机号已被占用。\n如果这是你的手机号，可以直接登录。\n若忘记登录密码，请使用找回密码功能。");
								break;
							default:
								ctrl.alert(BindPhoneActivity.this, "绑定失败",
										Json.getString(json, "errmsg"));
								break;
							}
						} else {
							ctrl.alert(BindPhoneActivity.this, "绑定失败", "绑定失败："
									+ json);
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

	/**
	 * 解除绑定
	 */
	private void unbindPhone() {
		// Password prompt; only a positive button is set, so the dialog is closed without a
		// request by backing out.
		final EditText txtPass = new EditText(this);
		txtPass.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this)
				.setTitle("密码校验")
				.setMessage("请输入你的帐号密码：")
				.setView(txtPass)
				.setPositiveButton("解除绑定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showLoading();
						String url = Api.appUnbindPhone(app.getToken(),
								txtPass.getText().toString());
						vq
								.add(new JsonObjectRequest(url, null,
										new Response.Listener<JSONObject>() {
											@Override
											public void onResponse(
													JSONObject json) {
												hideLoading();
												if (Json.has(json, "uid")) {
													// On success the stored phone is cleared and the
													// screen returns to bind mode.
													app.setPhone("");
													setViewType(VIEW_BIND);
													ctrl.alert(
															BindPhoneActivity.this,
															"解除绑定",
															"已解除绑定");
												} else if (Json.has(json,
														"errcode")) {
													switch (Json.getInt(json,
															"errcode")) {
													// 40007 is reported as a wrong password.
													case 40007:
														ctrl.alert(
																BindPhoneActivity.this,
																"解除绑定失败",
																"密码错误！");
														break;
													default:
														ctrl.alert(
																BindPhoneActivity.this,
																"解除绑定失败",
																Json.getString(
																		json,
																		"errmsg"));
														break;
													}
												} else {
													ctrl.alert(
															BindPhoneActivity.this,
															"解除绑定失败", "解除绑定失败："
																	+ json);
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
				}).show();
	}

	/**
	 * 修改绑定
	 */
	private void changePhone() {
		final EditText txtPass = new EditText(this);
		txtPass.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this)
				.setTitle("密码校验")
				.setMessage("请输入你的帐号密码：")
				.setView(txtPass)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 稍作延迟后再进入验证码界面
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								// The password is read when the task runs, and the request code
								// below is viewType, which is VIEW_MODIFY (3) in this flow.
								savedPassword = txtPass.getText().toString();
								// 验证短信验证码
								Intent intent = new Intent(
										BindPhoneActivity.this,
										VcodeActivity.class);
								intent.putExtra("phone", mNewPhone.getText()
										.toString());
								intent.putExtra("check", true);
								startActivityForResult(intent, viewType);
							}
						}, 100);
					}
				}).show();
	}

	/**
	 * Sends the password and new number; on success the stored phone becomes newPhone and the
	 * screen goes back to bound mode, while 40003 and 40007 get specific messages.
	 */
	protected void doChangePhone(String password, final String newPhone) {
		showLoading();
		String url = Api.appChangePhone(app.getToken(), password, newPhone);
		vq.add(new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						hideLoading();
						if (Json.has(json, "uid")) {
							app.setPhone(newPhone);
							setViewType(VIEW_NORMAL);
							ctrl.alert(BindPhoneActivity.this, "修改成功",
									"已成功修改手机。");
						} else if (Json.has(json, "errcode")) {
							switch (Json.getInt(json, "errcode")) {
							case 40003:
								ctrl.alert(BindPhoneActivity.this, "绑定失败",
										"手机号已被占用！");
								break;
							case 40007:
								ctrl.alert(BindPhoneActivity.this, "绑定失败",
										"密码错误！");
								break;
							default:
								ctrl.alert(BindPhoneActivity.this, "绑定失败",
										Json.getString(json, "errmsg"));
								break;
							}
						} else {
							ctrl.alert(BindPhoneActivity.this, "绑定失败", "绑定失败："
									+ json);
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
