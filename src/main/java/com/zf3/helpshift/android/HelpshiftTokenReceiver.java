/*
 * Receives a broadcast that carries a token string and passes any non-empty token, along with the
 * context, to HelpshiftWrapper.h.
 */
package com.zf3.helpshift.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

public class HelpshiftTokenReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        BaseBundle extras = intent.getExtras();
        // A broadcast with no extras is ignored, so getString is never called on null.
        if (extras == null) {
            return;
        }
        String token = extras.getString("token");
        if (token == null || token.isEmpty()) {
            // No token received, nothing to do
            return;
        }
        HelpshiftWrapper.h(context, token);
    }
}
