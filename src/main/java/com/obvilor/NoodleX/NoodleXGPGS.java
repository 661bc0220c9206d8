/*
 * Wraps one Google Play Games client for the host activity, covering sign-in, achievements and
 * leaderboard screens, score submission and snapshot cloud saves, with all shared state held in
 * static fields. init must run first: it builds the client, starts authenticate and loads
 * achievement name-to-ID pairs from an XML raw resource. Connection outcomes arrive through
 * onConnected, onConnectionFailed and the forwarded onActivityResult, which report back through
 * the authenticate callback and replay requests made while signed out. Saves are throttled to one
 * per six seconds, and a throttled save is kept for forceCloudSave, which onPause and onStop call;
 * loads report through the load callback.
 */
package com.obvilor.NoodleX;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.xmlpull.v1.XmlPullParser;

/**
 * This class manages interactions with Google Play Game Services.
 * 
 * Call NoodleXGPGS.init(activity) before using any of the other methods;
 * everything here assumes that the instance is not null when called.
 */
public class NoodleXGPGS implements GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener{
	/**
	 * The one listener registered on the client; it is non-null once init has run, and
	 * onActivityResult does nothing while it is null.
	 */
	public static NoodleXGPGS mInstance;
	
	// APK main activity.
	private static WeakReference<Activity> mActivity;
	
	/**
	 * Built once in init; several methods below call isConnected on it without a null check, so
	 * init must run before them.
	 */
	private static GoogleApiClient mGoogleApiClient;
	private static final int RC_SIGN_IN = 9001;

	/**
	 * These three are set when a screen is asked for while signed out; onConnected clears the
	 * flags and reopens the requested screen.
	 */
	public static boolean signInForAchievements = false;
	public static boolean signInForLeaderboards = false;
	public static String signInForleaderboardID = ""; 

	
	/**
	 * Holds the last loaded snapshot decoded as UTF-8, or an empty string when no snapshot could
	 * be opened; it is null until a load finishes.
	 */
	private static String mCloudSaveString;
	private static byte[] mLocalSaveData;
	private static byte[] mCloudSaveData;
	/**
	 * Set only when a failure arrives while auto sign-in is allowed; while set, further failures
	 * are ignored and onResume does not reconnect.
	 */
	private static boolean mResolvingConnectionFailure = false;

	private static SharedPreferences preferences;
	private static SharedPreferences.Editor prefEditor;
	/**
	 * The key is inverted: its presence means the player opted out of auto sign-in, and its
	 * absence means auto sign-in is allowed.
	 */
	private static String signInPref = "noodleXAutoLogin";
	//Snapshot variables
	private static Snapshot mSnapshot;
	
	/**
	 * The snapshot name is this prefix plus the slot index, so index 2 opens "snapshot_2".
	 */
	private static String mSnapshotKey = "snapshot_";

	/**
	 * Run on the worker thread of loadFromCloud, after getCloudSaveString has been updated.
	 */
	private static Callable<Void> cloudLoadGameCallback;
	/**
	 * Called whenever authentication reaches an end state, whether connected, refused or
	 * impossible.
	 */
	private static Callable<Void> authenticateCompleteCallback;

	private static final int REQUEST_ACHIEVEMENTS = 9002;
	private static final int REQUEST_LEADERBOARD = 9003;
	
	/**
	 * Filled by parseAchievements; getAchievementID scans it.
	 */
	private static ArrayList<Achievement> achievements;
	/**
	 * Preferences key of the string set of achievement IDs unlocked on this device.
	 */
	private static final String achievementsRecord = "unlockedAchievements";
	
	/**
	 * The name of the raw resource, resolved at runtime through getIdentifier.
	 */
	private static final String xmlFileName = "noodlexachievements";
	
	private static final String RESOLVING_STATE = "resolving_error";

