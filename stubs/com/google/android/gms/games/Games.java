// Stand-in for Play Games services' Games entry point: its Saved Games and video APIs.
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.games.video.Videos;

public final class Games {
    public static final Snapshots Snapshots = new Snapshots();
    public static final Videos Videos = new Videos();

    private Games() {
    }
}
