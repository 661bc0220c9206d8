/*
 * Connects a news and promotion client library to the app. init loads a native library, counts
 * launches in the activity's private preferences, starts a session and registers one instance as
 * the client's delegate. showNoodleNewsCreative shows a pending creative after a 3-second delay,
 * or retries every 3 seconds up to maxAttempts times, gated by canShowCreative. The delegate
 * callbacks record whether audio should be muted, reapply immersive mode and pass the audio state
 * either to the JNI bridge or to the callable set by setCreativesCallable.
 */
package com.obvilor.NoodleX;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obvilor.noodlenews.INoodleNewsClientDelegate;
import com.obvilor.noodlenews.NoodleNewsClient;
import com.obvilor.noodlenews.promotion.Creative;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class NoodleXNews implements INoodleNewsClientDelegate
{
    private static WeakReference<Activity> mActivity;
    private static Callable<Void> creativeAudioCallable;
    /**
     * Non-null once init has run; a second init returns early without reloading anything.
     */
    private static NoodleXNews mInstance;

    private static SharedPreferences preferences;
    private static SharedPreferences.Editor prefEditor;
    /**
     * Preferences key under which the launch count is stored.
     */
    static private String launchCount = "NumberOfLaunches";

    private static boolean musicEnabled;
    private static boolean effectsEnabled;
    private static boolean muteAudio;
    /**
     * At 0 the launch gate never blocks, because the stored count starts at 0 and init only
     * increments it.
     */
    private static int minLaunches = 0;
    private static int showAttempts = 0;
    /**
     * With 2, one call to showNoodleNewsCreative checks for a creative at most three times: at
     * once, after 3 seconds and after 6 seconds.
     */
    private static int maxAttempts = 2;

    /**
     * Returns false before init. Otherwise it is true only when the client has a pending creative
     * and the stored launch count is at least minLaunches.
     */
    public static boolean canShowCreative()
    {
        boolean readyToShowCreative = false;

        if(preferences == null)
        {
            Log.d("NoodleX", "NEWS~ Cannot show exposure, preferences not initialized..");

            return false;
        }
        else if(NoodleNewsClient.hasPendingCreative())
        {
            readyToShowCreative = true;
        }

        // Check current launch count versus minimum launch count.
        int numLaunches = preferences.getInt(launchCount, 0);
        if(numLaunches < minLaunches)
            readyToShowCreative = false;

        return readyToShowCreative;
    }

    public static void incrementLaunchCounter()
    {
        if(preferences == null)
        {
            Log.d("NoodleX", "NEWS~ Cannot show increment launch counter, preferences not initialized..");

            return;
        }

        if(NoodleXBridge.debug)
            Log.d("NoodleX", "NEWS~ Incrementing launch counter");

        // A read-modify-write of the count. apply updates the in-memory preferences at once, so
        // the debug log below already shows the new value.
        int numLaunches = preferences.getInt(launchCount, 0);
        prefEditor.putInt(launchCount, numLaunches + 1);
        prefEditor.apply();

        if(NoodleXBridge.debug)
            Log.d("NoodleX", "NEWS~ Number of launches: " + preferences.getInt(launchCount, 0));
    }

    public static void init(WeakReference<Activity> activity)
    {
        Log.d("NoodleX", "NEWS~ Initializing NoodleXNews...");

        if(mInstance != null)
        {
            Log.d("NoodleX", "NEWS~ NoodleXNews already initialized.");
            return;
        }
        mInstance = new NoodleXNews();

        mActivity = activity;

        System.loadLibrary("nativeNoodleNews");

        // Prepare the activity's private preferences.
        preferences = mActivity.get().getPreferences(Context.MODE_PRIVATE);
        prefEditor = preferences.edit();

        // Each time we launch, increment the launch counter:
        incrementLaunchCounter();
        // showAttempts is reset only here, once per init, so retries used up by earlier calls
        // reduce the retries left for later ones.
        showAttempts = 0;

        // Start up the noodle news session.
        startNoodleNewsSession(mActivity.get());

        // Prepare for potential incoming news info. Send events to mInstance.
        NoodleNewsClient.setDelegate(mInstance);

        Log.d("NoodleX", "NEWS~ NoodleXNews initialization complete!");
    }

    public static boolean noodlenewsMuteAudio()
    {
        return muteAudio;
    }

    public static void setCreativesCallable(Callable<Void> callable)
    {
        creativeAudioCallable = callable;
    }

    public static void showMoreGames()
    {
        NoodleNewsClient.showMoreGames();
    }

    /**
     * Stores the audio flags for the delegate callbacks to use later. On success the creative
     * appears 3 seconds later; otherwise a retry runs 3 seconds later while showAttempts is below
     * maxAttempts.
     */
    public static void showNoodleNewsCreative(boolean music, boolean effects)
    {
        // Creative might not be loaded yet. If so, retry every 3 seconds, up to maxAttempts times:
        musicEnabled = music;
        effectsEnabled = effects;
        if(canShowCreative())
        {
            Log.d("NoodleX", "NEWS~ Showing Creative.");
            // Wait 3 seconds to show the creative.
            final Timer showTimer = new Timer();
            showTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // Each Timer runs one task; cancelling it from inside that task lets the
                    // timer's thread end.
                    showTimer.cancel();
                    NoodleNewsClient.showCreative();
                }
            }, 3000);
        }
        else
        {
            Log.d("NoodleX", "NEWS~ Creative unavailable, waiting 3 seconds to try again...");
            if(showAttempts < maxAttempts)
            {
                final Timer showTimer = new Timer();
                showTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        showTimer.cancel();
                        showAttempts++;
                        // The retry reads the stored flags, so a newer call made in the meantime
                        // replaces the values used.
                        showNoodleNewsCreative(musicEnabled, effectsEnabled);
                    }
                }, 3000);
            }
        }
    }

    public static void startNoodleNewsSession(Activity activity)
    {
        NoodleNewsClient.startSession(activity, "google");
    }

    @Override
    public void didDismissCreative(final Creative creative, boolean CTAClicked)
    {
        if(NoodleXBridge.debug)
            Log.d("NoodleX", "NEWS~ dismissing creative.");

        // Ensure that the app keeps the immersive mode flag:
        NoodleXBridge.setImmersiveMode();
        muteAudio = false;

        try
        {
            // See if we're running with the jni bridge.
            if(NoodleXBridge.jni)
                NoodleXBridge.handleCreative(musicEnabled, effectsEnabled);
            else if (creativeAudioCallable != null)
                creativeAudioCallable.call();
        }catch(Exception e)
        {
            Log.d("NoodleX", "NEWS~ Exception in dismiss creative callable: " + e.toString());
        }
    }

    // This method is invoked after the More Games screen has been dismissed;
    // use to update the immersive mode, etc.
    @Override
    public void didDismissMoreGames()
    {
        if(NoodleXBridge.debug)
            Log.d("NoodleX", "NEWS~ Dismissing More Games, and setting immersive mode");

        // Ensure that the app keeps the immersive mode flag:
        NoodleXBridge.setImmersiveMode();
    }

    @Override
    public void willShowCreative(final Creative creative, boolean shouldMute)
    {
        if(NoodleXBridge.debug)
            Log.d("NoodleX", "NEWS~ showing creative, shouldMute: " + shouldMute);
        muteAudio = shouldMute;

        try
        {
            // See if we're running with the jni bridge.
            if(NoodleXBridge.jni)
            {
                if(NoodleXBridge.debug)
                    Log.d("NoodleX", "NEWS~ will show creative JNI callback...");

                if(shouldMute && (musicEnabled || effectsEnabled))
                   NoodleXBridge.handleCreative(false, false);
            }
            else if (creativeAudioCallable != null)
                creativeAudioCallable.call();
        }catch(Exception e)
        {
            Log.d("NoodleX", "NEWS~ Exception in dismiss creative callable: " + e.toString());
        }
    }

    @Override
    public void willShowMoreGames()
    {
            // The support identifier is logged on every call, unlike the debug-gated message
            // below.
            Log.d("NoodleX", "NEWS~ noodlenews ID: " + NoodleNewsClient.getSupportIdentifier());

            if(NoodleXBridge.debug)
                Log.d("NoodleX", "NEWS~ WillShowMoreGames delegate called.");
    }
}
