package com.calrarix.pp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrarix.pp.application.App;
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
		// A system property is shared by the whole JVM, so the server starts once across all test
		// classes.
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
		// replies still on their way must not reach the next test's main looper
		App.getInstance().getVq().cancelAll(new com.android.volley.RequestQueue.RequestFilter() {
			@Override
			public boolean apply(com.android.volley.Request<?> request) {
				// Matches every request, so nothing queued outlives the test.
				return true;
			}
		});
		App.getInstance().getVq().stop();
		try {
			// Clearing the private singleton makes the next Db.getInstance open the database anew.
			Field f = Db.class.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Idles the main looper until the condition holds (replies from the server arrive on other threads). */
	public static void until(BooleanSupplier done) {
		// Gives up after 30 seconds, so a reply that never comes fails the test instead of hanging
		// it.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Runs what other threads posted before checking, so the condition sees their effects.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				// Gives the network threads time to deliver replies.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets time pass until the app starts an activity, as delayed work waits for replies from the server. */
	public static Intent nextStarted() {
		until(() -> {
			// Moving the clock 50 ms lets delayed starts run. The peek leaves the intent for the
			// get below.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
		});
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts an activity the way the system does, through to resumed and visible. */
	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup runs create, start, resume and visible, as the system would.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The activity the app started last, started in turn; null when it started none. */
	public static Activity next() {
		Application app = RuntimeEnvironment.getApplication();
		// Takes the intent off Robolectric's list, so each start is handled once.
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null) return null;
		try {
			// Only explicit intents work here, since the class comes from the component.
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

	/** A GET of the stand-in server's HTTP API (path and query, values already encoded), its JSON reply. */
	public static com.google.gson.JsonObject api(String path) {
		try (java.io.InputStream in = new java.net.URL(System.getProperty("pp.api") + path).openStream()) {
			return com.google.gson.JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Logs an account of the stand-in server in, and returns the MainActivity that LoginActivity opens on the menu
	 * given. phone null: quick-registered (a role, no phone), its uid and token set as the app sets them after a
	 * registration and LoginActivity started with them; else registered with phone and password and given a role (a
	 * phone already registered keeps its account), and logged in through LoginActivity's form.
	 */
	public static Activity login(String phone, String password, int menuType) {
		// The tag value is sent percent-encoded as it stands.
		String role = "&sex=2&tag=%E5%90%83%E8%B4%A7&nickname=Lily&country=&province=&city=&headimgurl=&device_type=2";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), com.calrarix.pp.activity.LoginActivity.class)
				.putExtra("menuType", menuType);
		// Drains earlier intents, so the wait below sees only this login's start.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// what earlier screens started is not this login's
		}
		if (phone == null) {
			com.google.gson.JsonObject json = api("/im/quickregister?" + role);
			App.getInstance().setUid(json.get("uid").getAsInt());
			App.getInstance().setToken(json.get("token").getAsString());
			start(com.calrarix.pp.activity.LoginActivity.class, intent.putExtra("uid", App.getInstance().getUid())
					.putExtra("token", App.getInstance().getToken()));
		} else {
			com.google.gson.JsonObject json = api("/im/register?phone=" + phone + "&password="
					+ com.calrarix.pp.util.Base64.encode(password));
			// Only a new registration returns a token. An already registered phone keeps its
			// existing role.
			if (json.has("token")) api("/im/quickregister?token=" + json.get("token").getAsString() + role);
			Activity login = start(com.calrarix.pp.activity.LoginActivity.class, intent);
			((TextView) login.findViewById(R.id.phone)).setText(phone);
			((TextView) login.findViewById(R.id.password)).setText(password);
			login.findViewById(R.id.btnLogin).performClick();
		}
		until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return next();
	}

	/**
	 * A StringBuffer, as server threads may print while a test thread reads.
	 */
	private static final StringBuffer output = new StringBuffer();

	static {
		java.io.PrintStream out = System.out;
		// Everything printed still reaches the console; it is also kept in a copy for smsCode.
		System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
			@Override
			public void write(int b) {
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				out.write(b, off, len);
				// ISO-8859-1 maps each byte to one char, so a multi-byte character split across
				// writes cannot fail to decode. The pattern needs only ASCII.
				output.append(new String(b, off, len, java.nio.charset.StandardCharsets.ISO_8859_1));
			}
		}, true));
	}

	/** The SMS code the stand-in server last printed for the phone ("SMS to <phone>: <code>"). */
	public static String smsCode(String phone) {
		java.util.regex.Pattern p = java.util.regex.Pattern.compile("SMS to " + phone + ": (\\d+)");
		String[] code = new String[1];
		until(() -> {
			java.util.regex.Matcher m = p.matcher(output);
			while (m.find()) code[0] = m.group(1);
			return code[0] != null;
		});
		return code[0];
	}

	private static void texts(View view, StringBuilder sb) {
		// A hidden view and all its children add nothing.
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
