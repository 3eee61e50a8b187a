/*
 * Reports the connection type and opens links for native code, taking the Context and the current
 * Activity from ServiceLocator. Both openers build an Intent and check through the package manager
 * that some activity can take it. Only then do they start it via loggedStartActivity, and they
 * return whether they did.
 */
package com.zf3.network;

import services.ServiceLocator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.safedk.android.utils.Logger;

public class AndroidNetworkManager {
    /**
     * Uses the current Activity's PackageManager and matches only default-category activities; an
     * empty result means starting the intent would fail, so callers return false instead.
     */
    private boolean canHandleIntent(Intent intent) {
        return ServiceLocator.getInstance().getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Codes: -1 no usable network, 1 Wi-Fi, 2 Ethernet, 3 mobile or WiMAX, 4 any other type,
     * including VPN.
     */
    public int networkType() {
        ConnectivityManager cm = (ConnectivityManager) ServiceLocator.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return -1;
        }

        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            // With no active network, a connected VPN still counts as type 4.
            info = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
            if (info != null && info.isConnected()) {
                return 4;
            }

            return -1;
        }

        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 1;
            case ConnectivityManager.TYPE_ETHERNET:
                return 2;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            case ConnectivityManager.TYPE_WIMAX:
                return 3;
            default:
                return 4;
        }
    }

    public boolean openInWebView(String url, String embedJs)
    {
        // Explicit intent for the in-app WebViewActivity; its extras are read back by name in
        // WebViewActivity.onCreate, so the keys must match there.
        Intent intent = new Intent(ServiceLocator.getInstance().getContext(), WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("embedJs", embedJs);

        if (!canHandleIntent(intent)) {
            return false;
        }

        loggedStartActivity(ServiceLocator.getInstance().getActivity(), intent);
        return true;
    }

    public boolean openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
        if (!canHandleIntent(intent)) {
            return false;
        }

        loggedStartActivity(ServiceLocator.getInstance().getActivity(), intent);
        return true;
    }

    // Logs the call before starting the activity; a null intent is ignored.
    public static void loggedStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
