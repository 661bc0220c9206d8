/*
 * Checks that the authenticate-complete callback runs once on every path: already signed in,
 * signed out, and a failed connect. It also checks that signing out and back in toggles whether a
 * resume reconnects.
 */
package com.obvilor.NoodleX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.obvilor.NoodleX.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Test
	public void signInTogglesAndAnswersOnEveryPath() throws Exception {
		ActivityController<ExampleActivity> game = Game.start();
		// Start-up is expected to have signed in already, since the stub client connects on the
		// looper that Game.start drains.
		assertTrue(NoodleXBridge.isAuthenticatedGPGS());
		AtomicInteger answers = new AtomicInteger();
		NoodleXBridge.setAuthenticateCompleteCallback(() -> {
			answers.incrementAndGet();
			return null;
		});

		NoodleXBridge.authenticateGPGS();
		// Already signed in, authenticate answers synchronously, so no wait is needed.
		assertEquals(1, answers.get());

		// Signing out turns auto sign-in off: authenticate answers at once and resume stays out.
		NoodleXBridge.handleSignInSignOutGPGS();
		assertFalse(NoodleXBridge.isAuthenticatedGPGS());
		NoodleXBridge.authenticateGPGS();
		assertEquals(2, answers.get());
		game.pause().resume();
		Game.idle();
		assertFalse(NoodleXBridge.isAuthenticatedGPGS());

		// Signing in turns it on again; a failed connection without a resolution still answers,
		// and the next resume reconnects.
		GoogleApiClient.nextConnectionFailure = new ConnectionResult(7, null);
		// This failure has no resolution intent, so no screen is started and the callback still
		// answers.
		NoodleXBridge.handleSignInSignOutGPGS();
		Game.await(() -> answers.get() == 3);
		assertFalse(NoodleXBridge.isAuthenticatedGPGS());
		game.pause().resume();
		Game.await(() -> answers.get() == 4);
		assertTrue(NoodleXBridge.isAuthenticatedGPGS());
	}
}
