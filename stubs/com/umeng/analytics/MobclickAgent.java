// Stand-in for the Umeng analytics SDK (com.umeng.analytics): nothing is reported; each page's time on
// screen is only written to the log.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String tag = "MobclickAgent";
	private static long resumeTime;

	public static void onResume(Context context) {
		resumeTime = System.currentTimeMillis();
	}

	public static void onPause(Context context) {
		Log.i(tag, context.getClass().getSimpleName() + " " + (System.currentTimeMillis() - resumeTime) + " ms");
	}
}
