/*
 * Checks the two ways the app opens. On a first start with an empty owner row, the launcher shows
 * its version, waits 2 s of looper time, and then opens MainActivity. Main finishes at once and
 * leads to the sex screen, where picking female passes sex 2 on. With a uid already set, main
 * stays open with its menu and fragments, and the ArcMenu's plus button shows a mask that a click
 * hides again.
 */
package com.calrarix.pp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calrarix.pp.activity.LauncherActivity;
import com.calrarix.pp.activity.MainActivity;
import com.calrarix.pp.activity.QuickRegisterActivity;
import com.calrarix.pp.activity.QuickRegisterActivity2;
import com.calrarix.pp.application.App;
import com.calrarix.pp.db.Db;
import com.capricorn.ArcMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		Run.server();
	}

	@After
	public void tearDown() {
		Run.endProcess();
	}

	@Test
	public void firstStartLeadsToQuickRegistration() {
		Map<String, Object> owner = Db.getInstance().getOwner();
		assertEquals(0, owner.get("uid"));

		Activity launcher = Run.start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
		assertEquals("版本：1.0", ((TextView) launcher.findViewById(R.id.txtVersion)).getText().toString());
		assertNull(shadowOf(App.getInstance()).peekNextStartedActivity());
		// Nothing is started until 2 s of main-looper time pass; idling that long runs the delayed
		// start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(launcher.isFinishing());

		Activity main = Run.next();
		assertTrue(main instanceof MainActivity);
		// Main finishes itself when there is no logged-in user and hands over to the sex screen.
		assertTrue(main.isFinishing());
		Activity sex = Run.next();
		assertTrue(sex instanceof QuickRegisterActivity);

		sex.findViewById(R.id.layoutFemale).performClick();
		Intent next = shadowOf(sex).getNextStartedActivityForResult().intent;
		assertEquals(QuickRegisterActivity2.class.getName(), next.getComponent().getClassName());
		assertEquals(2, next.getIntExtra("sex", 0));
		// An OK result from the tag screen finishes the sex screen.
		shadowOf(sex).receiveResult(next, Activity.RESULT_OK, null);
		assertTrue(sex.isFinishing());
	}

	@Test
	public void storedUserStaysOnMainWithArcMenu() {
		// A nonzero uid makes main treat the app as logged in.
		App.getInstance().setUid(10001);
		Activity main = Run.start(MainActivity.class, new Intent());
		assertFalse(main.isFinishing());
		assertNotNull(main.getFragmentManager().findFragmentById(R.id.fragmentMenu));
		assertNotNull(main.getFragmentManager().findFragmentByTag("1"));
		assertTrue(main.getFragmentManager().findFragmentByTag("6").isVisible());

		ArcMenu arc = (ArcMenu) main.findViewById(R.id.arcMenu);
		arc.performClickPlus();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layerMask).getVisibility());
		main.findViewById(R.id.layerMask).performClick();
		// The mask is hidden only after 300 ms of main-looper time have passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(View.GONE, main.findViewById(R.id.layerMask).getVisibility());
	}
}
