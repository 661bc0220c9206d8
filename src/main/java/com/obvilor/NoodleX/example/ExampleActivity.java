/*
 * Wires a game's main activity to NoodleXBridge. onCreate switches the bridge to Java callbacks
 * and turns on debug output. It then registers four callbacks that only log what the bridge
 * reports, and starts the bridge with this activity. Every later lifecycle, focus,
 * activity-result, permission-result and state-saving call goes to the bridge's method of the same
 * name, after the framework's own. The tests start this activity through Robolectric and swap in
 * their own callbacks.
 */
package com.obvilor.NoodleX.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obvilor.NoodleX.NoodleXBridge;

import java.util.concurrent.Callable;

// The game's part: a main activity that starts NoodleX and hands it every lifecycle call.
public class ExampleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No C++ side here, so NoodleX answers through the Java callbacks below.
		NoodleXBridge.jni = false;
		NoodleXBridge.setDebug(true);
		// Each Callable returns null because its type is Void; the bridge's state is read back
		// through its getters rather than passed in.
		NoodleXBridge.setAuthenticateCompleteCallback(new Callable<Void>() {
			public Void call() {
				Log.d(NoodleXBridge.TAG, "Game~ authenticate complete, signed in: " + NoodleXBridge.isAuthenticatedGPGS());
				return null;
			}
		});
		NoodleXBridge.setCloudLoadCallback(new Callable<Void>() {
			public Void call() {
				Log.d(NoodleXBridge.TAG, "Game~ cloud load: " + NoodleXBridge.getCloudSaveString());
				return null;
			}
		});
		NoodleXBridge.setPermissionCompleteCallback(new Callable<Void>() {
			public Void call() {
				Log.d(NoodleXBridge.TAG, "Game~ permission complete, granted: "
						+ NoodleXBridge.havePermission(NoodleXBridge.NOODLEX_WRITE_EXTERNAL_STORAGE));
				return null;
			}
		});
		NoodleXBridge.setCreativesCallable(new Callable<Void>() {
			public Void call() {
				Log.d(NoodleXBridge.TAG, "Game~ creative audio, mute: " + NoodleXBridge.noodlenewsMuteAudio());
				return null;
			}
		});
		// The bridge starts only after the callbacks are set, so an answer it gives during
		// start-up, such as the signed-in log line StartTest looks for, already finds them.
		NoodleXBridge.onCreate(savedInstanceState, this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		NoodleXBridge.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		NoodleXBridge.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		NoodleXBridge.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		NoodleXBridge.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NoodleXBridge.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		NoodleXBridge.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Screens the bridge opens for a result report back through this forwarding; the tests use
	 * request codes 9001 to 9003.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		NoodleXBridge.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		NoodleXBridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		NoodleXBridge.onSaveInstanceState(outState);
	}
}
