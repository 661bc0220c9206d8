/*
 * Checks what one start of the example activity leaves behind: the launch counter, each helper's
 * initialization log line and a completed sign-in.
 */
package com.obvilor.NoodleX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startCountsTheLaunchAndStartsEveryHelper() {
		Activity game = Game.start().get();

		// The bridge and NoodleXNews each count the launch under the same key.
		assertEquals(2, game.getPreferences(Context.MODE_PRIVATE)
				.getInt(NoodleXBridge.NUMBER_LAUNCHES, 0));
		// The test checks only that each line was logged, not their order.
		for (String line : new String[] {"NoodleXFlurry initialization complete!",
				"NoodleXNative initialization complete!", "GPGS~ NoodleXGPGS initialization complete!",
				"NEWS~ NoodleXNews initialization complete!", "NoodleXBridge initialization complete!"})
			assertTrue(line, Game.logged(line));
		assertTrue(NoodleXBridge.isAuthenticatedGPGS());
		assertTrue(Game.logged("Game~ authenticate complete, signed in: true"));
	}
}
