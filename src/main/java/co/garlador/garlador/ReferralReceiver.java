/*
 * Broadcast receiver that reads the "referrer" string extra and, when ThreadUtils.isDeepLink
 * accepts it, passes the parsed Uri to Garlador.handleDeepLink. The whole handling runs inside a
 * trace.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

/**
 * A receiver that handles the "referrer" extra of an intent as a deep link.
 */
public class ReferralReceiver extends BroadcastReceiver {

    @Override
    @Keep
    public void onReceive(@Nullable Context context, @Nullable Intent intent) {
        Tracer.beginTrace("receive-referral");
        try {
            if (intent == null) {
                Tracer.debug("Received null intent");
                return;
            }

            String referrerUrl = intent.getStringExtra("referrer");

            Tracer.debug("Received the following intent " + referrerUrl);

            if (ThreadUtils.isDeepLink(referrerUrl)) {
                Garlador.handleDeepLink(Uri.parse(referrerUrl));
            } else {
                // The tag records that the referrer was not treated as a deep link.
                Tracer.addTag("handled", false);
            }
        } catch (RuntimeException e) {
            // Runtime errors are reported rather than rethrown, so the broadcast still completes
            // and the trace is still ended in finally.
            Tracer.reportError(e);
        } finally {
            Tracer.endOperation();
        }
    }
}
