/*
 * Checks how results from screens the bridge starts for a result change sign-in. A sign-out result
 * from the Games screens and a cancelled resolution both leave the player signed out across a
 * resume. An OK resolution signs in.
 */
package com.obvilor.NoodleX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.obvilor.NoodleX.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInResultsTest {

	/**
	 * The stub client's next connect fails with a result that has a resolution. The bridge is
	 * expected to start that intent for request code 9001, and failSignIn returns it so the test
	 * can answer it.
	 */
	private static Intent failSignIn(Activity game) {
		// Sign-in required, resolved by the sign-in screen.
		GoogleApiClient.nextConnectionFailure = new ConnectionResult(4, new Intent("games.SIGN_IN"));
		NoodleXBridge.handleSignInSignOutGPGS();
		Game.idle();
		ShadowActivity.IntentForResult resolution = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(9001, resolution.requestCode);
		return resolution.intent;
	}

	@Test
	public void activityResultsSignInOrTurnAutoSignInOff() throws Exception {
		ActivityController<ExampleActivity> game = Game.start();
		Activity activity = game.get();

		// Signing out from the Games screens turns auto sign-in off.
		NoodleXBridge.handleViewAchievementsGPGS();
		// receiveResult delivers to the activity's onActivityResult, which the example forwards to
		// the bridge.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				GamesActivityResultCodes.RESULT_SIGN_OUT, null);
		// A pause and resume gives the bridge its chance to reconnect; staying signed out shows
		// auto sign-in was turned off.
		game.pause().resume();
		Game.idle();
		assertFalse(NoodleXBridge.isAuthenticatedGPGS());

		// A cancelled resolution turns it off as well.
		shadowOf(activity).receiveResult(failSignIn(activity), Activity.RESULT_CANCELED, null);
		game.pause().resume();
		Game.idle();
		assertFalse(NoodleXBridge.isAuthenticatedGPGS());
		assertTrue(Game.logged("Game~ authenticate complete, signed in: false"));

		shadowOf(activity).receiveResult(failSignIn(activity), Activity.RESULT_OK, null);
		Game.await(() -> NoodleXBridge.isAuthenticatedGPGS());
	}
}
