// Stand-in for Play Games services' status codes of Saved Games.
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE = 4002;
    public static final int STATUS_SNAPSHOT_CONFLICT = 4004;

    private GamesStatusCodes() {
    }
}
