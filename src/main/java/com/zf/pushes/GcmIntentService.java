/*
 * Handles incoming GCM intents on the IntentService worker thread. Every extras bundle is handed
 * to Helpshift. Pushes that are not from Helpshift, are not empty and are of the send-error,
 * deleted or message type become a game notification through ZPushes. The method ends by calling
 * GcmBroadcastReceiver.completeWakefulIntent for the same intent.
 */
package com.zf.pushes;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zf3.core.ZLog;
import com.zf3.helpshift.HelpshiftHelpers;

public class GcmIntentService extends IntentService {

    private static final String TAG = "GcmIntentService";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging
                .getInstance(this);
        // The type decides below whether a notification is raised; the three GCM types handled all
        // lead to the same sendNotification call.
        String messageType = gcm.getMessageType(intent);

        // A missing origin counts as not Helpshift. Pushes whose origin is "helpshift" go to
        // support (handleMessage forwards only those) and raise no game notification.
        String origin = extras.getString("origin");
        boolean isHelpshift = false;
        if (origin != null) {
            isHelpshift = origin.equals("helpshift");
        }
        HelpshiftHelpers.handleMessage(extras);

        // Message types other than the three listed fall through without a notification.
        if (!isHelpshift && !extras.isEmpty()) {

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {

                ZPushes.sendNotification(getApplicationContext(), extras);

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {

                ZPushes.sendNotification(getApplicationContext(), extras);

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {


                ZPushes.sendNotification(getApplicationContext(), extras);
                ZLog.i(TAG, "Received: " + extras.toString());
            }
        }
        // Called last, after both the Helpshift hand-off and any notification.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

}
