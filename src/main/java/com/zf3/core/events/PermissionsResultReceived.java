package com.zf3.core.events;

/** Posted on the ServiceLocator's event bus when the game activity gets a permissions result. */
public class PermissionsResultReceived {
    public final int requestCode;
    public final String[] permissions;
    public final int[] grantResults;

    public PermissionsResultReceived(int requestCode, String[] permissions, int[] grantResults) {
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }
}
