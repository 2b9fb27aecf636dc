package com.calrarix.pp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrarix.pp.db.Db;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import server.Server;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs the app under Robolectric against the stand-in server, screen by screen.
 */
public final class Run {

	/** Starts the stand-in server once for this JVM where the pp.api and pp.im settings point the app. */
	public static synchronized void server() {
		if (System.getProperty("pp.server") != null) return;
		try {
			Server.start(Integer.parseInt(System.getProperty("pp.api").replaceAll(".*:", "")), 9001);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		System.setProperty("pp.server", "started");
	}

	/** Ends the process: its database singleton goes with the connection that Robolectric closes after each test. */
	public static void endProcess() {
		try {
			Field f = Db.class.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Idles the main looper until the condition holds (replies from the server arrive on other threads). */
	public static void until(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts an activity the way the system does, through to resumed and visible. */
	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The activity the app started last, started in turn; null when it started none. */
	public static Activity next() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null) return null;
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return start(cls, intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The activity's name and the texts it shows. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName()).append(':');
		texts(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void texts(View view, StringBuilder sb) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(" [").append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), sb);
		}
	}
}
