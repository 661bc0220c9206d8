/*
 * Checks what happens to achievements sent by name. Known names become IDs before they reach the
 * Games stub, and unknown names are logged and dropped. Unlocks are kept in the activity's
 * preferences, and unlocks made while signed out are sent once viewing achievements signs in
 * again.
 */
package com.obvilor.NoodleX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.games.Games;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {

	@Test
	public void achievementsAreFoundByNameRecordedAndSent() throws Exception {
		Activity game = Game.start().get();
		NoodleXBridge.handleUnlockAchievement("achievement_first_bowl");
		NoodleXBridge.handleIncrementAchievement("achievement_noodle_master", 5);
		// An unknown name is logged and nothing is sent.
		NoodleXBridge.handleUnlockAchievement("achievement_soup");
		NoodleXBridge.handleIncrementAchievement("achievement_soup", 1);

		assertTrue(Game.logged("Unable to find achievement ID for name achievement_soup"));
		assertEquals(List.of("unlock CgkIexample_first_bowl", "increment CgkIexample_noodle_master 5"),
				Games.Achievements.sent);
		// Only unlocks go into the unlockedAchievements set; the increment is sent but not
		// recorded there.
		assertEquals(Set.of("CgkIexample_first_bowl"),
				game.getPreferences(Context.MODE_PRIVATE).getStringSet("unlockedAchievements", null));

		// An unlock while signed out is only recorded. Viewing them while signed out signs in
		// first, and the recorded unlocks are sent.
		NoodleXBridge.handleSignInSignOutGPGS();
		NoodleXBridge.handleUnlockAchievement("achievement_noodle_master");
		assertEquals(2, Games.Achievements.sent.size());
		// The sign-in this starts is finished by the GoogleApiClient stub on the main looper,
		// hence the await rather than an immediate check.
		NoodleXBridge.handleViewAchievementsGPGS();
		Game.await(() -> NoodleXBridge.isAuthenticatedGPGS());
		ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(Games.Achievements.SHOW_ACHIEVEMENTS, screen.intent.getAction());
		assertEquals(9002, screen.requestCode);
		// The resend order is not fixed, so only the entries after the first two are compared, as
		// a set; first_bowl appears again beside the unlock made while signed out.
		assertEquals(Set.of("unlock CgkIexample_first_bowl", "unlock CgkIexample_noodle_master"),
				new HashSet<String>(Games.Achievements.sent.subList(2, Games.Achievements.sent.size())));
	}
}
