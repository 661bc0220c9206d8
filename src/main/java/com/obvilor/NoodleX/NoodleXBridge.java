package com.obvilor.NoodleX;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Callable;

// NoodleXBridge is a static helper that bridges cross-platform code (C/C++) with platform specific code (Java).
public class NoodleXBridge {
	
	// Static members
	private static WeakReference<Activity> mActivity; // This is our main Activity.
	public static boolean debug; // Enable/Disable debugging info.
	public static final String TAG = "NoodleX"; // Debug tag for adb.
	private static SharedPreferences prefs; // Used to save the user's preferences.
	private static SharedPreferences.Editor prefsEdit;
	public static final String NUMBER_LAUNCHES = "NumberOfLaunches"; // Number of times the user has opened the game.
	public static int numberOfLaunches; 

	// game features
	public static boolean jni = true;
	
	// obvilor security
	public static final int NOODLEX_SUCCESS = 0; // The authentication attempt was successful.
	public static final int NOODLEX_ERROR = 1; // The authentication attempt was unsuccessful
	public static final int NOODLEX_CANCEL = 2; // The user cancelled the authentication
	public static final int NOODLEX_STARTING = 3; // Noodle Security is currently being initialized.
	public static final int NOODLEX_IN_PROGRESS = 4; // Noodle Security is in progress.
	public static final int NOODLEX_PAUSED = 5; // Noodle Security is paused.
	

	
	// implemented in native code
	public native static void authenticationComplete(boolean authenticated); // C++ callback
	public native static void handleCreative(boolean music, boolean effects);
	
	public static int getVersionCode() {
		return NoodleXNative.getVersionCode();
	}
	
	public static String getVersionNumber() {
		return NoodleXNative.getVersionNumber();
	}
	
	public static void findAndSetUserID() {
        NoodleXFlurry.setUserId(NoodleXNative.getAdvertisingID());
	}
	
	public static void openURL(String url) {
		NoodleXNative.openURL(url);
	}
		
	public static String getPhotosDirectory() {
		return NoodleXNative.getPhotosDirectory();
	}
	
	// called from anywhere in Java
	public static String getCountryCode() {
		return Locale.getDefault().getCountry();
	}
	
	public static String getLocalizationCode() {
		return Locale.getDefault().toString();
	}
	
