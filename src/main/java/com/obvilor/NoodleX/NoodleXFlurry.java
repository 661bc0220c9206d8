/*
 * Wraps the Flurry analytics agent: init keeps the shared activity reference and builds the agent
 * with logging enabled, then logEvent, setUserId and the session hooks forward to FlurryAgent.
 * onStart and onStop read the stored reference, so init must run before them.
 */
package com.obvilor.NoodleX;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.lang.ref.WeakReference;
import java.util.Map;

public class NoodleXFlurry {

	private static WeakReference<Activity> mActivity;
	private static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY"; // Flurry API key
		
	public static void init(WeakReference<Activity> activity) {
		Log.d(NoodleXBridge.TAG, "Initializing NoodleXFlurry...");
		
		mActivity = activity;
		
		new FlurryAgent.Builder()
	    .withLogEnabled(true)
	    .build(mActivity.get(), FLURRY_API_KEY);
		
		Log.d(NoodleXBridge.TAG, "NoodleXFlurry initialization complete!");
	}

	public static void logEvent(String event, Map<String, String> params) {
		// A null map logs the event name alone, without parameters.
		if (params == null)
			FlurryAgent.logEvent(event);
		else
			FlurryAgent.logEvent(event, params);
	}
	
	public static void onStart() {
		FlurryAgent.onStartSession(mActivity.get());
	}
	
	public static void onStop() {
		FlurryAgent.onEndSession(mActivity.get());
	}
	
	public static void setUserId(String userId) {
		FlurryAgent.setUserId(userId);
	}

}
