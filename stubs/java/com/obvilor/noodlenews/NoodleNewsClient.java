// Stand-in for the NoodleNews cross-promotion SDK (an ad service, served by no registry here): a
// session delivers one creative, and showing it or the more-games screen tells the delegate that
// it showed and was dismissed at once, on the activity's UI thread.
package com.obvilor.noodlenews;

import android.app.Activity;

import com.obvilor.noodlenews.promotion.Creative;

import java.util.UUID;

public class NoodleNewsClient {
    private static Activity activity;
    private static INoodleNewsClientDelegate delegate;
    private static Creative pendingCreative;
    private static String supportIdentifier;

    public static synchronized void startSession(Activity sessionActivity, String store) {
        activity = sessionActivity;
        pendingCreative = new Creative();
        supportIdentifier = UUID.randomUUID().toString();
    }

    public static void setDelegate(INoodleNewsClientDelegate newsDelegate) {
        delegate = newsDelegate;
    }

    public static synchronized boolean hasPendingCreative() {
        return pendingCreative != null;
    }

    public static synchronized void showCreative() {
        final Creative creative = pendingCreative;
        if (creative == null)
            return;
        pendingCreative = null;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.willShowCreative(creative, true);
                delegate.didDismissCreative(creative, false);
            }
        });
    }

    public static void showMoreGames() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                delegate.willShowMoreGames();
                delegate.didDismissMoreGames();
            }
        });
    }

    public static String getSupportIdentifier() {
        return supportIdentifier;
    }
}
