// Stand-in for Google Play Games services (a sign-in service and a game's server, not served by
// any registry here). It keeps what reaches it in memory: the achievements, scores and snapshots
// sent, so that a test can read them.
package com.google.android.gms.games;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Games {
    public static final String API = "Games.API";
    public static final String SCOPE_GAMES = "games";

    public static void signOut(GoogleApiClient client) {
        client.disconnect();
    }

    /**
     * Does nothing here; the real call sets the view Games shows its popups over.
     */
    public static void setViewForPopups(GoogleApiClient client, View view) {
    }

    public static class Achievements {
        public static final String SHOW_ACHIEVEMENTS = "games.SHOW_ACHIEVEMENTS";
        /** What reached the service: "unlock ID" and "increment ID STEPS". */
        public static final List<String> sent = new ArrayList<String>();

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent(SHOW_ACHIEVEMENTS);
        }

        public static void unlock(GoogleApiClient client, String id) {
            sent.add("unlock " + id);
        }

        public static void increment(GoogleApiClient client, String id, int steps) {
            sent.add("increment " + id + " " + steps);
        }
    }

    public static class Leaderboards {
        public static final String SHOW_LEADERBOARD = "games.SHOW_LEADERBOARD";
        public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";
        /** What reached the service: "BOARD SCORE". */
        public static final List<String> sent = new ArrayList<String>();

        public static Intent getLeaderboardIntent(GoogleApiClient client, String id) {
            return new Intent(SHOW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, id);
        }

        public static void submitScore(GoogleApiClient client, String id, long score) {
            sent.add(id + " " + score);
        }
    }

    public static class Snapshots {
        /** Committed snapshot contents, by name. */
        private static final Map<String, byte[]> saved = new HashMap<String, byte[]>();
        /** Names of the open snapshots: a snapshot can't be opened again until it is closed. */
        private static final Set<String> open = new HashSet<String>();

        /**
         * The conflict policy is ignored here; the real service uses it to resolve conflicting
         * saved versions.
         */
        public static PendingResult<com.google.android.gms.games.snapshot.Snapshots.OpenSnapshotResult> open(
                GoogleApiClient client, String name, boolean create, int conflictPolicy) {
            Snapshot snapshot = null;
            synchronized (saved) {
                if (!open.contains(name) && (saved.containsKey(name) || create)) {
                    snapshot = new Snapshot(name, saved.get(name));
                    open.add(name);
                }
            }
            return new PendingResult<com.google.android.gms.games.snapshot.Snapshots.OpenSnapshotResult>(
                    new com.google.android.gms.games.snapshot.Snapshots.OpenSnapshotResult(snapshot, new Status(snapshot != null)));
        }

        /**
         * The metadata change is ignored here; the real call also applies it to the snapshot's
         * metadata.
         */
        public static void commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
            synchronized (saved) {
                saved.put(snapshot.getName(), snapshot.getSnapshotContents().readFully());
                open.remove(snapshot.getName());
            }
        }

        public static void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
            synchronized (saved) {
                open.remove(snapshot.getName());
            }
        }
    }
}