	public static String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}
	
	public static void showOneButtonPopup(final String title, final String message, final String button, final Callable<Void> firstCallback)
	{
		NoodleXNative.showOneButtonPopup(title, message, button, firstCallback);
	}
	
	public static void showTwoButtonPopup(final String title, final String message, final String leftButton, final String rightButton, final Callable<Void> leftCallback, final Callable<Void> rightCallback)
	{
		NoodleXNative.showTwoButtonPopup(title, message, leftButton, rightButton, leftCallback, rightCallback);
	}
	
	public static void showThreeButtonPopup(final String title, final String message, final String leftButton, final String centerButton, final String rightButton, final Callable<Void> firstCallback, final Callable<Void> secondCallback, final Callable<Void> thirdCallback)
	{
		NoodleXNative.showThreeButtonPopup(title, message, leftButton, centerButton, rightButton, firstCallback, secondCallback, thirdCallback);
	}

	public static void keepScreenOn()
	{
		NoodleXNative.keepScreenOn();
	}
	
    public static void shareImageWithText(final String iconPath, final String message) 
    {
    	NoodleXNative.shareImageWithText(iconPath, message);
    }
	
    public static void shareText(final String message)
    {
    	NoodleXNative.shareText(message);
    }
    
	public static void handleIncrementAchievement(String achievementName, int steps) {
		NoodleXGPGS.handleIncrementAchievement(achievementName, steps);
	}
	
	// called from anywhere in Java
	public static void handleViewAchievementsGPGS() {
		NoodleXGPGS.handleViewAchievements();
	}
	
	// called from anywhere in Java
	public static void handleSignInSignOutGPGS() {
		NoodleXGPGS.handleSignInSignOut();
	}
	
	// called from anywhere in Java
	public static void handleUnlockAchievement(String achievementName) {
		NoodleXGPGS.handleUnlockAchievement(achievementName);
	}
	
	// called from anywhere in Java
	public static void authenticateGPGS() {
		NoodleXGPGS.authenticate();
	}
	
	// called from anywhere in Java
	public static void submitScoreGPGS(String leaderboardID, int score) {
		NoodleXGPGS.submitScore(leaderboardID, score);
	}
	
	// called from anywhere in Java
	public static void setAuthenticateCompleteCallback(Callable<Void> callback) {
		NoodleXGPGS.setAuthenticateCompleteCallback(callback);
	}
	
	// called from anywhere in Java
	public static void requestLeaderboardGPGS(String leaderboardID) {
		NoodleXGPGS.requestLeaderboard(leaderboardID);
	}
	
	// called from anywhere in Java
	public static Boolean isAuthenticatedGPGS() {
		return NoodleXGPGS.isAuthenticated();
	}
	
	// called from anywhere in Java
	public static String getCloudSaveString() {
		return NoodleXGPGS.getCloudSaveString();
	}
	
	// called from anywhere in Java
	public static void setCloudLoadCallback(Callable<Void> callback) {
		NoodleXGPGS.setCloudLoadCallback(callback);
	}


	public static void saveToCloud(Integer slotNumber, String data, boolean deleteSave)
	{
		NoodleXGPGS.saveToCloud(slotNumber, data, deleteSave);
	}

	public static void loadFromCloud(Integer slotNumber)
	{
		NoodleXGPGS.loadFromCloud(slotNumber);
	}
	
	/**
	 * debug is a boxed Boolean, so passing null throws NullPointerException when it is unboxed
	 * into the field.
	 */
	public static void setDebug(Boolean debug) {
		NoodleXBridge.debug = debug;
	}

	// Called from anywhere in Java
	public static void init(Activity activity) {
		Log.d(TAG, "Initializing NoodleXBridge...");
		// The activity is held weakly so this static bridge never keeps it alive by itself. Every
		// helper below gets this same reference rather than a strong one.
		mActivity = new WeakReference<Activity>(activity);
		
		// getPreferences is scoped to this activity, so the launch count belongs to it. init needs
		// a non-null activity, or this line throws.
		prefs = mActivity.get().getPreferences(Context.MODE_PRIVATE);
		prefsEdit = prefs.edit();
		
		// Set info for this app, used for counting app launches.
		numberOfLaunches = prefs.getInt(NUMBER_LAUNCHES, 0);
		// For example, the first launch reads the default 0 and stores 1, and the third reads 2
		// and stores 3. onCreate calls init, so each activity recreation also adds one.
		numberOfLaunches++;
		prefsEdit.putInt(NUMBER_LAUNCHES, numberOfLaunches);
		// apply() updates memory at once but writes to disk asynchronously. The stored count can
		// lag if the process dies right after.
		prefsEdit.apply();

		// Each helper receives the weak reference, not the activity, and must call get() itself
		// whenever it needs the activity.
		NoodleXFlurry.init(mActivity);
		
		NoodleXNative.init(mActivity);
			
		NoodleXGPGS.init(mActivity);
		
		NoodleXNews.init(mActivity);
		
		Log.d(TAG, "NoodleXBridge initialization complete!");
	}
	
	// Called from anywhere in Java
	public static void onDestroy() {
	}
	
	// Called from anywhere in Java
	public static void onWindowFocusChanged(boolean hasFocus) {
		NoodleXNative.onWindowFocusChanged(hasFocus);
	}
	
	public static void setUserProperty(String key, String value) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(key, value);
		logEvent("setUserProperty", params);
	}
	
	public static void logEvent(String event, HashMap<String, String> params) {
		NoodleXFlurry.logEvent(event, params);
	}
	
	/**
	 * savedInstanceState is ignored. Every onCreate runs the full init, including the launch
	 * counter.
	 */
	public static void onCreate(Bundle savedInstanceState, Activity activity) {
		// perform initialize
		init(activity);
	}
	
	// Called from anywhere in Java
	public static void onPause() {
		NoodleXGPGS.onPause();
	}
	
	// Called from anywhere in Java
	public static void onResume() {
		// Each lifecycle hook here forwards to the helper hooks of the same name.
		NoodleXNative.onResume();
		NoodleXGPGS.onResume();
	}
	
	//Called from anywhere in java
	public static void onSaveInstanceState(Bundle outstate) {
		
	}
	
	//Called from anywhere in java
	public static void onStart() {
		NoodleXFlurry.onStart();
	}
	
	//Called from anywhere in java
	public static void onStop() {
		NoodleXFlurry.onStop();
		NoodleXGPGS.onStop();
	}

	public static void setCreativesCallable(Callable<Void> callback)
	{
		NoodleXNews.setCreativesCallable(callback);
	}

	public static boolean noodlenewsMuteAudio() {
		return NoodleXNews.noodlenewsMuteAudio();
	}

	public static void showCreative(boolean music, boolean effects) {
		NoodleXNews.showNoodleNewsCreative(music, effects);
	}

	public static void showMoreGames() {
		NoodleXNews.showMoreGames();
	}

	/**
	 * Activity results from this bridge go only to NoodleXGPGS, whatever the request code.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		NoodleXGPGS.onActivityResult(requestCode, resultCode, data);
	}




	/**
	 * permission is one of the NOODLEX_ indices below, not an Android permission string.
	 */
	public static void requestPermission(int permission) 
	{
		NoodleXNative.requestPermission(permission);
	}

	public static boolean havePermission(int permission)
	{
		return NoodleXNative.havePermission(permission);
	}

	
	public static void setPermissionCompleteCallback(Callable<Void> callback)
	{
		NoodleXNative.setPermissionCompleteCallback(callback);
	}

	public static void setImmersiveMode()
	{
		NoodleXNative.setImmersiveMode();
	}
	
	/**
	 * NoodleXNative gets the raw results and also holds the callback set in
	 * setPermissionCompleteCallback.
	 */
	public static void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults)
	{
		NoodleXNative.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * requestPermission and havePermission take these indices. NO_PERMISSION is -1 so it never
	 * collides with a real index counting up from 0.
	 */
	public static final int NOODLEX_WRITE_EXTERNAL_STORAGE = 0; // the WRITE_EXTERNAL_STORAGE permission
	public static final int NO_PERMISSION = -1; // the invalid permission index
	
}
