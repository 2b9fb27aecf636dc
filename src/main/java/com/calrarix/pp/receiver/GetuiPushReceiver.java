/*
 * Handles broadcasts from the push SDK, switching on the bundle's "action" int. Case 10001
 * acknowledges the message and hands its payload text to the controller. Case 10002 stores the
 * client id, notifies the controller and tags the device with channel id and version name, and
 * 10006 only logs fields.
 */
package com.calrarix.pp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.calrarix.pp.application.App;
import com.calrarix.pp.controller.MainController;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;

public class GetuiPushReceiver extends BroadcastReceiver {
	private String tag="GetuiPushReceiver";
	private App app;
	private MainController ctrl;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Read when a push arrives: the receiver may be made before App.onCreate.
		app=App.getInstance();
		ctrl=app.getCtrl();
		Bundle bundle = intent.getExtras();
		// A missing "action" reads as 0 and falls to the default case.
		Log.i(tag, "onReceive() action=" + bundle.getInt("action"));
		switch (bundle.getInt("action")) {
		case 10001:
			// 获取透传（payload）数据
			byte[] payload = bundle.getByteArray("payload");
			String taskid = bundle.getString("taskid");
			String messageid = bundle.getString("messageid");

			// The receipt is sent even when the payload is null.
			boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
			Log.i(tag, "第三方回执接口调用" + (result ? "成功" : "失败"));

			if (payload != null) {
				// Bytes are decoded with the platform default charset.
				String data = new String(payload);
				Log.i(tag, "Got Payload:" + data);
				ctrl.handleGetui(data);
			}
			break;

		case 10002:
			// 获取ClientID(CID)
			String cid = bundle.getString("clientid");
			Log.i(tag, "clientid = " + cid);
			// Saved on App before ctrl.updateClient runs.
			app.setClientId(cid);
			ctrl.updateClient();

			// Two tags in a fixed order: channel id first, app version name second.
			Tag[] tags=new Tag[2];
			Tag tag1=new Tag();
			tag1.setName(app.getChannelId());
			tags[0]=tag1;
			Log.i(tag, "设置标签："+app.getChannelId());
			Tag tag2=new Tag();
			tag2.setName(ctrl.getVersionName());
			tags[1]=tag2;
			Log.i(tag, "设置标签："+ctrl.getVersionName());
			int ret = PushManager.getInstance().setTag(context, tags);
			Log.i(tag, "设置标签结果："+ret);
			break;

		case 10006:
			Log.i(tag, "appid = " + bundle.getString("appid"));
			Log.i(tag, "taskid = " + bundle.getString("taskid"));
			Log.i(tag, "actionid = " + bundle.getString("actionid"));
			Log.i(tag, "result = " + bundle.getString("result"));
			Log.i(tag, "timestamp = " + bundle.getLong("timestamp"));
			break;

		default:
			break;
		}
	}
}
