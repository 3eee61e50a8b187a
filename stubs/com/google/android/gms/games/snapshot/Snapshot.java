// Stand-in for Play Games services' Snapshot: one saved game as opened, with the revision of the
// saved data it was opened on.
package com.google.android.gms.games.snapshot;

public class Snapshot {
    final int revision;
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    Snapshot(String name, int revision, long lastModified, byte[] bytes) {
        this.revision = revision;
        metadata = new SnapshotMetadata(name, lastModified);
        contents = new SnapshotContents(bytes);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
