// Stand-in for the WeChat SDK (com.tencent.mm.sdk): no WeChat app is here, so registering and sending fail;
// handleIntent hands a response carried in an intent's extras (BaseResp.KEY_TYPE picks SendAuth.Resp or
// SendMessageToWX.Resp) to the handler, as WeChat does when it calls the app back.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {
	private static final String tag = "WXAPI";

	/**
	 * checkSignature is ignored here; in the WeChat SDK it makes handleIntent verify WeChat's
	 * signature.
	 */
	public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				Log.i(tag, "registerApp " + id + ": no WeChat app");
				return false;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				Bundle extras = intent.getExtras();
				if (extras == null) {
					return false;
				}
				BaseResp resp;
				switch (extras.getInt(BaseResp.KEY_TYPE)) {
				case SendAuth.TYPE:
					resp = new SendAuth.Resp();
					break;
				case SendMessageToWX.TYPE:
					resp = new SendMessageToWX.Resp();
					break;
				default:
					return false;
				}
				resp.fromBundle(extras);
				handler.onResp(resp);
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Log.i(tag, "sendReq type " + req.getType() + " for " + appId + ": no WeChat app");
				return false;
			}
		};
	}
}
