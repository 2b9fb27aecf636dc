// Stand-in for the Getui push SDK (com.igexin.sdk): no push service runs here. It only remembers whether it
// was initialized and refuses feedback and tags before that; nothing is sent anywhere.
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

public class PushManager {
	/** setTag results */
	public static final int SETTAG_SUCCESS = 0;
	public static final int SETTAG_ERROR_UNBIND = 20004;

	private static final String tag = "PushManager";
	private static final PushManager instance = new PushManager();
	private Context context;

	public static PushManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		this.context = context.getApplicationContext();
	}

	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		Log.i(tag, "feedback " + taskid + "/" + messageid + " action " + actionid);
		return this.context != null;
	}

	public int setTag(Context context, Tag[] tags) {
		if (this.context == null) {
			return SETTAG_ERROR_UNBIND;
		}
		for (Tag t : tags) {
			Log.i(tag, "tag " + t.name);
		}
		return SETTAG_SUCCESS;
	}
}
