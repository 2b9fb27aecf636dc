/*
 * Shows a share sheet with four buttons. The feed button hands the tap to an optional
 * OnSharePengPengListener. The two WeChat buttons build a web-page message from the share JSON and
 * send it through the controller's WeChat API. Callers create the sheet with newInstance, then set
 * the share data and the listener before showing it.
 */
package com.calrarix.pp.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrarix.pp.R;
import com.calrarix.pp.util.Json;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import org.json.JSONObject;

/**
 * 分享菜单：分享到怦怦（动态）、微信好友、朋友圈
 */
public class ShareDialogFragment extends BaseDialogFragment implements View.OnClickListener {

	/**
	 * Callback for the feed button; the dialog itself sends nothing for that button and only
	 * forwards the tap.
	 */
	public interface OnSharePengPengListener {
		void onSharePengPeng();
	}

	/**
	 * Read only when a WeChat button is tapped; if it was never set, Json.getString returns null
	 * for link, title and content alike.
	 */
	private JSONObject shareData;	// title, content, link, imgurl
	private OnSharePengPengListener listener;

	public static ShareDialogFragment newInstance(Activity context) {
		ShareDialogFragment dialog = new ShareDialogFragment();
		dialog.setContext(context);
		return dialog;
	}

	public void setShareData(JSONObject shareData) {
		this.shareData = shareData;
	}

	public void setOnSharePengPengListener(OnSharePengPengListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_fragment_share, container, false);
		view.findViewById(R.id.btnFeed).setOnClickListener(this);
		view.findViewById(R.id.btnWx).setOnClickListener(this);
		view.findViewById(R.id.btnWxTimeline).setOnClickListener(this);
		view.findViewById(R.id.btnCancel).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnFeed:
			if (listener != null) {
				listener.onSharePengPeng();
			}
			break;
		case R.id.btnWx:
			shareToWx(SendMessageToWX.Req.WXSceneSession);
			break;
		case R.id.btnWxTimeline:
			shareToWx(SendMessageToWX.Req.WXSceneTimeline);
			break;
		}
		// Runs after every id, so cancel, whose id has no case, just closes the sheet, and a
		// missing listener leaves the feed button doing the same.
		dismiss();
	}

	// 以网页形式分享到微信，结果由 WXEntryActivity 接收
	private void shareToWx(int scene) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = Json.getString(shareData, "link");
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = Json.getString(shareData, "title");
		msg.description = Json.getString(shareData, "content");

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Appending the current milliseconds gives repeated shares distinct transaction ids.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = msg;
		req.scene = scene;
		// sendReq returns false when the request can't be handed to WeChat; the user then only
		// gets a tip and nothing is retried.
		if (!ctrl.getWxApi().sendReq(req)) {
			ctrl.tip("分享到微信失败，请确认已安装微信");
		}
	}
}
