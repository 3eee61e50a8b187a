/*
 * Plumbing of the ad and consent stand-ins (LevelPlay, ironSource, AppLovin MAX, Fyber, Mintegral,
 * myTarget, AdZone, Google UMP), not a class of any service's: they answer on the main thread, as
 * the services do, and reach their servers only while the device is online.
 */
package standin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public final class AdService {
    private AdService() {
    }

    public static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    public static boolean isOnline(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
