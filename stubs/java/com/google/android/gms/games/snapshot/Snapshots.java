// Stand-in for Google Play Games services' Snapshots types; the calls are in Games.Snapshots.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.Status;

public class Snapshots {
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;

    /**
     * No conflict getters here, unlike the real result, which exposes a conflicting snapshot.
     */
    public static class OpenSnapshotResult {
        private final Snapshot snapshot;
        private final Status status;

        public OpenSnapshotResult(Snapshot snapshot, Status status) {
            this.snapshot = snapshot;
            this.status = status;
        }

        /** Null when no snapshot of that name exists and none was to be created. */
        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Status getStatus() {
            return status;
        }
    }
}
