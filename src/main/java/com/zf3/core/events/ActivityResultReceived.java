package com.zf3.core.events;

import android.content.Intent;

/** Posted on the ServiceLocator's event bus when the game activity gets an activity result. */
public class ActivityResultReceived {
    public final int requestCode;
    public final int resultCode;
    public final Intent data;

    public ActivityResultReceived(int requestCode, int resultCode, Intent data) {
        this.requestCode = requestCode;
        this.resultCode = resultCode;
        this.data = data;
    }
}
