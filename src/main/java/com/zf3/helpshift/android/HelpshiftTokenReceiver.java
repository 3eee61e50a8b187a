/*
 * Receives a broadcast that carries a token string and passes any non-empty token to
 * HelpshiftHelpers.handleToken.
 */
package com.zf3.helpshift.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import com.zf3.helpshift.HelpshiftHelpers;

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
        HelpshiftHelpers.handleToken(token);
    }
}
