/*
 * Checks the bridge's platform helpers against Robolectric shadows and static Mockito mocks of
 * FlurryAgent. They cover Flurry sessions and events, manifest and locale data, URL and share
 * intents, popups and button-row stacking, window flags, and permission requests. Each test starts
 * the example activity afresh. record builds callbacks that add their name to called, so a test
 * can check which callbacks ran and in what order.
 */
package com.obvilor.NoodleX;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Space;

import com.flurry.android.FlurryAgent;
import com.obvilor.NoodleX.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

	/**
	 * JUnit makes a new instance for each test, so this list starts empty every time.
	 */
	private final List<String> called = new ArrayList<String>();

	private Callable<Void> record(final String name) {
		return new Callable<Void>() {
			public Void call() {
				called.add(name);
				return null;
			}
		};
	}

	/**
	 * Shares are sent wrapped in a chooser. This takes the next started activity, checks that it
	 * is the chooser and returns the share intent inside it, so each call consumes one started
	 * activity.
	 */
	private static Intent shared(Activity game) {
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void lifecycleStartsAndEndsTheFlurrySession() {
		// mockStatic replaces FlurryAgent's static methods only inside this try block and on this
		// thread, so verify can see the calls and no real Flurry session starts.
		try (MockedStatic<FlurryAgent> flurry = Mockito.mockStatic(FlurryAgent.class)) {
			ActivityController<ExampleActivity> game = Game.start();
			flurry.verify(() -> FlurryAgent.onStartSession(game.get()));
			// The session is expected to have ended by the time the activity is stopped.
			game.pause().stop();
			flurry.verify(() -> FlurryAgent.onEndSession(game.get()));
		}
	}

	@Test
	public void appInfoComesFromTheManifest() {
		Game.start();
		assertEquals(3, NoodleXBridge.getVersionCode());
		assertEquals("1.2", NoodleXBridge.getVersionNumber());
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath(),
				NoodleXBridge.getPhotosDirectory());

		// The lookup fails once the activity is gone.
		NoodleXNative.init(new WeakReference<Activity>(null));
		// An empty WeakReference leaves the helpers with no activity; the expected fallbacks are
		// version code 1 and an empty version name.
		assertEquals(1, NoodleXBridge.getVersionCode());
		assertEquals("", NoodleXBridge.getVersionNumber());
	}

	@Test
	@Config(qualifiers = "de-rAT")
	public void localeCodesComeFromTheDevice() {
		// The de-rAT qualifier sets the device locale to German in Austria, which gives the three
		// codes below.
		Game.start();
		assertEquals("AT", NoodleXBridge.getCountryCode());
		assertEquals("de", NoodleXBridge.getLanguageCode());
		assertEquals("de_AT", NoodleXBridge.getLocalizationCode());
	}

	@Test
	public void advertisingIdBecomesFlurrysUserId() throws Exception {
		try (MockedStatic<FlurryAgent> flurry = Mockito.mockStatic(FlurryAgent.class)) {
			Game.start();
			// The ID arrives after start-up returns, so the test waits until it is no longer
			// unknown; the advertising client reports tracking as not limited, so it must not be
			// opt-out.
			Game.await(() -> !"unknown".equals(NoodleXNative.getAdvertisingID()));
			String id = NoodleXNative.getAdvertisingID();
			assertNotEquals("opt-out", id);

			NoodleXBridge.findAndSetUserID();
			flurry.verify(() -> FlurryAgent.setUserId(id));
		}
	}

	@Test
	public void eventsAndUserPropertiesReachFlurry() {
		try (MockedStatic<FlurryAgent> flurry = Mockito.mockStatic(FlurryAgent.class)) {
			Game.start();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("level", "3");
			NoodleXBridge.logEvent("level_up", params);
			// A null parameter map is expected to log the event by name alone.
			NoodleXBridge.logEvent("tutorial_done", null);
			NoodleXBridge.setUserProperty("vip", "yes");

			flurry.verify(() -> FlurryAgent.logEvent("level_up", params));
			flurry.verify(() -> FlurryAgent.logEvent("tutorial_done"));
			// A user property reaches Flurry as a setUserProperty event with a one-entry map.
			flurry.verify(() -> FlurryAgent.logEvent("setUserProperty", Collections.singletonMap("vip", "yes")));
		}
	}

	@Test
	public void urlsOpenInAViewIntent() {
		Activity game = Game.start().get();
		NoodleXBridge.openURL("https://example.com/news");
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://example.com/news"), view.getData());

		NoodleXNative.rateGame();
		// rateGame is expected to open the app's own package page through a market URI.
		assertEquals("market://details?id=com.obvilor.NoodleX", shadowOf(game).getNextStartedActivity().getDataString());
	}

	@Test
	public void popupButtonsRunTheirCallbacks() {
		Game.start();
		NoodleXBridge.showOneButtonPopup("Saved", "Your bowl is saved.", "OK", record("ok"));
		Game.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Game.idle();
		assertFalse(dialog.isShowing());

		// A null callback just closes.
		NoodleXBridge.showTwoButtonPopup("Quit?", "Leave the kitchen?", "Yes", "No", record("yes"), null);
		Game.idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Game.idle();
		assertFalse(dialog.isShowing());

		NoodleXBridge.showThreeButtonPopup("Rate", "Enjoying NoodleX?", "Rate", "Later", "Never",
				record("rate"), record("later"), record("never"));
		// Called on the UI thread, the popup is up and its row stacked before this returns (the
		// framework's button bar may un-stack it again when it is first measured).
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button's parent is the button row; vertical means the row has been stacked.
		assertEquals(LinearLayout.VERTICAL,
				((LinearLayout) dialog.getButton(DialogInterface.BUTTON_POSITIVE).getParent()).getOrientation());
		Game.idle();
		// Clicking neutral is expected to run the second callback given, later.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Game.idle();

		// The yes callback never ran because its popup was closed with the negative button.
		assertEquals(List.of("ok", "later"), called);

		NoodleXNative.showToast("Bowl saved");
		assertEquals("Bowl saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void verifyButtonWidthsStacksOnlyARowThatOverflows() {
		Activity game = Game.start().get();
		LinearLayout[] rows = new LinearLayout[2];
		for (int r = 0; r < 2; r++) {
			rows[r] = new LinearLayout(game);
			Button first = new Button(game);
			// Row 0 holds 300 + 20 + 300 = 620 px, which overflows the 560 px it is measured at;
			// row 1 holds 100 + 20 + 100 = 220 px and fits.
			rows[r].addView(first, new LinearLayout.LayoutParams(r == 0 ? 300 : 100, 50));
			rows[r].addView(new Space(game), new LinearLayout.LayoutParams(20, 50));
			rows[r].addView(new Button(game), new LinearLayout.LayoutParams(r == 0 ? 300 : 100, 50));
			// It is called before the row is first measured and laid out, and the test expects its
			// check to act during that pass.
			NoodleXNative.verifyButtonWidths(first);
			rows[r].measure(View.MeasureSpec.makeMeasureSpec(560, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
			rows[r].layout(0, 0, 560, 100);
		}

		// The overflowing row should turn vertical, lose its spacer and have its second button
		// fill the width; the fitting row keeps all three children side by side.
		assertEquals(LinearLayout.VERTICAL, rows[0].getOrientation());
		assertEquals(2, rows[0].getChildCount());
		assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, rows[0].getChildAt(1).getLayoutParams().width);
		assertEquals(LinearLayout.HORIZONTAL, rows[1].getOrientation());
		assertEquals(3, rows[1].getChildCount());
	}

	@Test
	public void windowKeepsScreenOnAndImmersiveMode() {
		ActivityController<ExampleActivity> game = Game.start();
		View decor = game.get().getWindow().getDecorView();
		// clear undoes both settings, so each check proves the call just made restored them.
		Runnable clear = () -> {
			decor.setSystemUiVisibility(0);
			game.get().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		};
		Runnable check = () -> {
			assertEquals(Game.IMMERSIVE, decor.getSystemUiVisibility() & Game.IMMERSIVE);
			assertTrue((game.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		};

		clear.run();
		NoodleXBridge.keepScreenOn();
		NoodleXBridge.setImmersiveMode();
		check.run();
		clear.run();
		// Regaining focus, and later a pause and resume, are each expected to restore both
		// settings.
		NoodleXBridge.onWindowFocusChanged(true);
		check.run();
		clear.run();
		game.pause().resume();
		check.run();
	}

	@Test
	public void sharingOpensAChooser() {
		Activity game = Game.start().get();
		// A plain path is expected to become a file URI, and the file: URI given below comes out
		// the same.
		NoodleXBridge.shareImageWithText("/sdcard/Pictures/bowl.png", "My bowl");
		Intent share = shared(game);
		assertEquals("image/png", share.getType());
		assertEquals(Uri.parse("file:///sdcard/Pictures/bowl.png"), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("My bowl", share.getStringExtra(Intent.EXTRA_TEXT));

		// Empty text shares the image alone.
		NoodleXBridge.shareImageWithText("file:///sdcard/Pictures/bowl.png", "");
		share = shared(game);
		assertEquals(Uri.parse("file:///sdcard/Pictures/bowl.png"), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertFalse(share.hasExtra(Intent.EXTRA_TEXT));

		NoodleXBridge.shareText("Play NoodleX");
		share = shared(game);
		assertEquals("text/plain", share.getType());
		assertEquals("Play NoodleX", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void permissionRequestAnswersOnceWhenTheResultComesBack() {
		ActivityController<ExampleActivity> game = Game.start();
		NoodleXBridge.setPermissionCompleteCallback(record("permission"));
		assertFalse(NoodleXBridge.havePermission(NoodleXBridge.NOODLEX_WRITE_EXTERNAL_STORAGE));

		NoodleXBridge.requestPermission(NoodleXBridge.NOODLEX_WRITE_EXTERNAL_STORAGE);
		String[] asked = shadowOf(game.get()).getLastRequestedPermission().requestedPermissions;
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked);
		assertTrue(called.isEmpty());

		shadowOf(game.get().getApplication()).grantPermissions(asked);
		// The test answers with the NoodleX permission constant as request code. The callback is
		// checked only after a pause and resume, and by then it must have run exactly once.
		game.get().onRequestPermissionsResult(NoodleXBridge.NOODLEX_WRITE_EXTERNAL_STORAGE, asked,
				new int[] {PackageManager.PERMISSION_GRANTED});
		game.pause().resume();
		assertEquals(List.of("permission"), called);
		assertTrue(NoodleXBridge.havePermission(NoodleXBridge.NOODLEX_WRITE_EXTERNAL_STORAGE));
	}

	@Test
	public void permissionRequestAnswersAtOnceForAnUnknownCodeOrAGrantedPermission() {
		Activity game = Game.start().get();
		NoodleXBridge.setPermissionCompleteCallback(record("permission"));
		// 7 is not a known code, so the request is expected to answer at once with havePermission
		// false.
		NoodleXBridge.requestPermission(7);
		assertFalse(NoodleXBridge.havePermission(7));

		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// An already granted permission is expected to answer at once without asking the system,
		// as the null last request below confirms.
		NoodleXBridge.requestPermission(NoodleXBridge.NOODLEX_WRITE_EXTERNAL_STORAGE);

		assertEquals(List.of("permission", "permission"), called);
		assertNull(shadowOf(game).getLastRequestedPermission());
	}
}
