// Stand-in for Play Games services' Saved Games (Games.Snapshots). The signed-in player's
// snapshots are kept in the app's private preferences, so a save written is read back. A commit
// over a snapshot that another commit changed after it was opened is kept as a conflict, which
// open reports until resolveConflict names the snapshot to keep.
package com.google.android.gms.games.snapshot;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.List;

public class Snapshots {
    private static final String CONFLICT = "#conflict";

    public static class OpenSnapshotResult implements Result {
        private final Status status;
        private final Snapshot snapshot;
        private final Snapshot conflictingSnapshot;

        OpenSnapshotResult(int statusCode, Snapshot snapshot, Snapshot conflictingSnapshot) {
            status = new Status(statusCode);
            this.snapshot = snapshot;
            this.conflictingSnapshot = conflictingSnapshot;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflictingSnapshot;
        }

        /**
         * This stub uses the snapshot's unique name as the conflict id, so resolveConflict takes
         * that name as its key, whereas Play Games services hands out a separate conflict id.
         */
        public String getConflictId() {
            return conflictingSnapshot != null ? snapshot.getMetadata().getUniqueName() : null;
        }
    }

    public static class LoadSnapshotsResult implements Result {
        private final AbstractDataBuffer<SnapshotMetadata> snapshots;

        LoadSnapshotsResult(List<SnapshotMetadata> snapshots) {
            this.snapshots = new AbstractDataBuffer<SnapshotMetadata>(snapshots) {};
        }

        @Override
        public Status getStatus() {
            return new Status(CommonStatusCodes.SUCCESS);
        }

        public AbstractDataBuffer<SnapshotMetadata> getSnapshots() {
            return snapshots;
        }
    }

    public static class CommitSnapshotResult implements Result {
        @Override
        public Status getStatus() {
            return new Status(CommonStatusCodes.SUCCESS);
        }
    }

    /**
     * The forceReload argument is ignored in this stub, since every load reads the stored
     * snapshots afresh; in Play Games services it chooses whether to fetch again from the server.
     */
    public PendingResult<LoadSnapshotsResult> load(GoogleApiClient client, boolean forceReload) {
        SharedPreferences cloud = cloud(client);
        List<SnapshotMetadata> list = new ArrayList<>();
        for (String key : cloud.getAll().keySet())
            if (!key.endsWith(CONFLICT))
                list.add(read(cloud, key, key).getMetadata());
        return new PendingResult<>(new LoadSnapshotsResult(list));
    }

    /**
     * The createIfNotFound argument is ignored in this stub, which always gives an empty snapshot
     * at revision 0 when none is stored; in Play Games services, false leaves a missing snapshot
     * uncreated.
     */
    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound) {
        SharedPreferences cloud = cloud(client);
        Snapshot snapshot = read(cloud, fileName, fileName);
        if (snapshot == null)
            snapshot = new Snapshot(fileName, 0, 0, new byte[0]);
        Snapshot conflict = read(cloud, fileName, fileName + CONFLICT);
        int status = conflict == null ? CommonStatusCodes.SUCCESS : GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT;
        return new PendingResult<>(new OpenSnapshotResult(status, snapshot, conflict));
    }

    /**
     * The metadata change is ignored in this stub and the commit always reports success.
     */
    public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        SharedPreferences cloud = cloud(client);
        String name = snapshot.getMetadata().getUniqueName();
        Snapshot saved = read(cloud, name, name);
        int revision = saved != null ? saved.revision : 0;
        write(cloud.edit(), revision == snapshot.revision ? name : name + CONFLICT, revision + 1, snapshot).apply();
        return new PendingResult<>(new CommitSnapshotResult());
    }

    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        SharedPreferences cloud = cloud(client);
        Snapshot saved = read(cloud, conflictId, conflictId);
        int revision = saved != null ? saved.revision : 0;
        write(cloud.edit().remove(conflictId + CONFLICT), conflictId, revision + 1, snapshot).apply();
        return open(client, conflictId, true);
    }

    private static SharedPreferences cloud(GoogleApiClient client) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return client.getContext().getSharedPreferences("gms.games.snapshots", Context.MODE_PRIVATE);
    }

    /** A stored snapshot is "revision:time:contents in Base64". */
    private static Snapshot read(SharedPreferences cloud, String name, String key) {
        String value = cloud.getString(key, null);
        if (value == null)
            return null;
        String[] parts = value.split(":", 3);
        return new Snapshot(name, Integer.parseInt(parts[0]), Long.parseLong(parts[1]), Base64.decode(parts[2], Base64.NO_WRAP));
    }

    private static SharedPreferences.Editor write(SharedPreferences.Editor editor, String key, int revision, Snapshot snapshot) {
        String contents = Base64.encodeToString(snapshot.getSnapshotContents().bytes, Base64.NO_WRAP);
        return editor.putString(key, revision + ":" + System.currentTimeMillis() + ":" + contents);
    }
}
