/*
 * Acts as the application-wide helper that tracks open activities, wraps system services such as
 * the keyboard, clipboard, dialogs and notifications, and sends every server call through the
 * app's shared Volley queue. Incoming push JSON enters handleGetui and is routed by channel and
 * command to handleGetuiChat or handleGetuiGroupChat. Those store the message through
 * saveGetuiChat or saveGetuiGroupChat, fetch any unknown sender roles with addRoles, broadcast
 * list and badge refreshes, and post a status-bar notification. Shared state is the activity list,
 * the current activity, the last location with its timestamp, and isMatchMessage, which keeps
 * heartbeat idle until getMatchMessage has answered. Many network methods return silently when
 * offline or when the token is empty.
 */
package com.calrarix.pp.controller;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.calrarix.pp.R;
import com.calrarix.pp.activity.ChatActivity;
import com.calrarix.pp.activity.GroupChatActivity;
import com.calrarix.pp.activity.MainActivity;
import com.calrarix.pp.application.App;
import com.calrarix.pp.bean.Game;
import com.calrarix.pp.bean.Message;
import com.calrarix.pp.bean.User;
import com.calrarix.pp.constant.Broadcast;
import com.calrarix.pp.constant.Channel;
import com.calrarix.pp.constant.Command;
import com.calrarix.pp.constant.MenuType;
import com.calrarix.pp.db.Db;
import com.calrarix.pp.interfaces.Callback;
import com.calrarix.pp.loader.Loader;
import com.calrarix.pp.util.Api;
import com.calrarix.pp.util.Fn;
import com.calrarix.pp.util.Json;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainController {

    /**
     * Tag passed to every Log call in this class.
     */
    private String tag = "MainController";

    private App app;
    private Db db;
    private RequestQueue vq;
    /**
     * Filled only by addActivity and emptied only by removeActivity, so callers must pair the two;
     * getActivity, finishAll and isActive all read this list.
     */
    private List<Activity> activities;
	/**
	 * Set by callers; the chat handlers read it to skip the notification when the matching chat
	 * screen is already showing.
	 */
	private Activity currentActivity = null;
    /**
     * Null until regToWx runs; wxLogin dereferences it.
     */
    private IWXAPI wxApi = null;
	/**
	 * Written together with lastLocationTime by setLocation; getProvinceCity and reportLocation
	 * read it.
	 */
	private BDLocation location = null;
	/**
	 * Starts at 0, so the first requestLocation call always passes the 60-second throttle.
	 */
	private long lastLocationTime = 0;
	
	/**
	 * While false, heartbeat does nothing; getMatchMessage sets it true on either a response or an
	 * error, and nothing in this class sets it back to false.
	 */
	public boolean isMatchMessage = false;

    /**
     * Takes the Db singleton and the application's request queue, so every request issued here
     * shares that one queue.
     */
    public MainController(App app) {
        this.app = app;
        db = Db.getInstance();
        vq = app.getVq();
        activities = new ArrayList<Activity>();
    }

    public void addActivity(Activity a) {
        activities.add(a);
    }

    /**
     * Compares exact runtime classes, so a subclass of cls does not match; returns the first match
     * in registration order, or null.
     */
    public Activity getActivity(Class<?> cls) {
        for (Activity a : activities) {
            if (a.getClass() == cls) {
                return a;
            }
        }
        return null;
    }

    public void removeActivity(Activity a) {
        activities.remove(a);
    }

	public void setCurrentActivity(Activity a) {
		this.currentActivity = a;
	}
	
	public Activity getCurrentActivity() {
		return this.currentActivity;
	}

    /**
     * Finishes each registered activity that is not already finishing; the list itself is not
     * cleared here.
     */
    public void finishAll() {
        for (Activity a : activities) {
            if (!a.isFinishing()) {
                a.finish();
            }
        }
    }

    /**
     * Adding 0.5 before truncating rounds positive results to the nearest pixel, e.g. 10.3 dp at
     * density 2.0 gives 20.6 + 0.5 = 21.1, which becomes 21.
     */
    public int dp2px(float dpValue) {
        float scale = app.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Same rounding in reverse, e.g. 45 px at density 3.0 gives 15.0 + 0.5 = 15.5, which becomes
     * 15.
     */
    public int px2dp(float pxValue) {
        float scale = app.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public String getDeviceId() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    /**
     * Returns 0 if the package lookup throws; isCurrentVersionFirstTime uses this value as the key
     * for its log lookup.
     */
    public int getVersionCode() {
        int versionCode = 0;
        PackageManager pm = app.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(app.getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public String getVersionName() {
        // Stays null if the package lookup throws.
        String versionName = null;
        PackageManager pm = app.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(app.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public void checkUpgrade() {
        UmengUpdateAgent.forceUpdate(app);
    }

    public boolean isFirstTime() {
        // A first run is detected by the absence of any log record in Db, while
        // isCurrentVersionFirstTime looks only for a record tied to the current version code.
        return !db.isExistLog();
    }

    public boolean isCurrentVersionFirstTime() {
        return !db.isExistLog(getVersionCode());
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network gives false rather than a null dereference.
        return ni != null ? ni.isAvailable() : false;
    }

    /**
     * 检测当前程序是否在前台运行
     */
    public boolean isActive() {
        // Lock-screen state is checked first, so a locked device always counts as background even
        // if the app's task is on top.
        if (isScreenLock()) {
            // 锁屏情况下状态为 false
            return false;
        }
        // 解锁情况下根据包名判断
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the single top task is requested; its top activity's package is compared with the
        // packages of registered activities, so an empty activity list always yields false.
        List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
        if (!runningTasks.isEmpty()) {
            ComponentName cn = runningTasks.get(0).topActivity;
            String packageName = cn.getPackageName();
            for (Activity a : activities) {
                if (packageName.equals(a.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检测屏幕是否锁定
     */
    public boolean isScreenLock() {
        KeyguardManager mKeyguardManager = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        return mKeyguardManager.inKeyguardRestrictedInputMode();
    }

    public void focus(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the soft keyboard even when the view gained focus without a user tap.
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    public void blur(View view) {
        view.clearFocus();
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The hide request is skipped when no input method is active, using the view's window
        // token to identify the window.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public boolean copy(CharSequence s) {
        boolean result = false;
        // Empty input returns false without touching the clipboard.
        if (Fn.isEmpty(s)) {
            result = false;
        } else {
            ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setText(s);
            result = true;
        }
        return result;
    }

    public void tip(String text) {
        Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
    }

    public void alert(Context context, String title, String message) {
        // Uses "OK" with no callback, so the button only dismisses the dialog.
        alert(context, title, message, "OK", null);
    }

    /**
     * A null title leaves the dialog untitled; a null callback makes the button only dismiss. Any
     * exception from show, such as one raised when the context activity is no longer running, is
     * printed instead of propagating.
     */
    public void alert(Context context, String title, String message, String ok, final Callback callback) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        if (title != null) {
            alertDialog.setTitle(title);
        }
        alertDialog.setMessage(message);
        if (callback != null) {
            alertDialog.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.call();
                }
            });
        } else {
            alertDialog.setPositiveButton(ok, null);
        }
        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void confirm(Context context, String title, String message, final Callback onOk) {
        // Defaults the buttons to 确定 and 取消 and gives the cancel button no action.
        confirm(context, title, message, "确定", onOk, "取消", null);
    }

    /**
     * Each button runs its callback only when one is given; otherwise pressing it just closes the
     * dialog. Show failures are printed and swallowed, as in alert.
     */
    public void confirm(Context context, String title, String message, String ok, final Callback onOk, String cancel, final Callback onCancel) {
        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        if (title != null) {
            ad.setTitle(title);
        }
        ad.setMessage(message);
        if (onOk != null) {
            ad.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onOk.call();
                }
            });
        } else {
            ad.setPositiveButton(ok, null);
        }
        if (onCancel != null) {
            ad.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onCancel.call();
                }
            });
        } else {
            ad.setNegativeButton(cancel, null);
        }
        try {
            ad.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SharedPreferences getSP() {
        // One private preferences file shared by all callers; refreshNewGame reads its
        // new_game_time key.
        return app.getSharedPreferences("pengpeng", Context.MODE_PRIVATE);
    }

    public void forceOffline() {
        // The owner is cleared before the broadcast is sent, so receivers act after the logged-out
        // state is already in place.
        app.clearOwner();
        Intent intent = new Intent("com.calrarix.pp.broadcast.FORCE_OFFLINE");
        app.sendBroadcast(intent);
    }

    /**
     * 向服务器验证 token 是否有效，如果无效则强制下线
     */
    public void checkToken() {
        // Offline or without a token, the check is skipped and the session is left alone.
        if (!isNetworkConnected()) {
            return;
        }
        if (Fn.isEmpty(app.getToken())) {
            return;
        }
        String url = Api.imCheckToken(app.getToken());
        // The error listener is null, so a failed request never forces logout; only a received
        // response can.
        vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                Log.i(tag, "json = " + json);
                // Logout happens for a null body, any error field, or a uid field equal to 0; a
                // body that has neither error nor uid keeps the session.
                if (json == null) {
                    forceOffline();
                } else if (json.has("error")) {
                    forceOffline();
                } else if (json.has("uid") && (Json.getInt(json, "uid") == 0)) {
                    forceOffline();
                }
            }
        }, null));
    }

	public void heartbeat() {
		// Heartbeats wait until getMatchMessage has answered at least once.
		if (!isMatchMessage) {
			Log.i(tag, "尚未执行匹配消息，心跳包等待");
			return;
		}
        if (!isNetworkConnected()) {
            return;
        }
        if (Fn.isEmpty(app.getToken())) {
            return;
        }
        String url = Api.imHeartbeat(app.getToken());
        vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                // The tt value is only logged; nothing else here depends on it.
                int tt = Json.getInt(json, "tt");
                Log.i(tag, "heartbeat: " + tt);
            }
        }, null));
    }

	/**
	 * 更新个推 ClientID
	 */
	public void updateClient() {
		if (!isNetworkConnected()) {
			return;
		}
		if (Fn.isEmpty(app.getToken())) {
			return;
		}
		// Needs both a token and a client id; the channel id is passed on whether or not it is
		// set.
		if (Fn.isEmpty(app.getClientId())) {
			return;
		}
		String url = Api.imUpdateClient(app.getToken(), app.getClientId(), app.getChannelId());
		vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				Log.i(tag, "更新 ClientID：json = " + json);
			}
		}, null));
	}

    public void setUserRole(int roleId) {
        // The role is written to Db first and then to the in-memory app state.
        db.updateUserRole(app.getUid(), roleId);
        app.setRoleId(roleId);
    }

    /**
     * 获取角色信息
     *
     * @param roleId
     * @param callback
     */
    public void getRoleInfo(final int roleId, final Callback callback) {
        Log.i(tag, "远程获取角色信息");
        // When offline, the method returns without calling the callback, so callers must not wait
        // on it.
        if (!isNetworkConnected()) {
            return;
        }
        String url = Api.imGetRole(roleId);
        vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                // Only a body containing role_id counts as success. An already stored role is not
                // overwritten, and the callback receives whatever Db holds for roleId.
                if (Json.has(json, "role_id")) {
                    if (!db.isExistRole(roleId)) {
                        db.addRole(json);
                    }
                    if (callback != null) {
                        callback.call(db.getRole(roleId));
                    }
                }
            }
        }, null));
    }

	/**
	 * 处理个推 msg
	 * @param msg
	 */
	public void handleGetui(String msg) {
        try {
            // Malformed JSON and any other exception in routing or handling are printed and
            // swallowed, so one bad push never reaches the caller.
            JSONObject json = new JSONObject(msg);
            if (json.has("ch") && json.has("cmd")) {
                // Only the channel and command pairs listed below reach a handler; any other
                // combination is ignored.
                switch (json.getInt("ch")) {
                    case Channel.CHAT: // 端对端消息
                        switch (json.getInt("cmd")) {
                            case Command.C_TEXT:
                            case Command.C_IMAGE:
                            case Command.C_VOICE:
                            case Command.C_VIDEO:
                            case Command.C_HTML:
								case Command.C_QA:
								case Command.C_QA_ANSWER:
                            case Command.C_FEED_LINK:
                            case Command.C_FRIEND_REQUEST:
                            case Command.C_FRIEND_RESPONSE:
								case Command.C_GAME_LINK:
                                handleGetuiChat(json);
                                break;
                        }
                        break;

                    case Channel.GROUP_CHAT: // 群消息
                        switch (json.getInt("cmd")) {
                            case Command.G_TEXT:
                            case Command.G_IMAGE:
                            case Command.G_VOICE:
                            // 3004 and 3005 mirror the literal cases in saveGetuiGroupChat, where
                            // they map to group types 4 and 5.
                            case 3004:
                            case 3005:
                                handleGetuiGroupChat(json);
                                break;
                        }
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

    /**
     * 处理个推聊天消息
     * @param json
     * @throws JSONException
     */
    public void handleGetuiChat(final JSONObject json) throws JSONException {
        // An id of 0 and an already stored id are both dropped before anything is saved, so a
        // repeated push does not notify twice.
        int id = json.getInt("id");
        if (id == 0) {
            return;
        }
        if (db.isExistMessage(id)) {
            return;
        }
        int result = saveGetuiChat(json);
        // A 0 result means saveGetuiChat stored nothing, for example when turn is nonzero, so no
        // refresh or notification follows.
        if (result == 0) {
            return;
        }
        // Unknown talkers are read after the save, so the new sender is included, and the callback
        // runs only after addRoles finishes. This lets the nickname lookup inside it find a
        // freshly fetched role.
        final List<Integer> talkers = db.getTalkersUnknown();
        Callback callback = new Callback() {
            @Override
            public void call(Object... result) {
                refreshMessage();
				refreshMessageBadge();
                boolean isActive = isActive();
                try {
					// The notification is suppressed whenever any ChatActivity is the current
					// screen in the foreground, whichever conversation it shows.
					if (isActive && getCurrentActivity() != null) {
						Class<?> cls = getCurrentActivity().getClass();
						if (cls == ChatActivity.class) {
							// 已经在聊天界面，不通知栏消息提醒
							return;
						}
					}

                    // Falls back to 某人 when the sender's role has no stored nickname.
                    String nickname = db.getNicknameByRoleId(json.getInt("fid"));
                    if (nickname == null) {
                        nickname = "某人";
                    }
                    String content = json.getString("content");
                    switch (json.getInt("cmd")) {
						case Command.C_IMAGE: // 图片
							content = nickname + "发来一张照片";
							break;
						case Command.C_VOICE: // 语音
							content = nickname + "发来一段语音";
							break;
						case Command.C_QA: // 真心话问答请求
							// These commands require content to be a nested JSON object; if it is
							// not, getJSONObject throws, the catch below absorbs it, and no
							// notification is posted.
							JSONObject qa = json.getJSONObject("content").getJSONObject("qa");
							content = qa.getString("content");
							content = nickname + "：[真心话] " + content;
							break;
						case Command.C_QA_ANSWER: // 真心话回答结果
							content = json.getJSONObject("content").getString("answer");
							content = nickname + "：" + content;
							break;
						case Command.C_FEED_LINK: // 评论了我的动态
							content = nickname + "对动态发表了评论";
							break;
						case Command.C_FRIEND_REQUEST: // 加对方为好友
							content = nickname + "请求加你为好友";
							break;
						case Command.C_FRIEND_RESPONSE: // 回应好友请求
                            int response = json.getJSONObject("content").getInt("response");
                            // Only response 1 counts as acceptance and triggers getFriend; any
                            // other value reads as a refusal. For example, nickname A with
                            // response 0 gives "A拒绝了你的好友请求".
                            content = nickname + (response == 1 ? "同意" : "拒绝") + "了你的好友请求";
							if (response == 1) {
								getFriend(json.getInt("tid"), json.getInt("fid"));
							}
							break;

						case Command.C_GAME_LINK:
							content = nickname + "：" + json.getJSONObject("content").getString("title");
							break;

						case Command.C_TEXT: // 文字
						default:
							content = nickname + "：" + content;
							break;
                    }
                    // Sound plays only when the app is in the background, vibration is always
                    // requested, and the same text serves as ticker and body.
                    sendNoticeChat(content, "收到一条消息", content, !isActive, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        if (talkers.size() > 0) {
            addRoles(talkers, callback);
        } else {
            callback.call();
        }
    }

    /**
     * Returns 1 when a row was stored and 0 when the id already exists or turn is nonzero. It
     * checks for duplicates itself, so it can be called without handleGetuiChat.
     */
    public int saveGetuiChat(JSONObject json) throws JSONException {
        int result = 0;

        int id = json.getInt("id");
        boolean isExist = db.isExistMessage(id);
        if (isExist) {
            return result;
        }

        // type: 1=文字，2=图片，3=语音
        int type = 0;
        // An unlisted command leaves type at 0; C_GAME_LINK maps to 12, so code 11 is never
        // produced here.
        switch (json.getInt("cmd")) {
            case Command.C_TEXT:
                type = 1;
                break;
            case Command.C_IMAGE:
                type = 2;
                break;
            case Command.C_VOICE:
                type = 3;
                break;
            case Command.C_VIDEO:
                type = 4;
                break;
            case Command.C_HTML:
                type = 5;
                break;
		case Command.C_QA:
			type = 6;
			break;
		case Command.C_QA_ANSWER:
			type = 7;
			break;
        case Command.C_FEED_LINK:
            type = 8;
            break;
        case Command.C_FRIEND_REQUEST:
            type = 9;
            break;
        case Command.C_FRIEND_RESPONSE:
            type = 10;
                break;
		case Command.C_GAME_LINK:
			type = 12;
			break;
        }
		// Turn is checked before anything is written, so a rejected payload leaves no row and
		// sends no arrival receipt.
		int turn = json.getInt("turn");
		if (turn != 0) {
			Log.i(tag, "接收到非法透传消息：" + json.toString());
			return result;
		}
        // The content field is stored in its string form, so nested-object payloads are kept as
        // JSON text.
        String content = json.getString("content");
        Message msg = new Message();
        msg.setId(id);
        msg.setType(type);
        msg.setRoleId(json.getInt("tid"));
        msg.setTalker(json.getInt("fid"));
        msg.setTurn(turn);
        msg.setContent(content);
		// Every pushed chat message is stored with status 2.
		msg.setStatus(2);

        msg.setCtime(json.getInt("ctime"));
        db.addMessage(msg);
		result = 1;

        // The arrival receipt is sent only after the row exists locally.
        setMessageArrive(id);

        // 语音聊天自动加载音频文件
        if (type == 3) {
            String url = null;
            if (Fn.isURL(content)) {
                url = content;
            } else {
                JSONObject jo = Json.toJSONObject(content);
                if (jo != null) {
                    url = Json.getString(jo, "url");
                }
            }
            if (url != null) {
                Loader.loadFile(url);
            }
        }
        return result;
    }

    /**
     * 设置消息状态为已送达
     *
     * @param id
     */
    public void setMessageArrive(int id) {
        // Fire-and-forget: the receipt is skipped offline or without a token, and its response is
        // only logged.
        if (!isNetworkConnected()) {
            return;
        }
        if (Fn.isEmpty(app.getToken())) {
            return;
        }
        String url = Api.imSetMessageArrive(app.getToken(), id);
        vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                Log.i(tag, "反馈消息已送达：json = " + json);
            }
        }, null));
    }

    /**
     * 处理个推群聊天消息
     *
     * @param json
     * @throws JSONException
     */
    private void handleGetuiGroupChat(JSONObject json) throws JSONException {
        // Follows the same guards as handleGetuiChat, but unknown sender roles are not fetched
        // before notifying.
        int id = json.getInt("id");
        if (id == 0) {
            return;
        }
        if (db.isExistGroupMessage(id)) {
            return;
        }
        int result = saveGetuiGroupChat(json);
        if (result == 0) {
            return;
        }
        refreshMessage();
		refreshMessageBadge();
        boolean isActive = isActive();
        // The notification is suppressed when a GroupChatActivity is the current foreground
        // screen.
        if (isActive && getCurrentActivity() != null) {
			Class<?> cls = getCurrentActivity().getClass();
			if (cls == GroupChatActivity.class) {
				// 已经在群聊界面，不通知栏消息提醒
				return;
			}
		}

		try {
			// The group sender's role may be unknown here, so a generic name is used.
			String nickname = db.getNicknameByRoleId(json.getInt("role_id"));
			if (nickname == null) {
				nickname = "某人";
			}
			String content = json.getString("content");

			switch (json.getInt("cmd")) {
				case Command.G_IMAGE:
					content = nickname + "发来一张照片";
					break;
				case Command.G_VOICE:
					content = nickname + "发来一段语音";
					break;

				default:
					content = nickname + "：" + content;
					break;
			}
			// Sound follows the background state and vibration is always on, as for one-to-one
			// chat.
			sendNoticeChat(content, "来自群消息", content, !isActive, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 1 for any new id, whatever its command; unlisted commands are stored with type 0.
     */
    public int saveGetuiGroupChat(JSONObject json) throws JSONException {
        int result = 0;

        // 处理未读群消息
        int id = json.getInt("id");
        // The duplicate check uses the group table, as handleGetuiGroupChat does.
        if (db.isExistGroupMessage(id)) {
            return result;
        }
        result = 1;
        // type: 1=文字，2=图片，3=音频，4=同意入群，5=退出群
        int type = 0;
        switch (json.getInt("cmd")) {
            case Command.G_TEXT: // 群聊内容-文字
                type = 1;
                break;
            case Command.G_IMAGE: // 群聊内容-图片
                type = 2;
                break;
            case Command.G_VOICE: // 群聊内容-语音
                type = 3;
                break;
            case 3004: // 同意入群
                type = 4;
                break;
            case 3005: // 退出群聊
                type = 5;
                break;
        }
        // Type and a default status of 1 are written into the caller's own JSON object before Db
        // receives it, so the caller sees these keys afterwards; an incoming status is kept.
        json.put("type", type);
        if (!json.has("status")) {
            json.put("status", 1);
        }
        db.addGroupMessage(json);

        // 语音聊天自动加载音频文件
        if (type == 3) {
            String url = null;
            String content = json.getString("content");
            if (Fn.isURL(content)) {
                url = content;
            } else {
                JSONObject jo = Json.toJSONObject(content);
                if (jo != null) {
                    url = Json.getString(jo, "url");
                }
            }
            if (url != null) {
                Loader.loadFile(url);
            }
        }
        return result;
    }

    /**
     * 发出聊天消息通知
     *
     * @param ticker      显示在状态栏的消息
     * @param contentTitle 标题
     * @param contentText 内容
     * @param sound
     * @param vibrate
     */
    public void sendNoticeChat(String ticker, String contentTitle, String contentText, boolean sound, boolean vibrate) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = new Notification(R.drawable.ic_launcher, ticker, System.currentTimeMillis());
        if (sound) {
            n.defaults |= Notification.DEFAULT_SOUND;
        }
        if (vibrate) {
            n.defaults |= Notification.DEFAULT_VIBRATE;
        }
        Intent i = new Intent(app, MainActivity.class);
		i.putExtra("menuType", MenuType.MESSAGE);
        PendingIntent pi = PendingIntent.getActivity(app, 0, i, PendingIntent.FLAG_IMMUTABLE);
        n.setLatestEventInfo(app, contentTitle, contentText, pi);
        nm.notify(1, n);
    }

    public void clearNoticeChat() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(1);
    }

    public void clearNotice() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted, not only the chat one.
        nm.cancelAll();
    }

    /**
     * 从服务器拉取新消息
     */
    public void getNewMessage() {
        // Requires network and a token, like the other pull methods.
        if (!isNetworkConnected()) {
            return;
        }
        if (Fn.isEmpty(app.getToken())) {
            return;
        }
        String url = Api.imGetNewMessage(app.getToken());
        vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                // A response with an error field is only logged; no saving or expiry cleanup
                // happens then.
                if (Json.has(json, "error")) {
                    Log.i(tag, json.toString());
                } else {
                    int count = Json.getInt(json, "count");
                    JSONArray list = Json.getJSONArray(json, "list");
                    int expireId = Json.getInt(json, "expire_id");

                    Log.i(tag, count + "条未读消息");
                    if (count > 0) {
                        saveMessages(list);
                    }
                    // Local messages for this uid are pruned against the server's expire_id. A
                    // toast and refresh follow only when something was removed, e.g. 3 removed
                    // gives 已清除过期的消息数：3; saveMessages does its own refresh.
                    int expiredCount = db.getExpiredMessageCount(app.getUid(), expireId);
                    if (expiredCount > 0) {
                        db.deleteExpiredMessages(app.getUid(), expireId);
                        tip("已清除过期的消息数：" + expiredCount);

                        refreshMessage();
						refreshMessageBadge();
                    }
                }
            }
        }, null));
    }
	
	/**
	 * 从服务器拉取服务端匹配消息
	 */
	public void getMatchMessage() {
		if (!isNetworkConnected()) {
			return;
		}
		if (Fn.isEmpty(app.getToken())) {
			return;
		}
		String url = Api.imGetMatchMessage(app.getToken());
		vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				// The flag is set on success, on an error body and in the error listener alike, so
				// heartbeats start even when matching fails.
				isMatchMessage = true;
				if (json != null && !Json.has(json, "error")) {
					int count = Json.getInt(json, "count");
					JSONArray list = Json.getJSONArray(json, "list");

					Log.i(tag, count + "条匹配消息");
					if (count > 0) {
						saveMessages(list);
					}
				} else {
					Log.i(tag, "ERROR: " + json);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				isMatchMessage = true;
				Log.i(tag, "ERROR: " + error);
			}
		}));
	}

    /**
     * 从 getui / pull interface 返回的数据中保存消息
     *
     * @param list
     */
    public void saveMessages(final JSONArray list) {
        // Db reports how many rows it added; only a positive count triggers the role fetch and the
        // refresh broadcasts. No notification is posted on this path.
        int result = db.addMessages(list);
        if (result > 0) {
            Callback callback = new Callback() {
                @Override
                public void call(Object... result) {
                    refreshMessage();
					refreshMessageBadge();
                }
            };
            List<Integer> talkers = db.getTalkersUnknown();
            if (talkers.size() > 0) {
                addRoles(talkers, callback);
            } else {
                callback.call();
            }
        }
    }

    public void getMyGroupMaster(final Callback callback) {
        // Returning early skips the callback, which also halts the getNewGroupMessage chain.
        if (!isNetworkConnected()) {
            return;
        }
        if (Fn.isEmpty(app.getToken())) {
            return;
        }
        String url = Api.imMyGroupMaster(app.getToken());
        vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray list) {
                // 班长群
                for (int i=0; i<list.length(); i++) {
                    JSONObject json = Json.getJSONObject(list, i);
                    // Each group in the list is saved one by one, and the callback runs once after
                    // the whole list.
                    db.saveGroupInfo(json);
                }
                if (callback != null) {
                    callback.call();
                }
            }
        }, null));
    }

    public void getMyGroupMember(final Callback callback) {
        if (!isNetworkConnected()) {
            return;
        }
        if (Fn.isEmpty(app.getToken())) {
            return;
        }
        String url = Api.imMyGroupMember(app.getToken());
        vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                List<JSONObject> list = Json.getListJSONObject(response);
                // This uid's membership rows are deleted and then re-inserted from the response,
                // replacing them as a whole.
                db.deleteMyGroupMember(app.getUid());
                db.addGroupMembers(list);
                if (callback != null) {
                    callback.call();
                }
            }
        }, null));
    }

    /**
     * 拉取未读群消息
     */
    public void getNewGroupMessage() {
        // Runs three requests strictly in order: groups led by the user, then memberships, then
        // unread group messages. Each step starts only from the previous step's success callback,
        // which is where the network and token checks happen.
        getMyGroupMaster(new Callback() {
            @Override
            public void call(Object... args) {
                getMyGroupMember(new Callback() {
                    @Override
                    public void call(Object... args) {
                        String url = Api.imGetNewGroupMessage(app.getToken());
                        vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray list) {
                                Log.i(tag, list.length() + "条未读群消息");
                                // New group messages are inserted before expired ones are purged,
                                // and both list and badge refresh afterwards.
                                db.addGroupMessages(list);
                                db.deleteExpiredGroupMessages();
                                Log.i(tag, "清除过期的群消息");
                                refreshMessage();
								refreshMessageBadge();
                            }
                        }, null));
                    }
                });
            }
        });
    }

    public void addUsers(List<Integer> uids, final Callback callback) {
        // Offline, the callback runs at once so the caller's continuation still proceeds; online,
        // it runs after the response is stored.
        if (!isNetworkConnected()) {
            callback.call();
            return;
        }
        String url = Api.appGetUsers(uids);
        vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                List<User> users = Json.getList(response, User.class);
                int result = db.addUsers(users);
                Log.i(tag, "addUsers = " + result);
                callback.call();
            }
        }, null));
    }

    /**
     * Follows the same callback contract as addUsers; handleGetuiChat and saveMessages rely on it
     * to continue after roles are stored.
     */
    public void addRoles(List<Integer> roleIds, final Callback callback) {
        if (!isNetworkConnected()) {
            callback.call();
            return;
        }
        String url = Api.imGetRoles(roleIds);
        vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray list) {
                int result = db.addRoles(list);
                Log.i(tag, "addRoles = " + result);
                callback.call();
            }
        }, null));
    }

    public void refreshMessage() {
        Log.i(tag, "广播刷新消息列表");
        Intent intent = new Intent(Broadcast.REFRESH_MESSAGE);
        app.sendBroadcast(intent);
    }

	public void refreshMessageBadge() {
		Log.i(tag, "广播刷新消息数量");
		// The unread count is read from Db when the broadcast is sent, so receivers get a current
		// total rather than a delta.
		int badge = db.getMessageUnreadCount(app.getUid());
		Intent intent = new Intent(Broadcast.REFRESH_MESSAGE_BADGE);
		intent.putExtra("badge", badge);
		app.sendBroadcast(intent);
	}

    public void refreshGroupJoinRequest() {
        if (!isNetworkConnected()) {
            return;
        }
        if (Fn.isEmpty(app.getToken())) {
            return;
        }
        String url = Api.imGetGroupJoin(app.getToken());
        vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                List<JSONObject> list = Json.getListJSONObject(response);
                boolean badge;
                // Any pending join request turns the badge on, and the same boolean is sent both
                // as the general badge and as the group badge.
                if (list.size() > 0) {
                    badge = true;
                } else {
                    badge = false;
                }
                Intent intent = new Intent(Broadcast.REFRESH_MY_BADGE);
                intent.putExtra("badge", badge);
                intent.putExtra("badgeGroup", badge);
                app.sendBroadcast(intent);
            }
        }, null));
    }

	public void refreshFeed() {
		Log.i(tag, "广播刷新动态列表");
		Intent intent = new Intent(Broadcast.REFRESH_FEED);
		app.sendBroadcast(intent);
	}

    public void refreshNewGame() {
        // Only the first game of the response is compared. An empty list sends no broadcast, so
        // existing badges stay as they are.
        String url = Api.appGameNew(1);
        vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                List<Game> games = Json.getList(response, Game.class);
                if (games.size() > 0) {
                    Game game = games.get(0);
                    int newGameTime = getSP().getInt("new_game_time", 0);
                    boolean badge;
                    // Newer-than-seen is judged against new_game_time, defaulting to 0, e.g.
                    // stored 1000 and ctime 1200 turns the badge on, while ctime 900 turns it off.
                    if (game.getCtime() > newGameTime) {
                        badge = true;
                    } else {
                        badge = false;
                    }
                    Intent intent = new Intent(Broadcast.REFRESH_FIND_BADGE);
                    intent.putExtra("badge", badge);
                    intent.putExtra("badgeGame", badge);
                    app.sendBroadcast(intent);
                }
            }
        }, null));
    }

    /**
     * The loading drawable stands in for loading, empty URI and failure alike; images are cached
     * in memory and on disk and rotated by their EXIF data.
     */
    public DisplayImageOptions getImageOptions() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.loading)
                .showImageOnFail(R.drawable.loading)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        return options;
    }

    /**
     * Like getImageOptions, but uses the default head image as placeholder and rounds corners with
     * a radius of 20 px.
     */
    public DisplayImageOptions getHeadImageOptions() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.headimg_default)
                .showImageForEmptyUri(R.drawable.headimg_default)
                .showImageOnFail(R.drawable.headimg_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();
        return options;
    }

    /**
     * Same settings as getHeadImageOptions except that the placeholder is the loading drawable.
     */
    public DisplayImageOptions getIconOptions() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)
                .showImageForEmptyUri(R.drawable.loading)
                .showImageOnFail(R.drawable.loading)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();
        return options;
    }

    public void clearImageMemoryCache() {
        ImageLoader.getInstance().clearMemoryCache();
    }

    public void clearImageDiskCache() {
        ImageLoader.getInstance().clearDiskCache();
    }
	
	public void setLocation(BDLocation location) {
		this.location = location;
		// The timestamp marks when a location arrived, not when it was requested, and
		// requestLocation measures its interval from it.
		this.lastLocationTime = System.currentTimeMillis();
	}
	
	public BDLocation getLocation() {
		return this.location;
	}
	
	public Map<String, String> getProvinceCity() {
		// Country is always returned empty, and with no location all three values are empty
		// strings.
		String country = "";
		String province = "";
		String city = "";
		if (location != null) {
			province = location.getProvince();
			city = location.getCity();
			String district = location.getDistrict();
			if (province == null) {
				province = "";
			}
			if (city == null) {
				city = "";
			}
			if (district == null) {
				district = "";
			}
			// For the four municipalities the district replaces the city, e.g. city 北京市 with
			// district 朝阳区 yields city 朝阳区; the province is left as reported.
			if (city.equals("北京市") || city.equals("上海市") || city.equals("天津市") || city.equals("重庆市")) {
				// 直辖市则取区县名称
				city = district;
			}
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("country", country);
		map.put("province", province);
		map.put("city", city);
		return map;
	}

	public void reportLocation() {
		if (!isNetworkConnected()) {
			return;
		}
		if (Fn.isEmpty(app.getToken())) {
			return;
		}
		if (location == null) {
			return;
		}
		// Sends the raw province, city and district, without the municipality substitution done by
		// getProvinceCity.
		String url = Api.imSetLocation(app.getToken(), location.getLatitude(), location.getLongitude(), location.getProvince(), location.getCity(), location.getDistrict());
		vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject json) {
				if (json != null) {
					Log.i(tag, "setLocation 返回：" + json.toString());
				}
			}
		}, null));
	}

	public void requestLocation() {
		long currentTime = System.currentTimeMillis();
		int ms = 60 * 1000;  // 间隔 60 秒
		// Requests within 60000 ms of the last received fix are dropped, e.g. a fix at 100000 and
		// a call at 130000 differ by 30000 and are skipped.
		if (currentTime - lastLocationTime < ms) {
			Log.i(tag, "距离上次获取位置时间小于 60s，略过此次请求");
			return;
		}

		LocationClient locationClient = app.getLocationClient();
		if (locationClient != null) {
			// A failed start is printed, but requestLocation is still called on the client.
			if (!locationClient.isStarted()) {
				try {
					locationClient.start();
					Log.i(tag, "locationClient.start()");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			locationClient.requestLocation();
		} else {
			Log.i(tag, "locationClient is null or not started");
		}
	}
	
	/**
	 * A path that does not exist is a no-op.
	 */
	public void deleteFiles(String path) {
		File file = new File(path);
		deleteFiles(file);
	}
	
	public void deleteFiles(File file) {
		if (file.exists()) {
			// Files are deleted directly; directories are emptied through recursion first, because
			// a non-empty directory cannot be deleted.
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (int i=0; i<files.length; i++) {
					deleteFiles(files[i]);
				}
			}
			// Removes the now-empty directory; for a plain file this second delete finds nothing
			// left.
			file.delete();
		}
	}

    /**
     * 每日工作
     */
    public void dailyWork() {
        int roleId = app.getRoleId();
        // A role id of 0 means no role is chosen yet, so there is no friend list to sync.
        if (roleId != 0) {
            getFriendList(roleId);
        }
    }

    /**
     * 取朋友列表
     * @param roleId
     */
    public void getFriendList(final int roleId) {
        // Only the token is checked, with no network test before queueing.
        if (Fn.isEmpty(app.getToken())) {
            return;
        }
        String url = Api.imGetFriendList(app.getToken(), roleId);
        vq.add(new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray list) {
                // The role's stored friends are deleted and then replaced with the server list.
                db.deleteFriend(roleId);
                db.addFriends(roleId, list);
            }
        }, null));
    }

    /**
     * 获取单个朋友
     * @param roleId
     * @param friend
     */
    public void getFriend(final int roleId, final int friend) {
        String url = Api.imGetFriend(app.getToken(), roleId, friend);
        vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                // A nonzero id marks success. The same body supplies both the friend row, with
                // love and ctime, and the role record, and each is added only if missing.
                if (Json.getInt(json, "id") != 0) {
                    if (!db.isExistFriend(roleId, friend)) {
                        db.addFriend(Json.getInt(json, "id"), roleId, friend,
                                Json.getInt(json, "love"),
                                Json.getInt(json, "ctime"));
                    }
                    if (!db.isExistRole(friend)) {
                        db.addRole(json);
                    }
                    refreshMessage();
                } else {
                    Log.i(tag, "获取好友失败：" + json);
                }
            }
        }, null));
    }

    /**
     * 弹窗：举报
     * @param context
     * @param roleId 我的角色 role_id
     * @param badRole 不良角色 role_id
     */
    public void showBadReport(final Context context, final int roleId, final int badRole) {
        // A badRole of 0 means no target, so no dialog is shown.
        if (badRole == 0) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("举报")
                .setItems(new String[]{"色情", "侮辱诋毁", "骚扰信息", "广告"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The clicked index is 0-based, so report types run from 1 to 4 in list
                        // order, e.g. 色情 is 1 and 广告 is 4.
                        int type = which + 1;
                        doBadReport(roleId, badRole, type, new Callback() {
                            @Override
                            public void call(Object... result) {
                                alert(context, "举报", "举报成功！怦怦会尽快处理。");
                            }
                        });
                    }
                })
                .show();
    }

    /**
     * 执行举报
     * @param roleId
     * @param badRole
     * @param type
     * @param callback
     */
    public void doBadReport(int roleId, int badRole, int type, final Callback callback) {
        String url = Api.imBadReport(app.getToken(), roleId, badRole, type);
        vq.add(new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                // The callback, and with it the success alert, runs only when the result field
                // equals 1.
                if (Json.getInt(json, "result") == 1) {
                    if (callback != null) {
                        callback.call();
                    }
                }
            }
        }, null));
    }
	
	public IWXAPI getWxApi() {
		return wxApi;
	}

	/**
	 * Must run before wxLogin, since wxApi starts as null; it creates the API object and registers
	 * the app id.
	 */
	public void regToWx(Context context) {
		wxApi = WXAPIFactory.createWXAPI(context, app.getWxAppId(), true);
		wxApi.registerApp(app.getWxAppId());
	}

	public void wxLogin() {
		SendAuth.Req req = new SendAuth.Req();
		// Requests user-info scope; the state string is sent with the auth request and comes back
		// in its response.
		req.scope = "snsapi_userinfo";
		req.state = "wechat_sdk_pengpeng";
		wxApi.sendReq(req);
	}

}
