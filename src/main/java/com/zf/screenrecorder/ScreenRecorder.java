/*
 * Forwards the Play Games video capture overlay state to native game code. The constructor takes
 * the activity, thread manager and API client from the service locator and registers connection
 * callbacks; if the client is already connected it runs onApiClientConnected at once, otherwise
 * onConnected does so later. onApiClientConnected, on an AsyncTask thread, registers the overlay
 * listener and queries the current capture state, and both results reach native code through
 * postStateChanged on the game thread. showWidget opens the overlay activity and cleanup
 * unregisters the listener.
 */
package com.zf.screenrecorder;

import services.ServiceLocator;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.video.CaptureState;
import com.google.android.gms.games.video.Videos;
import com.safedk.android.utils.Logger;
import com.zf3.threads.IThreadManager;

public class ScreenRecorder {
    /**
     * State codes sent to native code: 0 idle, 1 overlay shown, 2 capturing.
     */
    private static final int STATE_IDLE = 0;

    /**
     * Request code sent along with the overlay intent in showWidget.
     */
    private static final int REQUEST_CODE_CAPTURE_OVERLAY = 10001;

    private final Activity activity;
    private final GoogleApiClient apiClient;
    private final IThreadManager gameThreadRunner;

    public ScreenRecorder() {
        activity = ServiceLocator.getInstance().getActivity();
        gameThreadRunner = ServiceLocator.getInstance().getService(IThreadManager.class);
        apiClient = ServiceLocator.getInstance().getService(GoogleApiClient.class);
        
        apiClient.registerConnectionCallbacks(connectionCallbacks);
        if (apiClient.isConnected()) {
            onApiClientConnected();
        }
    }

    /**
     * Native stateChanged is called only on the game thread, so every state update is hopped there
     * first.
     */
    private void postStateChanged(final int state) {
        gameThreadRunner.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                stateChanged(state);
            }
        });
    }

    private native void stateChanged(int state);

    /**
     * Runs off the calling thread; any exception is printed and swallowed.
     */
    public void cleanup() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isConnected = apiClient.isConnected();
                    boolean isWidgetBasedControlAvailable = isWidgetBasedControlAvailable();
                    if (isConnected && isWidgetBasedControlAvailable) {
                        Games.Videos.unregisterCaptureOverlayStateChangedListener(apiClient);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        });
    }

    public boolean isWidgetBasedControlAvailable() {
        try {
            // While disconnected this reports true, but every caller also checks isConnected, so
            // no capture API call is made on that answer alone; an exception yields false.
            if (!apiClient.isConnected()) return true; // assume that it is available.
            return Games.Videos.isCaptureSupported(apiClient);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        return false;
    }

    /**
     * Runs from the constructor when already connected and from onConnected, so it can run more
     * than once per instance.
     */
    public void onApiClientConnected() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isConnected = apiClient.isConnected();
                    boolean isWidgetBasedControlAvailable = isWidgetBasedControlAvailable();
                    if (isConnected && isWidgetBasedControlAvailable) {
                        Games.Videos.registerCaptureOverlayStateChangedListener(apiClient, captureOverlayListener);
                        Games.Videos.getCaptureState(apiClient).setResultCallback(captureStateCallback);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        });
    }

    public void showWidget() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isConnected = apiClient.isConnected();
                    boolean isWidgetBasedControlAvailable = isWidgetBasedControlAvailable();
                    if (isConnected && isWidgetBasedControlAvailable) {
                        Intent intent = Games.Videos.getCaptureOverlayIntent(apiClient);
                        // Debug log written before the overlay activity is launched.
                        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivityForResult(Landroid/content/Intent;I)V");
                        // A null intent means nothing is launched.
                        if (intent != null) {
                            activity.startActivityForResult(intent, REQUEST_CODE_CAPTURE_OVERLAY);
                        }
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        });
    }

    private final GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle connectionHint) {
            onApiClientConnected();
        }

        // Suspension leaves the registered listener and the last reported state untouched.
        @Override
        public void onConnectionSuspended(int cause) {
        }
    };

    /**
     * Overlay state ints from the games API are passed to native code unchanged.
     */
    private final Videos.CaptureOverlayStateListener captureOverlayListener = new Videos.CaptureOverlayStateListener() {
        @Override
        public void onCaptureOverlayStateChanged(int state) {
            postStateChanged(state);
        }
    };

    private final ResultCallback<Videos.CaptureStateResult> captureStateCallback = new ResultCallback<Videos.CaptureStateResult>() {
        @Override
        public void onResult(Videos.CaptureStateResult result) {
            // A null capture state reports idle; capturing outranks overlay visible, so capturing
            // with the overlay shown reports 2.
            int state = STATE_IDLE;
            CaptureState captureState = result.getCaptureState();
            if (captureState != null) {
                if (captureState.isCapturing()) {
                    // capturing
                    state = 2;
                } else if (captureState.isOverlayVisible()) {
                    // overlay shown
                    state = 1;
                } else {
                    state = STATE_IDLE;
                }
            }

            postStateChanged(state);
        }
    };
}