	/**
	 * Calls after the first are ignored, even when they pass a different activity.
	 */
	public static void init(WeakReference<Activity> mainActivity) {
		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Initializing NoodleXGPGS...");
		}
		
		
		if (mInstance != null) {
			if (NoodleXBridge.debug) {
				Log.d("NoodleX", "GPGS~ GPGS already initialized.");
			}
		} else {
			mActivity = mainActivity;
			
			mInstance = new NoodleXGPGS();
			// Preferences must exist before authenticate, because it reads them through
			// shouldAutoSignIn.
			preferences = mActivity.get().getPreferences(Context.MODE_PRIVATE);
			prefEditor = preferences.edit();
			// Achievement popups are anchored to the view that has focus at this moment.
			mGoogleApiClient = new GoogleApiClient.Builder(mActivity.get())
				.addConnectionCallbacks(mInstance)
				.addOnConnectionFailedListener(mInstance)
				.addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.setViewForPopups(mActivity.get().getCurrentFocus())
				.build();
			authenticate();
			
			// Init achievements list, parse xml for achievement names & IDs
			achievements = new ArrayList<Achievement>();
			parseAchievements();

			if (NoodleXBridge.debug) {
				Log.d("NoodleX", "GPGS~ NoodleXGPGS initialization complete!");
			}
		}
	}
	
	/**
	 * Either starts a connect, whose outcome later reaches the callback through onConnected or the
	 * failure path, or calls the callback at once. It calls at once when there is no client, when
	 * the client is already connected, or when the player opted out.
	 */
	public static void authenticate() {
		if(NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Authenticating GPGS...");
		}
		
		if (mGoogleApiClient == null) {
			Log.e("NoodleX", "GPGS~ Client not initialized...");
			try {
				if (authenticateCompleteCallback != null) {
					authenticateCompleteCallback.call();
				}
			} catch (Exception e1) {
				Log.e("NoodleX", "GPGS~ Failed to call authenitcate callback");
			}
		} else if ((shouldAutoSignIn() && !mGoogleApiClient.isConnected())) {
			mGoogleApiClient.connect();
		} else {
			try {
				if (authenticateCompleteCallback != null) {
					authenticateCompleteCallback.call();
				}
			} catch (Exception e1) {
				Log.e("NoodleX", "GPGS~ Failed to call authenitcate callback");
			}
		}
	}
	
	/**
	 * While signed out, the ID is stored and sign-in starts; onConnected then calls this method
	 * again with the stored ID.
	 */
	public static void requestLeaderboard(String leaderboardID) {
		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Requesting Leaderboard: " + leaderboardID);
		}
		if (!mGoogleApiClient.isConnected()) {
			signInForLeaderboards = true;
			signInForleaderboardID = leaderboardID;
			handleSignInSignOut();
		} else {
	
			mActivity.get().startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, leaderboardID), REQUEST_LEADERBOARD);
		}
	}

	/**
	 * Passes forceSave so the six-second throttle is bypassed; if the client is disconnected,
	 * saveToCloud does nothing and the pending data stays stored.
	 */
	public static void forceCloudSave() {
		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ CLOUD~ Force saving...");
		}
		
		
		// Only set when saveToCloud deferred a write. The deferred data goes to the index the
		// deferred call used.
		if(mShouldForceSave) {
			if (NoodleXBridge.debug) {
				Log.d("NoodleX", "GPGS~ CLOUD~ Should force save.");
			}
			saveToCloud(mCloudSaveStoredIndex, mCloudSaveStored, true);
		} else {
			if (NoodleXBridge.debug) {
				Log.d("NoodleX", "GPGS~ CLOUD~ Should not force save.");
			}
		}
	}

	/**
	 * Does nothing while disconnected, and the load callback is then never called. The open call
	 * passes false, so a missing slot is not created and a null snapshot reaches setCloudLoadData,
	 * which yields an empty string.
	 */
	public static void loadFromCloud(Integer index) {
		if (mGoogleApiClient.isConnected()) {
			if (NoodleXBridge.debug) {
				Log.d("NoodleX", "GPGS~ CLOUD~ loadFromCloud start. index: " + index);
			}
			final String snapshotName = mSnapshotKey + index;
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					// await blocks, which is why this runs inside an AsyncTask and not on the UI
					// thread.
					Snapshots.OpenSnapshotResult result = Games.Snapshots.open(mGoogleApiClient, snapshotName, false, Snapshots.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED).await();
					// The contents are read before the snapshot is closed.
					setCloudLoadData(result.getSnapshot());
					// Closes the snapshot that was only read, so the slot can be opened again.
					if (result.getSnapshot() != null) {
						Games.Snapshots.discardAndClose(mGoogleApiClient, result.getSnapshot());
					}
					return true;
				}
		    }.execute();
		}
	}
	
	public static String getCloudSaveString() {
		return mCloudSaveString;
	}
	
	// GPGS callbacks
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Connection failed. Error: " + result.toString());
		}
		if (mResolvingConnectionFailure) {
		      // already resolving
		} else {
			if (shouldAutoSignIn()) {
				mResolvingConnectionFailure = true;
			}
			// if the error has a resolution, start a Google Play services
			// activity to resolve it.
			if (result.hasResolution()) {
				if (NoodleXBridge.debug) {
					Log.d("NoodleX", "GPGS~ Connection failed. Result has a solution: " + result.getErrorCode());
				}
				try {
					result.startResolutionForResult(mActivity.get(), RC_SIGN_IN);
				} catch (IntentSender.SendIntentException e) {
					if (NoodleXBridge.debug) {
						Log.d("NoodleX", "GPGS~ Autoresolver did not work...: " + e.toString());
					}
					// Try again
					mGoogleApiClient.connect();
					mResolvingConnectionFailure = false;
				}
			} else {
				Log.e("NoodleX", "GPGS~ Connection failed. Result does not have a solution...");
				// With no resolution the player stays signed out, but the callback still runs so
				// the caller stops waiting.
				try {
					if (authenticateCompleteCallback != null) {
						authenticateCompleteCallback.call();
					}
				} catch (Exception e1) {
					Log.e("NoodleX", "GPGS~ Failed to call authenitcate callback");
				}
				mResolvingConnectionFailure = false;
			}
		}
	}
	
	@Override
	public void onConnected(Bundle connectionHint) { 
		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ API connected...");
		}
		
		// The JNI notice shares this try block, so an exception thrown by the callback skips the
		// native authenticationComplete call.
		try {
			if (authenticateCompleteCallback != null) {
				authenticateCompleteCallback.call();
			}
			
			if(NoodleXBridge.jni) {
				if (NoodleXBridge.debug) {
					Log.d("NoodleX", "GPGS~ Calling JNI callback method");
				}
				NoodleXBridge.authenticationComplete(isAuthenticated());
			}
		} catch (Exception e) {
			Log.e("NoodleX", "GPGS~ Failed to call authenitcate callback");
		}
		
		if (signInForAchievements) {
			signInForAchievements = false;
			openAchievementsWindow();
		}
		
		if (signInForLeaderboards) {
			signInForLeaderboards = false;
			requestLeaderboard(signInForleaderboardID);
		}
		
		// The stored set is only ever added to, so each connection sends every ID recorded on this
		// device again.
		submitTrackedAchievements();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Connection suspended");
		}
		if(shouldAutoSignIn()) {
			mGoogleApiClient.connect();
		}
	}
	
	/**
	 * Assumes a connected client; the screen's result comes back through onActivityResult with
	 * REQUEST_ACHIEVEMENTS.
	 */
	public static void openAchievementsWindow() {
		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Opening achievements window.");
		}
		mActivity.get().startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), REQUEST_ACHIEVEMENTS);
	}

	/**
	 * Set true only by a throttled save; it is cleared only after a later commit writes that same
	 * stored data.
	 */
	private static boolean mShouldForceSave = false;
	/**
	 * Starting at zero means the first save is never throttled, because the current time minus
	 * zero is far above 6,000 ms.
	 */
	private static long mLastCloudSave = 0;
	private static long mCloudSaveLimit = 1000 * 6; // last_save + 6 seconds.
	/**
	 * Only one deferred save is kept: each throttled call overwrites both the data and the index.
	 */
	private static String mCloudSaveStored;
	private static Integer mCloudSaveStoredIndex;
	private static int resolveAttempts = 5;
	
	/**
	 * Example: last commit at 10,000 ms and a call at 13,000 ms gives 3,000 < 6,000, so the data
	 * is stored; a call at 17,000 ms gives 7,000, so it is written. The timer is set when a commit
	 * is issued, so calls made while a write is still opening are not held back by that write.
	 * Nothing happens while disconnected.
	 */
	public static void saveToCloud(final Integer index, final String data, final boolean forceSave) {
		if(mGoogleApiClient.isConnected()) {
			if (NoodleXBridge.debug) {
				Log.d("NoodleX", "GPGS~ CLOUD~ saveToCloud start, index: " + index + "  data: " + data);
			}
			if((System.currentTimeMillis() - mLastCloudSave) < mCloudSaveLimit && !forceSave) {
				if (NoodleXBridge.debug) {
					Log.d("NoodleX", "GPGS~ CLOUD~ Saving too soon, storing data.");
				}
				mCloudSaveStored = data;
				mCloudSaveStoredIndex = index;
				mShouldForceSave = true;
			} else {
				new AsyncTask<Void, Void, Boolean>() {
					// The deferred data pending when this save starts, compared by reference below:
					// data deferred while the save runs stays pending.
					private final String replacedSave = mCloudSaveStored;

					@Override
					protected Boolean doInBackground(Void... params) {
						if (NoodleXBridge.debug) {
							Log.d("NoodleX", "GPGS~ CLOUD~ Getting snapshot! Creating if needed.");
						}
						String snapshotName = mSnapshotKey + index;
						
						// Passing true creates the slot when it does not exist yet.
						Snapshots.OpenSnapshotResult result = Games.Snapshots.open(mGoogleApiClient, snapshotName, true, Snapshots.RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED).await();
			            Snapshot snapshot = result.getSnapshot();
			            
			            Boolean saved;
			            if (snapshot != null) {			            	
				            snapshot.getSnapshotContents().writeBytes(data.getBytes());
				            SnapshotMetadataChange change = new SnapshotMetadataChange.Builder().setDescription("NoodleX Save").build();
							Games.Snapshots.commitAndClose(mGoogleApiClient, snapshot, change);
							// The throttle timer and the deferred data are reset only after a
							// commit is issued. When the snapshot fails to open, or newer data was
							// deferred meanwhile, the deferred data stays pending.
							mLastCloudSave = System.currentTimeMillis();
							if (mCloudSaveStored == replacedSave) {
								mShouldForceSave = false;
								mCloudSaveStored = "";
							}
							saved = true;
			            } else {
			            	if (NoodleXBridge.debug) {
			            		Log.d("NoodleX", "GPGS~ CLOUD~ Could not resolve opening snapshot for saving...");
			            	}
			            	// With no snapshot, the reported result follows the open status; it is
			            	// only logged in onPostExecute.
			            	saved = result.getStatus().isSuccess();
			            }
			             
			            return saved;
					}
					
					@Override
					protected void onPostExecute(Boolean result) {
						if (NoodleXBridge.debug) {
							Log.d("NoodleX", "GPGS~ Async background save completed, status: " + result);
						}
					}
			    }.execute();
			}
		}
	}
	
	/**
	 * Replaces any earlier callback; only one is held at a time.
	 */
	public static void setCloudLoadCallback(Callable<Void> callback){
		cloudLoadGameCallback = callback;
	}
	
	public static void setAuthenticateCompleteCallback(Callable<Void> callback){
		authenticateCompleteCallback = callback;
	}

	/**
	 * The finally block calls the load callback even when reading fails, and then
	 * getCloudSaveString still returns its previous value.
	 */
	public static void setCloudLoadData(Snapshot data) {
		try {
	        if(data != null){
	            mCloudSaveData = data.getSnapshotContents().readFully();
	            //This assumes our save data is a string
	            mCloudSaveString = new String(mCloudSaveData, "UTF-8");
	        }
	        else {
	            mCloudSaveString = "";
	        }
	        if (NoodleXBridge.debug) {
				Log.d("NoodleX", "GPGS~ CLOUD~ Snapshot data: " + mCloudSaveString);
			}
	    } catch (Exception ex) {
	    	Log.e("NoodleX", "GPGS~ CLOUD~ Getting snapshot data exception: " + ex.toString());
	    } finally {
	    	try {
				if (cloudLoadGameCallback != null) {
					cloudLoadGameCallback.call();
				} else {
					if (NoodleXBridge.debug) {
						Log.w("NoodleX", "GPGS~ CLOUD~ Callable not set correctly!");
					}
				}
			} catch (Exception e1) {
				Log.e("NoodleX", "GPGS~ CLOUD~ Callback exception: " + e1.toString());
			}
	    }
	}

	
	/**
	 * Unlike unlocks, a score sent while disconnected is not kept for later; it is logged and
	 * dropped.
	 */
	public static void submitScore(String leaderboardId, int score) {
		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Submiting score: " + score + " to: " + leaderboardId);
		}
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			Games.Leaderboards.submitScore(mGoogleApiClient, leaderboardId, score);
		} else {
			Log.d("NoodleX", "GPGS~ Cannot submit score, client not initialized.");
		}
	}
	
	/**
	 * The host activity must call this (and onPause) so a throttled save is flushed before the app
	 * leaves the foreground.
	 */
	public static void onStop() {
		forceCloudSave();
	}
	
	/**
	 * The host activity must forward its results here. A sign-in result clears the resolving flag.
	 * A success turns auto sign-in back on and connects, and onConnected then calls the callback;
	 * a cancel or an error both turn auto sign-in off and call the callback directly.
	 */
	public static void onActivityResult(int request, int response, Intent data) {
		if(mInstance == null) {
			Log.e("NoodleX", "GPGS~ onActivityResult NULL INSTANCE.");
			return;
		}
		if(NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ onActivityResult called...");
		}
		if (request == RC_SIGN_IN) {
			mResolvingConnectionFailure = false;
			
			if (response == Activity.RESULT_OK) {
				if(NoodleXBridge.debug) {
					Log.d("NoodleX", "GPGS~ Conecting via onActivityResult");
				}
				saveAutoSignInPref(true);
				mGoogleApiClient.connect();
			} else {
				// Returns without calling the callback when the activity is gone.
				if (mActivity.get() == null) {
		        		return;
		        	}
				
			    if (response == Activity.RESULT_CANCELED) {
		            if (NoodleXBridge.debug) {
		            	Log.d("NoodleX", "GPGS~ The Player cancelled the sign in request.");
		            }
		            saveAutoSignInPref(false);
				} else {
			        Log.e("NoodleX", "GPGS~ Sign in error: " + response);
			        saveAutoSignInPref(false);
				}
				try {
	    			if (authenticateCompleteCallback != null) {
	    				authenticateCompleteCallback.call();
	    			}
	    		} catch (Exception e) {
	    			Log.e("NoodleX", "GPGS~ Failed to call authenitcate callback");
	    		}
			}
		}
		
		if (request == REQUEST_ACHIEVEMENTS || request == REQUEST_LEADERBOARD) {
			if(NoodleXBridge.debug) {
				Log.d("NoodleX", "GPGS~ Achievements/Leaderboards window was been requested.");
			}
			if (response == GamesActivityResultCodes.RESULT_SIGN_OUT) {
				// User signed out from the Games UI; don't auto sign-in next time.
				if(NoodleXBridge.debug) {
					Log.d("NoodleX", "GPGS~ The player logged out via Achievements/Leaderboards.");
				}
				saveAutoSignInPref(false);
				// The client is disconnected without Games.signOut, because the Games screen has
				// already signed the player out.
				mGoogleApiClient.disconnect();
				
				if(NoodleXBridge.jni) {
					if(NoodleXBridge.debug) {
						Log.d("NoodleX", "GPGS~ Calling JNI callback method");
					}
					NoodleXBridge.authenticationComplete(false);
				}
			}
		}
		
		// Runs after every result, including request codes this class does not use.
		NoodleXBridge.setImmersiveMode();
	}
	
	/**
	 * Because the key means opted out, true removes it and false adds it. Example: key present and
	 * true is passed, so it is removed and the next shouldAutoSignIn returns true. Repeated calls
	 * with the same value change nothing; apply writes in the background.
	 */
	public static void saveAutoSignInPref(boolean shouldAutoSignIn) {
		if(NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Saving Auto-Signin Pref: " + shouldAutoSignIn);
		}
		
		if(preferences.contains(signInPref) && shouldAutoSignIn) {
			prefEditor.remove(signInPref);
		} else if(!preferences.contains(signInPref) && !shouldAutoSignIn) {
			prefEditor.putInt(signInPref, 1);
		}
		prefEditor.apply();
	}
	
	/**
	 * Only the presence of the key is checked; the stored value 1 is never read.
	 */
	public static boolean shouldAutoSignIn() {
		if (NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Checking if should autoSignIn");
		}
		
		if(preferences.contains(signInPref)) {
			if (NoodleXBridge.debug) {
				Log.d("NoodleX", "GPGS~ Should NOT auto sign in.");
			}
			return false;
		} else {
			if (NoodleXBridge.debug) {
				Log.d("NoodleX", "GPGS~ SHOULD auto sign in");
			}
			return true;
		}
	}
	
	/**
	 * Reconnecting is skipped while a resolution screen is in flight, so that screen's forwarded
	 * result decides the next connect.
	 */
	public static void onResume() {
		if(NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ onResume called...");
		}
		if (!mResolvingConnectionFailure) {
			if (mGoogleApiClient != null) {
				if(NoodleXBridge.debug) {
					Log.d("NoodleX", "GPGS~ Handling reconnect...");
				}
				if((shouldAutoSignIn() && !mGoogleApiClient.isConnected())) {
					mGoogleApiClient.connect();
				}
			}
	      }
	}
	
	public static boolean isAuthenticated() {
		return mGoogleApiClient != null && mGoogleApiClient.isConnected();
	}
	
	/**
	 * Toggles on the current connection state. Signing in stores the auto sign-in preference
	 * first, so a failure during this connect sets the resolving flag. Signing out turns auto
	 * sign-in off, so onResume and onConnectionSuspended will not reconnect.
	 */
	public static void handleSignInSignOut() {
		if(NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Sign in/out button pressed...");
		}
		if(mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
			if(NoodleXBridge.debug) {
				Log.d("NoodleX", "GPGS~ Signing in!");
			}
			saveAutoSignInPref(true);
			mGoogleApiClient.connect();
		} else if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			if(NoodleXBridge.debug) {
				Log.d("NoodleX", "GPGS~ Signing out!");
			}
			saveAutoSignInPref(false);
			Games.signOut(mGoogleApiClient);
			mGoogleApiClient.disconnect();
		} else {
			Log.e("NoodleX", "GPGS~ Something went wrong with sign in / sign out...");
		}
		
	}
	
	/**
	 * The flag makes onConnected open the window once the sign-in started here succeeds.
	 */
	public static void handleViewAchievements() {
		if(NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Handling achievements call.");
		}
		if (!mGoogleApiClient.isConnected()) {
			signInForAchievements = true;
			handleSignInSignOut();
		} else {
			openAchievementsWindow();
		}
	}
	
	/**
	 * An unknown name is neither tracked nor sent.
	 */
	public static void handleUnlockAchievement(String achievementName) {
		if(NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Handling unlock achievements.");
		}
		// Find achievement ID
		String achievementID = getAchievementID(achievementName);
		
		if(achievementID == null) {
			Log.e("NoodleX", "GPGS~ Unable to find achievement ID for name " + achievementName);
		} else {
			// The ID is recorded locally, also while signed out, so submitTrackedAchievements can
			// send it on the next connection.
			trackUnlockedAchievement(achievementID);
			if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
				// The popup anchor is refreshed to the view focused now, since the one set at init
				// may no longer be on screen.
				Games.setViewForPopups(mGoogleApiClient, mActivity.get().getCurrentFocus());
				
				Games.Achievements.unlock(mGoogleApiClient, achievementID);
			}
		}
	}
	
	/**
	 * Increments are neither tracked nor queued, so steps reported while disconnected are lost.
	 */
	public static void handleIncrementAchievement(String achievementName, int numberOfSteps) {
		if(NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Handling increment achievement.");
		}
		
		if(mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			// Find achievement ID
			String achievementID = getAchievementID(achievementName);
			
			if(achievementID == null) {
				Log.e("NoodleX", "GPGS~ Unable to find achievement ID for name " + achievementName);
			} else { // Steppable
				Games.setViewForPopups(mGoogleApiClient, mActivity.get().getCurrentFocus());
				Games.Achievements.increment(mGoogleApiClient, achievementID, numberOfSteps);
			}
			
		}
		
	}
	
	/**
	 * The expected format is a resources root holding string elements, each named for an
	 * achievement with the ID as its text. A missing resource or a malformed file throws, and the
	 * exception is caught, which leaves the list with whatever was parsed before it.
	 */
	public static void parseAchievements() {
		if(NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Making xml parser.");
		}
		InputStream is = null;
		try
		{
			// Get raw xml file
			Resources res = mActivity.get().getResources();
			is = res.openRawResource(res.getIdentifier(xmlFileName, "raw", mActivity.get().getPackageName()));
			XmlPullParser parser   = Xml.newPullParser();

	        parser.setInput(is, null);

	        // Go to tags within <resources>
	        parser.nextTag(); // push start tag: <resources>
	        parser.require(XmlPullParser.START_TAG, null, "resources");
	        
	        // Read achievements list
	        while(parser.next() != XmlPullParser.END_TAG)
	        {
	        	if(parser.getEventType() == XmlPullParser.START_TAG)
	        	{
	        		//Get tag
	        		String name = parser.getName();
	        		
	        		if(name.equals("string"))
	        		{
	        			// Parse our achievement
	        			Achievement a = readAchievement(parser);
	        			// Add achievement to list
	        			if(a != null)
	        			{
	        				achievements.add(a);
	        			}
	        		}
	        		else
	        		{
	        			// Not at achievement, escape tag.
	        			parser.next();
	        		}
	        	}
	        }
		}
		catch(Exception e)
		{
			Log.e("NoodleX", "GPGS~ Something went wrong parsing: " + e.toString());
		}
		finally
		{
			try { if(is != null) is.close(); } catch(IOException e) {}
		}
	}
	
	/**
	 * One name-to-ID pair; its fields are package-private and read directly by getAchievementID.
	 */
	public static class Achievement
	{
		public Achievement(String name, String id)
		{
			this.name = name;
			this.id = id;
		}
		
		String id;
		String name;
	}
	
	/**
	 * Returns null for the app_id and package_name entries and on any parse error. A string
	 * element with no text yields an ID of "", and a missing name attribute gives null, whose
	 * equals call throws and is caught here.
	 */
	public static Achievement readAchievement(XmlPullParser parser)
	{
		if(NoodleXBridge.debug) {
			Log.d("NoodleX", "GPGS~ Reading an achievement.");
		}
		
		String id = "";
		String name = "";
		Achievement retVal = null;
		
		try
		{
	        // Check for correct tag type
	        parser.require(XmlPullParser.START_TAG, null, "string");
	        
	        // Retrieve achievement tag data - <string name="achievement_...">
	        String tag = parser.getName();
	        if (tag.equals("string"))
	        {
	            name = parser.getAttributeValue(null, "name");
	            if (parser.next() == XmlPullParser.TEXT) {
	            	id = parser.getText();
	                // Moves the parser onto the closing string tag, so the caller's loop resumes
	                // after this element.
	                parser.nextTag();
	            }	            
	        }
	        
	        if(name.equals("app_id") || name.equals("package_name"))
	        {
	        	if(NoodleXBridge.debug) {
					Log.d("NoodleX", "GPGS~ Achievement was app information...");
				}
	        }
	        else
	        {
	        	if(NoodleXBridge.debug) {
	    			Log.d("NoodleX", "GPGS~ New Achievement: " + name + ", " + id);
	        	}
	        	retVal = new Achievement(name, id);
	        }
		}
		catch(Exception e)
		{
			Log.e("NoodleX", "GPGS~ Something went wrong reading achievement: " + e.toString());
		}
		
        return retVal;
	}
	
	/**
	 * Needs a connected client; in the shown code it runs only from onConnected.
	 */
	public static void submitTrackedAchievements() {
		if(preferences.contains(achievementsRecord)) {
			Set<String> tempStringSet = preferences.getStringSet(achievementsRecord, new HashSet<String>());
			for (String achievementID : tempStringSet) {
				// Unlock the achievement
				Games.Achievements.unlock(mGoogleApiClient, achievementID);
			}
		}
	}
	
	/**
	 * Runs even while signed out, so unlocks made offline are sent on the next connection.
	 */
	public static void trackUnlockedAchievement(String achievementID) {
		Set<String> tempStringSet;
		if(preferences.contains(achievementsRecord)) {
			// A copy: the editor writes a set only when it differs from the stored one.
			tempStringSet = new HashSet<String>(preferences.getStringSet(achievementsRecord, new HashSet<String>()));
		} else {
			tempStringSet = new HashSet<String>();
		}
		
		// Add achievement to this string set if it does not exist
		if(!tempStringSet.contains(achievementID)) {
			tempStringSet.add(achievementID);
		}
		
		// Overwrite string if it exists
		prefEditor.remove(achievementsRecord);
		prefEditor.putStringSet(achievementsRecord, tempStringSet);
		prefEditor.apply();
	}
	
	public static void onPause() {
		forceCloudSave();
	}

	// Looks up the achievement ID for an achievement name parsed from the xml resource.
	public static String getAchievementID(String name) {
		// Returns null both before init has filled the list and when no entry matches.
		if(achievements != null) {
			if(NoodleXBridge.debug) {
				Log.d("NoodleX", "GPGS~ Getting ID for: " + name);
			}
			// A linear, case-sensitive scan; when two entries share a name, the first parsed wins.
			for(int i = 0; i < achievements.size(); ++i) {
				Achievement a = achievements.get(i);
				if(a.name.equals(name)) {
					if(NoodleXBridge.debug) {
						Log.d("NoodleX", "GPGS~ Found achievment!");
					}
					return a.id;
				}
			}
			
			Log.e("NoodleX", "GPGS~ Could not find achievement " + name + ". Number of achievements: " + achievements.size());
		}
		return null;
	}

}
