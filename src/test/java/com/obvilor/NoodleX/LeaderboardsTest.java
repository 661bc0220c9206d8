/*
 * Checks that scores reach the Games stub only while signed in. Requesting a board while signed
 * out signs in first, then opens the board screen with its ID under request code 9003.
 */
package com.obvilor.NoodleX;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.games.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LeaderboardsTest {

	@Test
	public void scoresAreSubmittedAndBoardsOpened() throws Exception {
		Activity game = Game.start().get();
		NoodleXBridge.submitScoreGPGS("CgkIexample_bowls", 1200);
		NoodleXBridge.handleSignInSignOutGPGS();
		// Signed out, nothing is sent.
		NoodleXBridge.submitScoreGPGS("CgkIexample_bowls", 1300);
		assertEquals(List.of("CgkIexample_bowls 1200"), Games.Leaderboards.sent);

		// Opening a board while signed out signs in first.
		NoodleXBridge.requestLeaderboardGPGS("CgkIexample_bowls");
		// The sign-in finishes on the main looper through the GoogleApiClient stub, so the board
		// intent exists only after this wait.
		Game.await(() -> NoodleXBridge.isAuthenticatedGPGS());
		ShadowActivity.IntentForResult board = shadowOf(game).getNextStartedActivityForResult();
		assertEquals("CgkIexample_bowls", board.intent.getStringExtra(Games.Leaderboards.EXTRA_LEADERBOARD_ID));
		assertEquals(9003, board.requestCode);
	}
}
