/*
 * Checks that showing a creative mutes the game's audio through the creatives callback, then
 * unmutes it and restores immersive mode. A request made with no creative pending is retried every
 * 3 s until a news session supplies one.
 */
package com.obvilor.NoodleX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NewsTest {

	@Test
	public void creativesSilenceAndRestoreTheGame() throws Exception {
		Activity game = Game.start().get();
		View decor = game.getWindow().getDecorView();
		List<Boolean> mute = new CopyOnWriteArrayList<Boolean>();
		NoodleXBridge.setCreativesCallable(() -> {
			mute.add(NoodleXBridge.noodlenewsMuteAudio());
			return null;
		});

		// Clearing the flags first shows that the calls under test, not start-up, set immersive
		// mode again.
		decor.setSystemUiVisibility(0);
		long asked = System.currentTimeMillis();
		NoodleXBridge.showCreative(true, false);
		Game.await(() -> mute.size() == 2);
		// The test expects at least 3 s between asking and the two mute answers.
		assertTrue(System.currentTimeMillis() - asked >= 3000);
		assertEquals(List.of(true, false), mute);
		assertEquals(Game.IMMERSIVE, decor.getSystemUiVisibility() & Game.IMMERSIVE);

		decor.setSystemUiVisibility(0);
		NoodleXBridge.showMoreGames();
		Game.idle();
		assertEquals(Game.IMMERSIVE, decor.getSystemUiVisibility() & Game.IMMERSIVE);

		// None is pending now: the request is retried, and shows one that arrives meanwhile.
		NoodleXBridge.showCreative(true, true);
		Game.idle();
		assertFalse(NoodleXBridge.noodlenewsMuteAudio());
		// Starting a session makes a creative available, so the retried request shows it and adds
		// two more mute answers.
		NoodleXNews.startNoodleNewsSession(game);
		Game.await(() -> mute.size() == 4);
		assertTrue(Game.logged("Creative unavailable, waiting 3 seconds to try again..."));
	}
}
