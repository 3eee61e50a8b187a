// Stand-in for Play Games services' video recording (Games.Videos): capture is offered while the
// client is connected; the capture overlay is the Play Games app's screen, opened by its intent, so
// here nothing records and the overlay state stays idle.
package com.google.android.gms.games.video;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class Videos {
    public interface CaptureOverlayStateListener {
        void onCaptureOverlayStateChanged(int overlayState);
    }

    public static class CaptureStateResult implements Result {
        @Override
        public Status getStatus() {
            return new Status(CommonStatusCodes.SUCCESS);
        }

        public CaptureState getCaptureState() {
            return new CaptureState(false, false);
        }
    }

    public boolean isCaptureSupported(GoogleApiClient client) {
        return connected(client);
    }

    public void registerCaptureOverlayStateChangedListener(GoogleApiClient client, CaptureOverlayStateListener listener) {
        connected(client);
    }

    public void unregisterCaptureOverlayStateChangedListener(GoogleApiClient client) {
        connected(client);
    }

    public PendingResult<CaptureStateResult> getCaptureState(GoogleApiClient client) {
        connected(client);
        return new PendingResult<>(new CaptureStateResult());
    }

    public Intent getCaptureOverlayIntent(GoogleApiClient client) {
        connected(client);
        return new Intent("com.google.android.gms.games.video.CAPTURE_OVERLAY").setPackage("com.google.android.gms");
    }

    private static boolean connected(GoogleApiClient client) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return true;
    }
}
