package com.calrarix.pp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.calrarix.pp.activity.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start under Robolectric, its host: the stand-in server, then the app from its launcher, printing each
 * screen it shows. Run by README's start command (not part of the test run).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() {
		Run.server();
		Activity screen = Run.start(LauncherActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		while (screen != null) {
			// Advance the main looper by two seconds of virtual time so posted work and delays run
			// before the screen is printed.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			System.out.println(Run.screen(screen));
			// The loop ends when Run.next() gives null, meaning no further screen was started.
			screen = Run.next();
		}
		Run.endProcess();
	}
}
