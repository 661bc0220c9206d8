/*
 * Shared test helper. start builds the example activity through its whole start-up and drains the
 * main looper. logged searches Robolectric's captured log. await polls a condition while running
 * the main looper, so answers posted there, such as the stub client's connect, can arrive.
 */
package com.obvilor.NoodleX;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.obvilor.NoodleX.example.ExampleActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.function.BooleanSupplier;

// Starts the example activity as the README does, and waits for what NoodleX answers later.
final class Game {

	// The system UI flags that immersive mode sets.
	static final int IMMERSIVE = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	static ActivityController<ExampleActivity> start() {
		// setup drives create, start, post-create, resume and visible; the idle after it runs what
		// start-up posted, such as the first sign-in.
		ActivityController<ExampleActivity> game = Robolectric.buildActivity(ExampleActivity.class).setup();
		idle();
		return game;
	}

	// Runs what is posted to the main looper.
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.msg.contains(text))
				return true;
		return false;
	}

	// Runs the main looper until done holds, for up to 10 s.
	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(20);
		}
		// Checking once more after the loop makes a timeout fail the test instead of returning
		// quietly.
		assertTrue(done.getAsBoolean());
	}
}
