/*
 * Holds an activity and its GL view. register() first checks that Google Play Services is usable,
 * offering the platform's fix-up dialog when the problem is recoverable, and only then registers
 * in an AsyncTask. The background step stores the ID in regid, and the hand-off reads it from
 * there, including a runnable queued on the GL view. A registration IOException skips the
 * hand-off, and onPostExecute only logs the result message.
 */
package com.zf.pushes;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zf3.core.ZLog;
import com.zf3.helpshift.android.HelpshiftTokenReceiver;
import services.ServiceLocator;
import com.zf3.notifications.events.GcmRegistrationIdReceived;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registers with GCM off the main thread. The registration ID goes to native code on the GL thread,
 * to the event bus and, as its push token, to support (Helpshift).
 */
public class ZPushesGCM {
    /**
     * Written on the AsyncTask worker thread and read later by the runnable queued on the GL view;
     * it stays null until a registration succeeds.
     */
    String regid;
    AtomicInteger msgId = new AtomicInteger();
    static final String TAG = "ZPushesGCM";


    protected Activity activity;
    protected GLSurfaceView view;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public ZPushesGCM(Activity activityArg, GLSurfaceView viewArg) {

        this.activity = activityArg;
        this.view = viewArg;
    }

    public void register() {

        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        if (checkPlayServices()) {
            ZLog.i(TAG, "register");
            registerInBackground();
        } else {
            ZLog.i(TAG, "checkPlayServices() failed");
        }
    }

    private boolean checkPlayServices() {
        // Any result other than SUCCESS returns false and skips registration; the dialog appears
        // only for errors Play Services marks as user-recoverable.
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {

                // The dialog is built and shown on the UI thread; exceptions from showing it are
                // printed and otherwise ignored.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                                    PLAY_SERVICES_RESOLUTION_REQUEST).show();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

            }
            return false;
        }
        return true;
    }

    private void registerInBackground() {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
                    // A blocking network call, which is why it runs in doInBackground; if it
                    // throws, regid keeps its previous value and the hand-off below is skipped.
                    regid = gcm.register("YOUR_GCM_SENDER_ID");
                    msg = "Device registered, registration ID=" + regid;

                    sendRegistrationIdToBackend();

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                ZLog.i(TAG, msg);
            }

        }.execute(null, null, null);
    }

    private void sendRegistrationIdToBackend() {

        ZLog.i(TAG, "sendRegistrationIdToBackend");

        // pushRegIdReceived runs later on the GL thread through queueEvent, while the event-bus
        // post and the broadcast run right away on the background thread.
        view.queueEvent(new Runnable() {
            public void run() {
                ZPushes.pushRegIdReceived(regid);
            }
        });

        ServiceLocator.getInstance().getEventBus().post(new GcmRegistrationIdReceived(regid));
        // An explicit broadcast to HelpshiftTokenReceiver that carries the ID under the "token"
        // extra.
        activity.sendBroadcast(new Intent(activity, HelpshiftTokenReceiver.class).putExtra("token", regid));

    }

}
