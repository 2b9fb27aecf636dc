// Stand-in for the Umeng update SDK (com.umeng.update): there is no update source here, so every check
// finds the installed version current and shows nothing.
package com.umeng.update;

import android.content.Context;
import android.util.Log;

public class UmengUpdateAgent {
	private static final String tag = "UmengUpdateAgent";

	public static void update(Context context) {
		Log.i(tag, "no update for " + context.getPackageName());
	}

	public static void forceUpdate(Context context) {
		update(context);
	}
}
