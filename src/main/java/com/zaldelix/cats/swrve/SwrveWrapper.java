/*
 * Connects a native object, known only by the long handle passed in, to the Swrve SDK. The
 * tracking methods forward events and purchases. An EventBus subscription watches for new intents
 * carrying a deep link in the app's own scheme and passes that link back to native code along with
 * the handle. cleanup() zeroes the handle, unregisters from the bus and clears the SwrveWrapper
 * entry in ServiceLocator.
 */
package com.zaldelix.cats.swrve;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.swrve.sdk.SwrveIAPRewards;
import com.swrve.sdk.SwrveSDK;
import services.ServiceLocator;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.NewIntentReceived;

import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;

public class SwrveWrapper {

    private static final String TAG = "SwrveWrapper";

    private static final String CATS_SCHEME = "zeptocatsinternal";

    /**
     * Handle passed with every native call; zero after cleanup().
     */
    private long m_nativeInstance;
    private Activity m_activity;

    public SwrveWrapper(long nativeInstance) {
        m_nativeInstance = nativeInstance;
        ServiceLocator.getInstance().getEventBus().register(this);
    }

    public void cleanup() {
        m_nativeInstance = 0;
        ServiceLocator.getInstance().getEventBus().unregister(this);
        ServiceLocator.getInstance().register(SwrveWrapper.class, null);
        m_activity = null;
    }

    @Subscribe
    public void onNewIntent(NewIntentReceived event) {
        // Reads the activity's current intent through getDeeplink() rather than anything carried
        // on the event; only a non-empty link reaches native code.
        String deeplink = getDeeplink();
        if (!deeplink.isEmpty()) {
            onSwrvePushAction(m_nativeInstance, deeplink);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onActivityDestroy(GameActivityOnDestroyCalled event) {
        // Only stops event delivery; the native handle and the activity field stay set until
        // cleanup().
        ServiceLocator.getInstance().getEventBus().unregister(this);
    }

    public void trackEvent(String eventId) {
        SwrveSDK.event(eventId);
    }

    public void trackEventWithParams(String eventId, HashMap<String, String> payload) {
        SwrveSDK.event(eventId, payload);
    }

    public void trackPurchase(String productId, String item, String currency, double amount, int quantity) {
        SwrveIAPRewards rewards = new SwrveIAPRewards();
        // The reward item count is fixed at 1; quantity is passed only to the iap call below.
        rewards.addItem(item, 1L);
        SwrveSDK.iap(quantity, productId, amount, currency, rewards);
    }

    public String getDeeplink() {
        Intent intent = ServiceLocator.getInstance().getActivity().getIntent();
        Uri uri = intent.getData();

        // Strip the "<scheme>:" prefix and the "//" after it, where there is one
        if(uri != null && CATS_SCHEME.equals(uri.getScheme())) {
            String urlString = uri.toString().substring(CATS_SCHEME.length() + 1);
            return urlString.startsWith("//") ? urlString.substring(2) : urlString;
        }

        return "";
    }

    public static String getUserId() {
        return SwrveSDK.getUserId();
    }

    public static boolean isAvailable() {
        // Requires API level 14 or newer.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    native private void onSwrvePushAction(long nativeInstance, String deeplink);
}
