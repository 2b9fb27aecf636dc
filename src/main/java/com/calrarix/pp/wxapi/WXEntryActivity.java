/*
 * Receives the results that the WeChat SDK sends back to the app and acts on them. The SDK handler
 * comes from ctrl, and each incoming intent is passed to it, which calls back onReq or onResp. An
 * authorization result with a code is exchanged with the server through Volley. A reply with a uid
 * stores uid and token on app and continues by the has_role flag, while a cancel, denial, other
 * error, missing uid or network failure returns to LoginActivity. Share results only close the
 * activity, with a tip on success.
 */
package com.calrarix.pp.wxapi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.calrarix.pp.activity.BaseActivity;
import com.calrarix.pp.activity.LoginActivity;
import com.calrarix.pp.activity.MainActivity;
import com.calrarix.pp.activity.QuickRegisterActivity2;
import com.calrarix.pp.bean.User;
import com.calrarix.pp.interfaces.Callback;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Json;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

import org.json.JSONObject;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	private IWXAPI api;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler is kept in a field because onNewIntent reuses it for later intents.
		api = ctrl.getWxApi();
		api.handleIntent(getIntent(), this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// When this activity is already running, a relaunch arrives here instead of onCreate, so
		// the new intent must also go to the SDK or its result would be lost.
		api.handleIntent(intent, this);
	}
	
	@Override
	public void onReq(BaseReq req) {
		Log.i(tag, "onReq: req.getType() = " + req.getType());
		switch(req.getType()) {
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i(tag, "onResp: resp.getType() = " + resp.getType());
		switch(resp.getType()) {
		case 1: // send auth
			// The cast relies on the SDK delivering a SendAuth.Resp for this type.
			onSendAuthResp((SendAuth.Resp)resp);
			break;
		case 2: // send message to WeChat
			onSendMessageResp((SendMessageToWX.Resp)resp);
			break;
		default:
			break;
		}
	}
	
	private void onSendAuthResp(SendAuth.Resp resp) {
		// Only ERR_OK carries a usable code; every other errCode, including unlisted ones, sends
		// the user back to login.
		switch(resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			handleCode(resp.code);
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			gotoLogin();
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			gotoLogin();
			break;
		default:
			gotoLogin();
			break;
		}
	}
	
	private void onSendMessageResp(SendMessageToWX.Resp resp) {
		// Every outcome closes this activity; only success shows a tip first.
		switch(resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			ctrl.tip("分享成功");
			finish();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			finish();
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			finish();
			break;
		default:
			finish();
			break;
		}
	}
	
	private void gotoLogin() {
		// finish() after starting login keeps this activity out of the back stack.
		Intent intent = new Intent(WXEntryActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void handleCode(String code) {
		// The loading indicator stays up across the later requests and is hidden by each failure
		// path or at the end of the no-role chain.
		showLoading();
		String url = Api.appLoginWx(code);
		vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				// The presence of uid is the only success test, so any reply without it is treated
				// as a failed login.
				if(Json.has(json, "uid")) {
					Log.i(tag, "微信登录成功");
					int uid = Json.getInt(json, "uid");
					String token = Json.getString(json, "token");
					// Only a has_role of 1 counts as true; 0 or any other number gives false.
					int hasRole = Json.getInt(json, "has_role");
					loginSuccess(uid, token, hasRole == 1 ? true : false);
				} else {
					Log.i(tag, "微信登录失败：" + json);
					hideLoading();
					gotoLogin();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				hideLoading();
				ctrl.tip("网络不给力");
				gotoLogin();
			}
		}));
	}
	
	protected void loginSuccess(int uid, String token, boolean hasRole) {
		app.setUid(uid);
		app.setToken(token);
		if (hasRole) {
			Intent intent = new Intent(this, com.calrarix.pp.activity.LoginActivity.class);
			intent.putExtra("uid", app.getUid());
			intent.putExtra("token", app.getToken());
			startActivity(intent);
			finish();
		} else {
			// Without a role, three steps run in order: fetch the user, store the admin flag, then
			// open quick registration. Loading is hidden at the end of this chain or when a step
			// fails.
			doGetUserInfo(new Callback() {
				@Override
				public void call(Object... args) {
					checkAdmin(new Callback() {
						@Override
						public void call(Object... args) {
							hideLoading();
							gotoQuickRegister();
						}
					});
				}
			});
		}
	}

	private void doGetUserInfo(final Callback callback) {
		String url = Api.appGetUser(app.getToken());
		vq.add(new JsonObjectRequest(url, null, //请求参数，以json形式传递(key-value)，若为get方法则设为null
				new Response.Listener<JSONObject>() { //请求成功回调
					@Override
					public void onResponse(JSONObject json) {
						// Returning here skips the callback, so the chain stops and the user stays
						// on this screen with a tip.
						if(json == null || !json.has("uid")) {
							hideLoading();
							ctrl.tip("获取用户信息失败：" + json);
							return;
						}
						User user = Json.getBean(json, User.class);
						// The user is stored keyed by uid, so a repeated login updates the
						// existing record instead of adding a second one.
						if(db.isExistUser(user.getUid())) {
							db.updateUser(user);
						} else {
							db.addUser(user);
						}
						
						String phone = Json.getString(json,  "phone");
						app.setPhone(phone);
						
						callback.call();
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						hideLoading();
						ctrl.tip("网络不给力");
					}
				}));
	}
	
	private void checkAdmin(final Callback callback) {
		String url = Api.imIsAdmin(app.getToken());
		vq.add(new JsonObjectRequest(url, null,	//请求参数，以json形式传递(key-value)，若为get方法则设为null
				new Response.Listener<JSONObject>() { //请求成功回调
					@Override
					public void onResponse(JSONObject json) {
						// Only a result of 1 stores true; any other value stores false.
						boolean isAdmin = Json.getInt(json, "result") == 1;
						SharedPreferences sp = ctrl.getSP();
						SharedPreferences.Editor editor = sp.edit();
						editor.putBoolean("is_admin", isAdmin);
						// commit writes synchronously, so the flag is saved before the callback
						// opens quick registration.
						editor.commit();
						callback.call();
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failure here skips the callback, so quick registration is never
						// opened.
						hideLoading();
						ctrl.tip("网络不给力");
					}
				}));
	}
	
	private void loginOK() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void gotoQuickRegister() {
		Intent intent = new Intent(this, QuickRegisterActivity2.class);
		startActivity(intent);
		finish();	
	}
}
