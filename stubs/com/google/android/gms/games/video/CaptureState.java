// Stand-in for Play Games services' CaptureState: whether the overlay shows and whether it records.
package com.google.android.gms.games.video;

public class CaptureState {
    private final boolean capturing;
    private final boolean overlayVisible;

    CaptureState(boolean capturing, boolean overlayVisible) {
        this.capturing = capturing;
        this.overlayVisible = overlayVisible;
    }

    public boolean isCapturing() {
        return capturing;
    }

    public boolean isOverlayVisible() {
        return overlayVisible;
    }
}
