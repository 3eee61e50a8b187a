// Stand-in for Google Play Billing (com.android.billingclient:billing, served only by Google's Maven repository):
// the client of a store that takes no payment. It connects, lists every product asked for, owns no purchase, ends
// every purchase flow as cancelled by the user, and reports the device's country as the store's. Like the real
// client, it answers on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BillingClient {
    // Response codes: 0 OK, 1 USER_CANCELED, 8 ITEM_NOT_OWNED, -1 SERVICE_DISCONNECTED.
    // Connection states: 0 DISCONNECTED, 1 CONNECTING, 2 CONNECTED, 3 CLOSED.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private volatile int connectionState = 0;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; the library keeps it, and its builder fails when no context was
     * given.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * Does nothing in this stub; in the library, build() throws if this was never called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * No checks here, unlike the library, which throws when no purchases-updated listener was
         * set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    public int getConnectionState() {
        return connectionState;
    }

    public boolean isReady() {
        return connectionState == 2;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        connectionState = 1;
        mainHandler.post(() -> {
            if (connectionState == 1) {
                connectionState = 2;
                stateListener.onBillingSetupFinished(result(0, ""));
            }
        });
    }

    public void endConnection() {
        connectionState = 3;
    }

    /**
     * The feature name is ignored, so any feature reads as supported once connected, whereas the
     * library answers for each feature separately.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(isReady() ? 0 : -1, "");
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                details.add(new SkuDetails(new JSONObject()
                        .put("productId", sku).put("type", params.getSkuType()).toString()));
            }
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(result(0, ""), details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        mainHandler.post(() -> listener.onPurchasesUpdated(result(1, "This store takes no payment."), null));
        return result(0, "");
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(result(0, ""), new ArrayList<>()));
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        mainHandler.post(() -> responseListener.onPurchaseHistoryResponse(result(0, ""), new ArrayList<>()));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(result(8, "No purchase is owned.")));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        mainHandler.post(() -> responseListener.onConsumeResponse(result(8, "No purchase is owned."), params.getPurchaseToken()));
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener responseListener) {
        mainHandler.post(() -> responseListener.onBillingConfigResponse(result(0, ""),
                new BillingConfig(Locale.getDefault().getCountry())));
    }
}
