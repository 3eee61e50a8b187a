/*
 * Passes the app and activity the user picked in the system share chooser to the SharingManager it
 * was built with, as a package name and a class name.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** Receives the app the user picked in the share chooser. */
final class ShareSelectedReceiver extends BroadcastReceiver {
    private final SharingManager sharingManager;

    ShareSelectedReceiver(SharingManager sharingManager) {
        this.sharingManager = sharingManager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        // A broadcast without the chosen component is ignored.
        if (chosen != null) {
            sharingManager.onChannelSelected(chosen.getPackageName(), chosen.getClassName());
        }
    }
}
