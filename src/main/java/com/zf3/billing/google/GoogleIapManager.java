/*
 * Connects the game to Google Play Billing. It loads product details, launches purchase flows,
 * acknowledges or consumes purchases, replays purchase history and owned purchases, and reports
 * outcomes to native code through the native callback methods, mostly handed to
 * threadManager.runOnGameThread. init starts the connection. A successful setup runs
 * restorePurchases, whose completion runs queryPurchases, whose owned purchases re-enter
 * onPurchasesUpdated as restored ones; requestProductsData must fill skuDetailsMap before
 * purchase, acknowledge or consume by sku can find a product. billingClient is rebuilt on demand
 * by ensureConnected, three response maps serve as busy guards and completion barriers, token sets
 * stop duplicate acknowledge and consume requests, and pendingPurchaseSkus tracks open purchase
 * flows. Failures retry on a main-looper Handler with one exponential delay shared by every
 * operation, and cleanup stops connections and retries for good.
 */
package com.zf3.billing.google;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.zf3.core.ZLog;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;
import com.zf3.threads.IThreadManager;

import org.greenrobot.eventbus.Subscribe;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import services.ServiceLocator;

/**
 * One instance is both the purchases listener and the connection listener, so purchase results and
 * setup or disconnect events all land on the same shared state.
 */
public class GoogleIapManager
        implements PurchasesUpdatedListener, BillingClientStateListener {


    /**
     * All state is set by field initialisers; threadManager is read from ServiceLocator during
     * construction, so the thread manager must be registered before the object is built or init
     * reports setup failure.
     */
    public GoogleIapManager() {
    }

    /**
     * Retry target scheduled by failAcknowledgeSku; it starts again from a fresh store query, so a
     * purchase that only appeared after the failure can still be found.
     */
    private void retryAcknowledge(@NonNull String sku) {
        acknowledge(sku);
    }

    /**
     * Public entry that acknowledges by sku: it looks the purchase up in the store and then runs
     * the Purchase-based path. A consumable sku only draws a warning and is still acknowledged.
     * The sku must already be in skuDetailsMap, or the query fails with "not available" and a
     * retry is scheduled.
     */
    public synchronized void acknowledge(@NonNull String sku) {
        ZLog.info("Billing", "acknowledge: " + sku);
        if (consumableSkus.contains(sku)) {
            ZLog.warn("Billing", sku + ": acknowledging consumable inapp");
        }
        queryPurchaseState(sku,
                (Purchase purchase) -> acknowledgeOrFail(sku, purchase),
                (String errorMessage) -> reportAcknowledgeFailure(sku, errorMessage));
    }

    /**
     * A null purchase means the store holds nothing for this sku; that is reported as an
     * acknowledge failure and retried by sku.
     */
    private void acknowledgeOrFail(@NonNull String sku,
                                   @Nullable Purchase purchase) {
        if (purchase == null) {
            String errorMessage = "acknowledge: " + sku + ": purchase not found";
            ZLog.error("Billing", errorMessage);
            failAcknowledgeSku(sku, errorMessage);
            return;
        }
        acknowledgePurchase(purchase);
    }

    private void reportAcknowledgeFailure(@NonNull String sku,
                                          @NonNull String errorMessage) {
        failAcknowledgeSku(sku, errorMessage);
    }

    /**
     * Checks run in a fixed order: purchased state, already acknowledged, acknowledgement in
     * flight, connection. The token is added only after every check passes, so a failed connection
     * never leaves a token that would block later attempts.
     */
    private synchronized void acknowledgePurchase(@NonNull Purchase purchase) {
        ZLog.info("Billing", "acknowledge: " + purchase.getSkus().toString());
        // State 1 is PURCHASED in the billing library; pending or unspecified purchases are
        // reported as failures and retried with the same Purchase object.
        if (purchase.getPurchaseState() != 1) {
            String errorMessage = purchase.getSkus().toString() + ": purchase not confirmed";
            ZLog.error("Billing", errorMessage);
            failAcknowledgePurchase(purchase, errorMessage);
            return;
        }
        // An already acknowledged purchase takes the success path, which re-queries the store and
        // delivers the purchase to native code.
        if (purchase.isAcknowledged()) {
            ZLog.warn("Billing", "already acknowledged: " + purchase.getPurchaseToken());
            onPurchaseAcknowledged(purchase);
            return;
        }
        // A second call for the same token while the first request is open is dropped without any
        // callback; the open request will report.
        if (acknowledgingTokens.contains(purchase.getPurchaseToken())) {
            ZLog.warn("Billing", "already acknowledging: " + purchase.getPurchaseToken());
            return;
        }
        if (!ensureConnected()) {
            failAcknowledgePurchase(purchase, CONNECTION_FAILED_MESSAGE);
            return;
        }
        // The token stays in acknowledgingTokens until handleAcknowledgeResponse removes it, on
        // the library callback or on the exception path below.
        acknowledgingTokens.add(purchase.getPurchaseToken());
        AcknowledgePurchaseParams acknowledgeParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        try {
            billingClient.acknowledgePurchase(acknowledgeParams,
                    (BillingResult billingResult) -> onAcknowledgeResult(purchase, billingResult));
        } catch (Exception ex) {
            ex.printStackTrace();
            ZLog.error("Billing", "Failed to acknowledgePurchase().");
            // A synthesised error result sends the exception through the normal response handler,
            // so the token is released and a failure plus retry follow as for a store error.
            handleAcknowledgeResponse(purchase, buildErrorResult("Failed to acknowledgePurchase()."));
        }
    }

    /**
     * Finds the store's current Purchase for a sku. The product type (inapp or subs) comes from
     * the cached SkuDetails, all purchases of that type are queried, and each path ends in exactly
     * one of the two callbacks. While the client is still connecting, ensureConnected returns
     * false and the call fails at once with the connection message.
     */
    private void queryPurchaseState(@NonNull String sku,
                                    @NonNull PurchaseCallback purchaseCallback,
                                    @NonNull ErrorCallback errorCallback) {
        SkuDetails skuDetails = skuDetailsMap.get(sku);
        if (skuDetails == null) {
            String errorMessage = sku + ": not available";
            ZLog.error("Billing", errorMessage);
            errorCallback.onError(errorMessage);
            return;
        }

        if (!ensureConnected()) {
            errorCallback.onError(CONNECTION_FAILED_MESSAGE);
            return;
        }

        try {
            billingClient.queryPurchasesAsync(skuDetails.getType(),
                    (@NonNull BillingResult billingResult,
                     @NonNull List<Purchase> purchasesList) -> handlePurchasesQueried(sku, skuDetails, errorCallback, purchaseCallback, billingResult, purchasesList));
        } catch (Exception ex) {
            ex.printStackTrace();
            String errorMessage = "Failed to queryPurchasesAsync(" + sku + ").";
            ZLog.error("Billing", errorMessage);
            errorCallback.onError(errorMessage);
        }
    }

    /**
     * Response code 0 is OK; any other code goes to the error callback with its description. On OK
     * the first purchase whose sku list contains sku is returned. For example, querying b over
     * purchases with skus [a] and [b] returns the second, and querying c returns null.
     */
    private static void handlePurchasesQueried(@NonNull String sku,
                                              @NonNull SkuDetails skuDetails,
                                              @NonNull ErrorCallback errorCallback,
                                              @NonNull PurchaseCallback purchaseCallback,
                                              @NonNull BillingResult billingResult,
                                              @NonNull List<Purchase> purchasesList) {
        boolean result = billingResult.getResponseCode() == 0;
        logResult(result, "onQueryPurchasesResponse: " + sku
                + describeResponseCode(billingResult)
                + "\n\t" + skuDetails.getType() + ": " + purchasesList.size());
        if (!result) {
            errorCallback.onError(describeError(billingResult));
            return;
        }
        for (Purchase purchase : purchasesList) {
            if (purchase.getSkus().contains(sku)) {
                purchaseCallback.onResult(purchase);
                return;
            }
        }
        purchaseCallback.onResult(null);
    }

    /**
     * finalised is set first so ensureConnected refuses to reconnect and scheduleRetry ignores
     * results that still arrive. MAIN_HANDLER is static, so removeCallbacksAndMessages(null) drops
     * every pending retry and product refresh posted on it, from any instance. finalised is never
     * cleared, so the object stays inert afterwards.
     */
    public void cleanup() {
        ZLog.info("Billing", "cleanup: disconnecting");
        finalised = true;
        try {
            if (billingClient != null) {
                billingClient.endConnection();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ZLog.error("Billing", "Failed to endConnection().");
        }
        ServiceLocator.getInstance().getEventBus().unregister(this);
        MAIN_HANDLER.removeCallbacksAndMessages(null);
    }

    /**
     * One native failure goes out per sku per unit of quantity: a purchase with two skus and
     * quantity 3 produces six calls.
     */
    private void notifyAcknowledgeFailedForPurchase(@NonNull Purchase purchase,
                                                    @NonNull String errorMessage) {
        for (@NonNull String sku : purchase.getSkus()) {
            for (int i = 0; i < purchase.getQuantity(); ++i) {
                onAcknowledgeFailed(sku, errorMessage);
            }
        }
    }

    /**
     * Three effects: an acknowledge failure per item, a purchase failure per item through
     * failAcknowledge, and a retry of acknowledgePurchase on the same Purchase snapshot rather
     * than a fresh query.
     */
    private void failAcknowledgePurchase(@NonNull Purchase purchase,
                                         @NonNull String errorMessage) {
        threadManager.runOnGameThread(() -> notifyAcknowledgeFailedForPurchase(purchase, errorMessage));
        failAcknowledge(purchase, errorMessage);
        scheduleRetry(() -> retryAcknowledgePurchase(purchase));
    }

    /**
     * The delay is one counter shared by every retry chain, so a success anywhere puts the next
     * retry of any operation back at the base delay.
     */
    private synchronized void resetRetryDelay() {
        retryDelayMs = BASE_RETRY_DELAY_MS;
    }

    private void notifyAcknowledgeSucceeded(@NonNull Purchase purchase) {
        for (@NonNull String sku : purchase.getSkus()) {
            for (int i = 0; i < purchase.getQuantity(); ++i) {
                onAcknowledgeSucceeded(sku);
            }
        }
    }

    /**
     * Sku-based failure used when no Purchase is at hand. It sends one acknowledge failure and one
     * purchase failure regardless of quantity, and the retry restarts from a store query.
     */
    private void failAcknowledgeSku(@NonNull String sku,
                                    @NonNull String errorMessage) {
        threadManager.runOnGameThread(() -> notifyAcknowledgeFailure(sku, errorMessage));
        notifyPurchaseSkuFailed(sku, errorMessage);
        scheduleRetry(() -> retryAcknowledge(sku));
    }

    /**
     * Reports acknowledge success per item, then re-queries the store using the purchase's first
     * sku, and onPurchaseQueried hands the fresh copy to processPurchasedItem. A failed query only
     * reports a purchase failure and schedules no retry. The delay reset happens as soon as the
     * query starts, not when it answers.
     */
    private void onPurchaseAcknowledged(@NonNull Purchase purchase) {
        threadManager.runOnGameThread(() -> notifyAcknowledgeSucceeded(purchase));
        String sku = purchase.getSkus().iterator().next();
        queryPurchaseState(sku,
                (Purchase queriedPurchase) -> onPurchaseQueried(purchase, queriedPurchase),
                (String errorMessage)-> failAcknowledge(purchase, errorMessage));
        resetRetryDelay();
    }

    /**
     * The queried copy, not the original snapshot, is processed, so its acknowledged flag reflects
     * the store's answer. If nothing is found, the original purchase's items are reported as
     * failed.
     */
    private void onPurchaseQueried(@NonNull Purchase purchase, @Nullable Purchase queriedPurchase) {
        if (queriedPurchase == null) {
            String errorMessage = "purchase not found: " + purchase.getSkus().toString();
            ZLog.error("Billing", errorMessage);
            failPurchase(purchase, errorMessage);
        } else {
            processPurchasedItem(queriedPurchase);
        }
    }

    /**
     * Reports purchase failure per item only; any retry is scheduled by the caller.
     */
    private void failAcknowledge(@NonNull Purchase purchase,
                                 @NonNull String errorMessage) {
        failPurchase(purchase, errorMessage);
    }

    /**
     * Reuses the captured Purchase object, so its state and acknowledged flag are those seen when
     * the failure happened.
     */
    private void retryAcknowledgePurchase(@NonNull Purchase purchase) {
        acknowledgePurchase(purchase);
    }

    /**
     * Without a thread manager the setup failure is reported directly on the calling thread, since
     * no game-thread hand-off is possible. Registering on the event bus subscribes
     * onActivityDestroy and onActivityResume. ensureConnected only starts the connection; the
     * outcome arrives in onBillingSetupFinished.
     */
    public void init() {
        ZLog.info("Billing", "init");
        if (threadManager == null) {
            ZLog.error("Billing", "Failed to initialise billing: thread manager is absent.");
            onSetupFinished(false);
            return;
        }
        ServiceLocator.getInstance().getEventBus().register(this);
        ensureConnected();
    }

    /**
     * Resetting the delay makes retries triggered by this user action start at the base delay
     * instead of a delay grown by earlier failures.
     */
    public void purchase(@NonNull String productId) {
        ZLog.info("Billing", "purchase: " + productId);
        resetRetryDelay();
        queryPurchaseThen(productId, () -> purchaseSku(productId));
    }

    // Runs the action only if the store holds no purchased or pending purchase for the sku.
    private void queryPurchaseThen(@NonNull String sku,
                                   @NonNull Runnable action) {
        // A failed lookup is reported as a purchase failure for the sku and is not retried.
        queryPurchaseState(sku,
                (Purchase purchase) -> handleExistingPurchase(sku, action, purchase),
                (String errorMessage) -> reportPurchaseError(sku, errorMessage));
    }

    /**
     * A purchased item is delivered through processPurchases as a new, non-restored purchase, so
     * the flow is not launched a second time. A pending purchase (state 2) is reported as failed.
     * Any other state, or no purchase at all, falls through and runs the action.
     */
    private void handleExistingPurchase(@NonNull String sku,
                                        @NonNull Runnable action,
                                        @Nullable Purchase purchase) {
        if (purchase != null) {
            int purchaseState = purchase.getPurchaseState();
            if (purchaseState == 1) {
                ZLog.warn("Billing", sku + ": already purchased");
                processPurchases(Collections.singletonList(purchase), false);
                return;
            }
            if (purchaseState == 2) {
                ZLog.warn("Billing", sku + ": pending user action");
                failPurchase(purchase, "purchase is pending user action");
                return;
            }
            ZLog.warn("Billing", sku + ": state is unspecified");
        }
        action.run();
    }

    /**
     * Runs when the store answered ITEM_ALREADY_OWNED but a fresh query found no purchased or
     * pending purchase for the sku.
     */
    private void reportOwnedPurchaseMissing(@NonNull String sku) {
        notifyPurchaseSkuFailed(sku, sku + ": owned purchase was not found");
    }

    private void reportPurchaseError(@NonNull String sku,
                                     @NonNull String errorMessage) {
        notifyPurchaseSkuFailed(sku, errorMessage);
    }

    /**
     * Action that queryPurchaseThen runs once no existing purchase blocks the new flow.
     */
    private void purchaseSku(@NonNull String sku) {
        purchaseSkuNow(sku);
    }

    /**
     * One native consume failure per sku per unit of quantity, like the acknowledge variant.
     */
    private void notifyConsumeFailedForPurchase(@NonNull Purchase purchase,
                                                @NonNull String errorMessage) {
        for (@NonNull String sku : purchase.getSkus()) {
            for (int i = 0; i < purchase.getQuantity(); ++i) {
                onConsumeFailed(sku, errorMessage);
            }
        }
    }

    /**
     * Only purchased items (state 1) are consumed. The token is recorded in consumingTokens before
     * the async call and removed in handleConsumeResponse; a second call with the same token while
     * one is open only logs a warning and triggers no callback. A connection failure reports and
     * schedules a retry through failConsume.
     */
    public synchronized void consume(@NonNull Purchase purchase) {
        ZLog.info("Billing", "consume: " + purchase.getSkus().toString());
        if (purchase.getPurchaseState() != 1) {
            String errorMessage = purchase.getSkus().toString() + ": purchase not confirmed";
            ZLog.error("Billing", errorMessage);
            failConsume(purchase, errorMessage);
            return;
        }

        if (!consumingTokens.contains(purchase.getPurchaseToken())) {
            if (ensureConnected()) {
                consumingTokens.add(purchase.getPurchaseToken());
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                try {
                    billingClient.consumeAsync(consumeParams,
                            (@NonNull BillingResult billingResult,
                             @NonNull String purchaseToken) -> onConsumeResult(purchase, billingResult, purchaseToken));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ZLog.error("Billing", "Failed to consumeAsync().");
                    // The exception path passes the purchase's own token as the responded token,
                    // so the token check in handleConsumeResponse matches and the token is
                    // released.
                    handleConsumeResponse(purchase, buildErrorResult("Failed to consumeAsync()."), purchase.getPurchaseToken());
                }

            } else {
                failConsume(purchase, CONNECTION_FAILED_MESSAGE);
            }
        } else {
            ZLog.warn("Billing", "already consuming: " + purchase.getPurchaseToken());
        }
    }

    /**
     * One native consume success per sku per unit of quantity: quantity 2 of one sku yields two
     * calls.
     */
    private void notifyConsumeSucceeded(@NonNull Purchase purchase) {
        for (@NonNull String sku : purchase.getSkus()) {
            for (int i = 0; i < purchase.getQuantity(); ++i) {
                onConsumeSucceeded(sku);
            }
        }
    }

    /**
     * Unlike the acknowledge variant, no purchase failure is reported; the same Purchase snapshot
     * is retried through consume.
     */
    private void failConsume(@NonNull Purchase purchase,
                             @NonNull String errorMessage) {
        threadManager.runOnGameThread(() -> notifyConsumeFailedForPurchase(purchase, errorMessage));
        scheduleRetry(() -> consumePurchase(purchase));
    }

    private void consumePurchase(@NonNull Purchase purchase) {
        consume(purchase);
    }

    /**
     * The delay reset follows the hand-off of the success notifications, so later retries of other
     * operations start at the base delay.
     */
    private void onConsumeSucceededFor(@NonNull Purchase purchase) {
        threadManager.runOnGameThread(() -> notifyConsumeSucceeded(purchase));
        resetRetryDelay();
    }

    /**
     * Consumes by sku: the store is queried for the current purchase, and a sku outside
     * consumableSkus only draws a warning. A failed query reports once and schedules a retry that
     * queries again.
     */
    public synchronized void consume(@NonNull String productId) {
        ZLog.info("Billing", "consume: " + productId);
        if (!consumableSkus.contains(productId)) {
            ZLog.warn("Billing", productId + ": attempt to consume non-consumable purchase");
        }
        queryPurchaseState(productId,
                (Purchase purchase) -> consumeOrFail(productId, purchase),
                (String errorMessage) -> reportConsumeError(productId, errorMessage));
    }

    private void reportConsumeError(@NonNull String productId,
                                    @NonNull String errorMessage) {
        failConsumeSku(productId, errorMessage);
    }

    /**
     * A found purchase takes the full Purchase path, including its state check and duplicate-token
     * guard.
     */
    private void consumeOrFail(@NonNull String sku,
                               @Nullable Purchase purchase) {
        if (purchase != null) {
            consume(purchase);
        } else {
            String errorMessage = "consume: " + sku + ": purchase not found";
            ZLog.error("Billing", errorMessage);
            failConsumeSku(sku, errorMessage);
        }
    }

    /**
     * Sends a single native failure for the sku, independent of any quantity.
     */
    private void reportConsumeFailure(@NonNull String sku,
                                      @NonNull String errorMessage) {
        onConsumeFailed(sku, errorMessage);
    }

    /**
     * Retry target for sku-based consume; it goes back through the store query, so a purchase that
     * appeared since the failure is used.
     */
    private void consumeSku(@NonNull String sku) {
        consume(sku);
    }

    /**
     * Reports one failure and schedules consumeSku by sku, not by a captured Purchase.
     */
    private void failConsumeSku(@NonNull String productId,
                                @NonNull String errorMessage) {
        threadManager.runOnGameThread(() -> reportConsumeFailure(productId, errorMessage));
        scheduleRetry(() -> consumeSku(productId));
    }

    /**
     * Passed as a method reference to the game thread when the service disconnects.
     */
    private void notifySetupFailed() {
        onSetupFinished(false);
    }

    /**
     * Native code hears setup false on every disconnect. connectTask is a field, so
     * removeCallbacks in scheduleRetry finds earlier posts of it and repeated disconnects leave a
     * single pending reconnect.
     */
    @Override
    public void onBillingServiceDisconnected() {
        ZLog.warn("Billing", "onBillingServiceDisconnected:" + describeConnectionState(billingClient));
        threadManager.runOnGameThread(this::notifySetupFailed);
        scheduleRetry(connectTask);
    }

    /**
     * Also called with a synthesised error when building the client or starting the connection
     * throws, so those failures schedule a reconnect too. On success the delay resets,
     * restorePurchases begins the restore-then-query chain, and the store country is requested.
     */
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        boolean result = billingResult.getResponseCode() == 0;
        logResult(result, "onBillingSetupFinished:" + describeResponseCode(billingResult) + describeConnectionState(billingClient));
        threadManager.runOnGameThread(() -> notifySetupResult(result));
        if (result) {
            resetRetryDelay();
            restorePurchases();
            queryStoreLocale();
        } else {
            scheduleRetry(connectTask);
        }
    }

    private void notifySetupResult(boolean result) {
        onSetupFinished(result);
    }

    /**
     * Captured by pendingProductsRequest with the original arrays, so retries and the periodic
     * refresh request the same product lists.
     */
    private void retryRequestProducts(@NonNull String[] consumableInAppSkus,
                                      @NonNull String[] otherInAppSkus,
                                      @NonNull String[] subsSkus) {
        requestProductsData(consumableInAppSkus, otherInAppSkus, subsSkus);
    }

    /**
     * Calls billingClient without ensureConnected, relying on being started from a successful
     * setup. A failure retries the whole query after the shared backoff delay.
     */
    private void queryStoreLocale() {
        final Runnable retryLocaleQuery = this::queryStoreLocale;
        billingClient.getBillingConfigAsync(
                GetBillingConfigParams.newBuilder().build(),
                new BillingConfigResponseListener() {

                    // Passes the country code from the store's BillingConfig to native code.
                    private void onStoreLocaleReceived(@NonNull BillingConfig billingConfig) {
                        onStoreLocaleDetected(billingConfig.getCountryCode());
                    }

                    @Override
                    public void onBillingConfigResponse(@NonNull BillingResult billingResult,
                                                        @Nullable BillingConfig billingConfig) {
                        // Both an OK code and a non-null config are required; anything else logs
                        // the error and schedules another attempt.
                        if (billingResult.getResponseCode() == 0 && billingConfig != null) {
                            threadManager.runOnGameThread(() -> onStoreLocaleReceived(billingConfig));
                        } else {
                            ZLog.error("Billing", describeError(billingResult));
                            scheduleRetry(retryLocaleQuery);
                        }
                    }
                });
    }

    /**
     * Reached from the library after a purchase flow and also from handlePurchasesResponse, which
     * rewrites OK into code 7 for owned purchases. With code 0 or 7 and a list, the purchases are
     * processed, and code 7 marks them as restored. Otherwise each sku named in the list is
     * resolved; if none is named, the oldest open purchase flow is blamed, because
     * pendingPurchaseSkus keeps insertion order.
     */
    @Override
    public synchronized void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                                @Nullable List<Purchase> purchaseList) {
        int responseCode = billingResult.getResponseCode();
        // 0: OK, 7: ITEM_ALREADY_OWNED
        boolean initiated = (responseCode == 0
                || responseCode == 7)
                && purchaseList != null;
        // The count prints null when the library delivers no list.
        StringBuilder sb = new StringBuilder("onPurchasesUpdated:"
                + describeResponseCode(billingResult)
                + "\n\tpurchases count: " + (purchaseList != null ? purchaseList.size() : null));
        if (purchaseList != null) {
            for (@NonNull Purchase purchase : purchaseList) {
                sb.append("\n\tskus: ["
                        + purchase.getSkus().size()
                        + "] "
                        + purchase.getSkus().toString());
            }
        }
        logResult(initiated, sb.toString());

        // For example, code 7 with a list from the owned-purchases query processes each purchased
        // item as restored, while code 0 from a finished flow processes it as a new purchase.
        if (initiated) {
            ZLog.info("Billing", "onPurchasesUpdated: purchase initiated successfully");
            processPurchases(purchaseList, responseCode == 7);
        } else {
            List<String> skus = new ArrayList<>();
            if (purchaseList != null) {
                for (Purchase purchase : purchaseList) {
                    skus.addAll(purchase.getSkus());
                }
            }
            // The warning fires when no sku is named and zero or several flows are open; with
            // several open, only the oldest is resolved. For example, with pending [a, b] and a
            // cancel carrying no list, a is reported canceled and b stays pending.
            if (skus.isEmpty() && (pendingPurchaseSkus.size() != 1)) {
                ZLog.warn("Billing", "onPurchasesUpdated: ambiguous purchase result");
            }
            if (skus.isEmpty() && !pendingPurchaseSkus.isEmpty()) {
                skus.add(pendingPurchaseSkus.iterator().next());
            }
            // Removing the resolved skus lets purchaseSkuNow start new flows for them.
            pendingPurchaseSkus.removeAll(skus);
            // Code 7 without a usable list re-checks each sku: a purchased one is delivered
            // through handleExistingPurchase, and none at all is reported as a missing owned
            // purchase.
            if (responseCode == 7) {
                ZLog.error("Billing", "onPurchasesUpdated: item already owned " + skus.toString());
                for (String sku : skus) {
                    queryPurchaseThen(sku, () -> reportOwnedPurchaseMissing(sku));
                }
            } else if (responseCode == 1) {
                ZLog.info("Billing", "onPurchasesUpdated: user canceled purchase " + skus.toString());
                notifyPurchasesCanceled(skus);
            } else {
                ZLog.error("Billing", "onPurchasesUpdated: purchase failed " + skus.toString());
                notifyPurchasesFailed(skus, describeError(billingResult));
            }
        }
    }

    /**
     * Checks the purchase's original JSON against its signature through SignatureVerifier;
     * purchases that fail are reported as failed and are never acknowledged or delivered.
     */
    private boolean isSignatureValid(@NonNull Purchase purchase) {
        return SignatureVerifier.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * Pending purchases (state 2) close their open flows and are reported to native code as
     * canceled; each sku is added at most once because the first match removes it from
     * pendingPurchaseSkus, so quantity 3 still yields one cancel. Purchased items clear their open
     * flows, are signature-checked, and go to the restored or new path. Other states are only
     * logged.
     */
    private synchronized void processPurchases(@NonNull List<Purchase> purchasesList,
                                               boolean isRestored) {
        for (Purchase purchase : purchasesList) {
            ZLog.info("Billing", purchase.toString());
            if (purchase.getPurchaseState() == 2) {
                ZLog.info("Billing", "processPurchases: pending " + purchase.getSkus().toString());
                List<String> skus = new ArrayList<>();
                for (String sku : purchase.getSkus()) {
                    for (int i = 0; i < purchase.getQuantity(); ++i) {
                        if (pendingPurchaseSkus.contains(sku)) {
                            pendingPurchaseSkus.remove(sku);
                            skus.add(sku);
                        }
                    }
                }
                notifyPurchasesCanceled(skus);
            } else if (purchase.getPurchaseState() == 1) {
                pendingPurchaseSkus.removeAll(purchase.getSkus());
                if (isSignatureValid(purchase)) {
                    if (isRestored) {
                        processRestoredPurchase(purchase);
                    } else
                        processPurchasedItem(purchase);
                } else {
                    ZLog.error("Billing", "processPurchases: invalid signature " + purchase.getSkus().toString());
                    failPurchase(purchase, "invalid signature");
                }
            } else {
                ZLog.info("Billing", "processPurchases: not purchased " + purchase.getSkus().toString());
            }
        }
    }

    /**
     * Returns true once a consumable sku has been seen and no non-consumable follows it. Tracing
     * with c consumable and n not: [c] gives true, [n] gives false, [c, n] logs the mixture error
     * and gives false, and [n, c] gives true because the check only runs after a consumable was
     * found.
     */
    private boolean hasConsumableItems(@NonNull Purchase purchase) {
        boolean hasConsumableItemsFound = false;
        for (String sku : purchase.getSkus()) {
            if (consumableSkus.contains(sku)) {
                hasConsumableItemsFound = true;
            } else if (hasConsumableItemsFound) {
                ZLog.error("Billing",
                        "Purchase cannot contain a mixture of consumable"
                                + "and non-consumable items: "
                                + purchase.getSkus().toString());
                return false;
            }
        }
        return hasConsumableItemsFound;
    }

    /**
     * Runs on the game thread; an empty list makes no native call.
     */
    private void notifyPurchaseCanceledList(@NonNull List<String> purchasedSkus) {
        for (@NonNull String sku : purchasedSkus) {
            onPurchaseCanceled(sku);
        }
    }

    /**
     * The list is captured by reference and read later by the game-thread task.
     */
    private void notifyPurchasesCanceled(@NonNull List<String> purchasedSkus) {
        threadManager.runOnGameThread(() -> notifyPurchaseCanceledList(purchasedSkus));
    }

    /**
     * Sends a single failure for one sku, without regard to quantity.
     */
    private void notifyPurchaseSkuFailed(@NonNull String sku,
                                         @NonNull String errorMessage) {
        threadManager.runOnGameThread(() -> notifyPurchaseFailed(sku, errorMessage));
    }

    private void notifyPurchaseFailed(@NonNull String sku,
                                      @NonNull String errorMessage) {
        onPurchaseFailed(sku, errorMessage);
    }

    /**
     * One native failure per listed sku; duplicates in the list produce duplicate calls.
     */
    private void notifyPurchaseListFailed(@NonNull List<String> purchasedSkus,
                                          @NonNull String errorMessage) {
        for (@NonNull String sku : purchasedSkus) {
            onPurchaseFailed(sku, errorMessage);
        }
    }

    private void notifyPurchasesFailed(@NonNull List<String> purchasedSkus,
                                       @NonNull String errorMessage) {
        threadManager.runOnGameThread(() -> notifyPurchaseListFailed(purchasedSkus, errorMessage));
    }

    /**
     * One failure per sku per unit of quantity, matching the success notification counts.
     */
    private void notifyPurchaseItemsFailed(@NonNull Purchase purchase,
                                           @NonNull String errorMessage) {
        for (@NonNull String sku : purchase.getSkus()) {
            for (int i = 0; i < purchase.getQuantity(); ++i) {
                onPurchaseFailed(sku, errorMessage);
            }
        }
    }

    /**
     * Reports only; nothing here schedules a retry.
     */
    private void failPurchase(@NonNull Purchase purchase,
                              @NonNull String errorMessage) {
        threadManager.runOnGameThread(() -> notifyPurchaseItemsFailed(purchase, errorMessage));
    }

    /**
     * A synchronous feature check that needs a non-null billingClient; "subscriptions" is the
     * billing library's subscriptions feature type.
     */
    private boolean supportsSubscriptions() {
        return billingClient.isFeatureSupported("subscriptions").getResponseCode()
                == 0;
    }

    /**
     * purchaseResponses is both the busy flag and the completion barrier: a key mapped to null
     * marks a type still awaiting its answer. For example, with subscriptions supported the map
     * becomes {inapp: null, subs: null}; after the inapp answer it holds {inapp: OK, subs: null}
     * and still waits; the subs answer completes it. A connection failure here is reported without
     * a retry.
     */
    public synchronized void queryPurchases() {
        ZLog.info("Billing", "queryPurchases:");
        if (!purchaseResponses.isEmpty()) {
            ZLog.warn("Billing", "queryPurchases: is in progress");
            return;
        }

        if (!ensureConnected()) {
            threadManager.runOnGameThread(this::reportRestoreConnectionFailure);
            return;
        }
        // Every placeholder is inserted before any request is issued, so the barrier cannot
        // complete before all requested types have answered.
        purchaseResponses.put("inapp", null);
        boolean hasSubs = supportsSubscriptions();
        if (hasSubs) {
            purchaseResponses.put("subs", null);
        }

        try {
            billingClient.queryPurchasesAsync("inapp",
                    (@NonNull BillingResult billingResult,
                            @NonNull List<Purchase> purchasesList) -> onInAppPurchasesQueried(billingResult, purchasesList));
        } catch (Exception ex) {
            ex.printStackTrace();
            ZLog.error("Billing", "Failed to queryPurchasesAsync(inapp).");
            // The synthesised error fills this type's slot, so the barrier still completes and
            // checkPurchasesComplete reports the failure and retries.
            handlePurchasesResponse("inapp", buildErrorResult("Failed to queryPurchasesAsync(inapp)."), null);
        }

        if (hasSubs) {
            try {
                billingClient.queryPurchasesAsync("subs",
                        (@NonNull BillingResult billingResult,
                                @NonNull List<Purchase> purchasesList) -> onSubsPurchasesQueried(billingResult, purchasesList));
            } catch (Exception ex) {
                ex.printStackTrace();
                ZLog.error("Billing", "Failed to queryPurchasesAsync(subs).");
                handlePurchasesResponse("subs", buildErrorResult("Failed to queryPurchasesAsync(subs)."), null);
            }
        }
    }

    /**
     * Ignored while productResponses holds an open request. Otherwise it replaces the refresh or
     * retry runnable, resets consumableSkus and skuDetailsMap, and queries inapp and subs details
     * as needed. Between the reset and the answers, purchase, acknowledge and consume by sku see
     * products as "not available". Subscriptions the device does not support get no slot, so the
     * barrier does not wait for them.
     */
    public synchronized void requestProductsData(@NonNull String[] consumableInAppSkus,
                                                 @NonNull String[] otherInAppSkus,
                                                 @NonNull String[] subscriptionSkus) {
        ZLog.info("Billing", "requestProductsData:"
                + "\n\tinapp: " + (consumableInAppSkus.length + otherInAppSkus.length)
                + "\n\tsubs: " + subscriptionSkus.length);
        if (productResponses.isEmpty()) {
            if (pendingProductsRequest != null) {
                // The old runnable is removed by identity before being replaced; otherwise a
                // pending refresh or retry for the previous product lists would still fire.
                MAIN_HANDLER.removeCallbacks(pendingProductsRequest);
            }
            pendingProductsRequest = () -> retryRequestProducts(
                    consumableInAppSkus,
                    otherInAppSkus,
                    subscriptionSkus);
            consumableSkus.clear();
            consumableSkus.addAll(Arrays.asList(consumableInAppSkus));
            skuDetailsMap.clear();
            if (consumableInAppSkus.length > 0 || otherInAppSkus.length > 0) {
                productResponses.put("inapp", null);
            }
            boolean hasSubs = supportsSubscriptions();
            if (subscriptionSkus.length > 0 && hasSubs) {
                productResponses.put("subs", null);
            }
            // With no product lists at all, success is reported at once and no refresh is
            // scheduled.
            if (productResponses.isEmpty()) {
                ZLog.info("Billing", "No products requested.");
                threadManager.runOnGameThread(this::onRequestProductsSucceeded);
                return;
            }

            if (!ensureConnected()) {
                // The slots are cleared so the scheduled retry, or a later call, is not turned
                // away as already in progress.
                productResponses.clear();
                threadManager.runOnGameThread(this::reportProductsConnectionFailure);
                scheduleRetry(pendingProductsRequest);
                return;
            }

            if (consumableInAppSkus.length > 0 || otherInAppSkus.length > 0) {
                List<String> inappSkuList = new ArrayList<>();
                inappSkuList.addAll(Arrays.asList(consumableInAppSkus));
                inappSkuList.addAll(Arrays.asList(otherInAppSkus));

                try {
                    SkuDetailsParams.Builder params =
                            SkuDetailsParams.newBuilder()
                                    .setSkusList(inappSkuList)
                                    .setType("inapp");
                    billingClient.querySkuDetailsAsync(params.build(),
                            (@NonNull BillingResult billingResult,
                                    @Nullable List<SkuDetails> skuDetailsList) -> onInAppSkuDetailsResponse(billingResult, skuDetailsList));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ZLog.error("Billing", "Failed to querySkuDetailsAsync(inapp).");
                    handleSkuDetailsResponse("inapp", buildErrorResult("Failed to querySkuDetailsAsync(inapp)."), null);
                }
            }

            if (subscriptionSkus.length > 0) {
                if (hasSubs) {
                    try {
                        SkuDetailsParams.Builder params =
                                SkuDetailsParams.newBuilder()
                                        .setSkusList(Arrays.asList(subscriptionSkus))
                                        .setType("subs");
                        billingClient.querySkuDetailsAsync(params.build(),
                                (@NonNull BillingResult billingResult,
                                        @Nullable List<SkuDetails> skuDetailsList) -> onSubsSkuDetailsResponse(billingResult, skuDetailsList));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        ZLog.error("Billing", "Failed to querySkuDetailsAsync(subs).");
                        handleSkuDetailsResponse("subs", buildErrorResult("Failed to querySkuDetailsAsync(subs)."), null);
                    }
                } else {
                    ZLog.warn("Billing", "subscriptions not supported:"
                            + describeResponseCode(
                            billingClient.isFeatureSupported(
                                    "subscriptions")));
                }
            }
        } else {
            ZLog.warn("Billing", "requestProductsData: already in progress");
        }
    }

    /**
     * The payload is built once per purchase and repeated for every sku and unit of quantity.
     */
    private void notifyPurchaseRestored(@NonNull Purchase purchase) {
        String developerPayload =
                buildPurchasePayload(purchase);
        for (@NonNull String sku : purchase.getSkus()) {
            for (int i = 0; i < purchase.getQuantity(); ++i) {
                onPurchaseRestored(sku, purchase.getOrderId(), developerPayload);
            }
        }
    }

    /**
     * Consumable or already acknowledged purchases are reported as restored. Others are
     * acknowledged first, and that success path re-queries and reports them through
     * processPurchasedItem, so they reach native code as succeeded rather than restored.
     */
    private void processRestoredPurchase(@NonNull Purchase purchase) {
        if (hasConsumableItems(purchase) || purchase.isAcknowledged()) {
            threadManager.runOnGameThread(() -> notifyPurchaseRestored(purchase));
        } else {
            acknowledgePurchase(purchase);
        }
        resetRetryDelay();
    }

    /**
     * Same per-sku, per-quantity fan-out as the restored variant, but reported as a new purchase.
     */
    private void notifyPurchaseSucceeded(@NonNull Purchase purchase) {
        String developerPayload =
                buildPurchasePayload(purchase);
        for (@NonNull String sku : purchase.getSkus()) {
            for (int i = 0; i < purchase.getQuantity(); ++i) {
                onPurchaseSucceeded(sku, purchase.getOrderId(), developerPayload);
            }
        }
    }

    /**
     * Consumable items are reported without acknowledging, and consuming them is left to a later
     * consume call. Unacknowledged non-consumables are acknowledged first, and success is reported
     * from onPurchaseAcknowledged after the store confirms.
     */
    private void processPurchasedItem(@NonNull Purchase purchase) {
        if (hasConsumableItems(purchase) || purchase.isAcknowledged()) {
            threadManager.runOnGameThread(() -> notifyPurchaseSucceeded(purchase));
        } else {
            acknowledgePurchase(purchase);
        }
        resetRetryDelay();
    }

    /**
     * Uses restoreResponses as busy flag and barrier, like queryPurchases. The history records are
     * only counted in the log; once every type answers OK, checkRestoreComplete runs
     * queryPurchases, and the owned purchases it finds are the ones delivered as restored.
     */
    public synchronized void restorePurchases() {
        ZLog.info("Billing", "restorePurchases:");
        if (restoreResponses.isEmpty()) {
            if (!ensureConnected()) {
                threadManager.runOnGameThread(this::reportRestoreConnectionFailureAlt);
                return;
            }
            restoreResponses.put("inapp", null);
            boolean hasSubs = supportsSubscriptions();
            if (hasSubs) {
                restoreResponses.put("subs", null);
            }

            try {
                // Both history requests are issued only after the placeholders are in, so the
                // first answer cannot complete the barrier on its own.
                billingClient.queryPurchaseHistoryAsync("inapp",
                        (@NonNull BillingResult billingResult,
                                @Nullable List<PurchaseHistoryRecord> purchaseHistoryRecordList) -> onInAppHistoryResponse(billingResult, purchaseHistoryRecordList));
            } catch (Exception ex) {
                ex.printStackTrace();
                ZLog.error("Billing", "Failed to queryPurchaseHistoryAsync(inapp).");
                // The synthesised error fills the inapp slot, so the restore fails, reports and
                // retries instead of waiting forever.
                handleRestoreResponse("inapp", buildErrorResult("Failed to queryPurchaseHistoryAsync(inapp)."), null);
            }

            if (hasSubs) {
                try {
                    billingClient.queryPurchaseHistoryAsync("subs",
                            (@NonNull BillingResult billingResult,
                                    @Nullable List<PurchaseHistoryRecord> purchaseHistoryRecordList) -> onSubsHistoryResponse(billingResult, purchaseHistoryRecordList));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ZLog.error("Billing", "Failed to queryPurchaseHistoryAsync(subs).");
                    handleRestoreResponse("subs", buildErrorResult("Failed to queryPurchaseHistoryAsync(subs)."), null);
                }
            }

        } else {
            ZLog.warn("Billing", "restorePurchases: is in progress");
        }
    }

    /**
     * Sends a single acknowledge failure for the sku.
     */
    private void notifyAcknowledgeFailure(@NonNull String sku,
                                          @NonNull String errorMessage) {
        onAcknowledgeFailed(sku, errorMessage);
    }

    /**
     * A sku already in an open flow is rejected with only a warning and no callback.
     * purchaseInProgress makes the next activity resume skip queryPurchases, so the flow's own
     * result in onPurchasesUpdated is not raced by an owned-purchases query. The flow itself is
     * launched via runOnUIThread.
     */
    private synchronized void purchaseSkuNow(@NonNull String sku) {
        if (pendingPurchaseSkus.contains(sku)) {
            ZLog.warn("Billing", sku + ": already purchasing");
            return;
        }
        SkuDetails skuDetails = skuDetailsMap.get(sku);
        if (skuDetails == null) {
            String errorMessage = sku + ": not available";
            ZLog.error("Billing", errorMessage);
            notifyPurchaseSkuFailed(sku, errorMessage);
            return;
        }
        if (!ensureConnected()) {
            notifyPurchaseSkuFailed(sku, CONNECTION_FAILED_MESSAGE);
            return;
        }
        pendingPurchaseSkus.add(sku);
        purchaseInProgress = true;
        threadManager.runOnUIThread(() -> launchBillingFlow(skuDetails, sku));

    }

    /**
     * A zero response only means the flow opened; the purchase result arrives later in
     * onPurchasesUpdated. A non-zero or thrown result closes the open flow for the sku and reports
     * failure.
     */
    private void launchBillingFlow(@NonNull SkuDetails skuDetails,
                                   @NonNull String sku) {
        Activity activity = ServiceLocator.getInstance().getActivity();
        BillingFlowParams flowParams =
                BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
        BillingResult responseCode;
        try {
            responseCode =
                    billingClient.launchBillingFlow(
                            activity,
                            flowParams);
        } catch (Exception ex) {
            ex.printStackTrace();
            ZLog.error("Billing", "Failed to launchBillingFlow().");
            responseCode = buildErrorResult("Failed to launchBillingFlow().");
        }
        if (responseCode.getResponseCode() != 0) {
            ZLog.error("Billing", "purchase failed:"
                    + "\n\tsku:" + sku
                    + describeResponseCode(responseCode));
            pendingPurchaseSkus.remove(sku);
            notifyPurchaseSkuFailed(sku, describeError(responseCode));
        }
    }

    /**
     * Waits until no slot is null. The first non-OK result met in HashMap order clears the slots,
     * is reported, and triggers a retry of the same product lists. On full success the refresh is
     * re-posted after REFRESH_DELAY_MS, removing any earlier post first so only one refresh is
     * pending.
     */
    private synchronized void checkProductsComplete() {
        if (!productResponses.containsValue(null)) {
            for (BillingResult responseCode : productResponses.values()) {
                if (responseCode.getResponseCode() != 0) {
                    productResponses.clear();
                    threadManager.runOnGameThread(() -> reportProductsFailure(responseCode));
                    scheduleRetry(pendingProductsRequest);
                    return;
                }
            }

            productResponses.clear();
            threadManager.runOnGameThread(GoogleIapManager.this::onRequestProductsSucceeded);
            resetRetryDelay();
            if (pendingProductsRequest != null) {
                MAIN_HANDLER.removeCallbacks(pendingProductsRequest);
                MAIN_HANDLER.postDelayed(pendingProductsRequest, REFRESH_DELAY_MS);
            }
        }
    }

    /**
     * Reports a failed owned-purchases query, which native code sees as a failed restore.
     */
    private void reportRestoreFailure(@NonNull BillingResult responseCode) {
        onRestorePurchasesFailed(describeError(responseCode));
    }

    private void reportProductsFailure(@NonNull BillingResult responseCode) {
        onRequestProductsFailed(describeError(responseCode));
    }

    /**
     * Declared native: implemented outside Java and called here with the described error.
     */
    private native void onRequestProductsFailed(@NonNull String error);

    /**
     * Does nothing after cleanup. Earlier posts of the same Runnable object are removed first,
     * which only matches runnables kept in fields; lambdas built per call are new objects each
     * time. Starting at 1000 ms the delays run 1, 2, 4 and so on up to 512 seconds, and the next
     * doubling to 1024 seconds is capped at 900. The log shows whole seconds.
     */
    private synchronized void scheduleRetry(@NonNull Runnable retryRunnable) {
        if (!finalised) {
            ZLog.info("Billing", "Will retry in " + (retryDelayMs / 1000) + " seconds.");
            MAIN_HANDLER.removeCallbacks(retryRunnable);
            MAIN_HANDLER.postDelayed(retryRunnable, retryDelayMs);
            retryDelayMs = Math.min(retryDelayMs * 2, MAX_RETRY_DELAY_MS);
        }
    }

    /**
     * A successful history restore does not report success itself; it starts queryPurchases, and
     * checkPurchasesComplete reports success or failure for the whole chain.
     */
    private synchronized void checkRestoreComplete() {
        if (!restoreResponses.containsValue(null)) {
            for (BillingResult responseCode : restoreResponses.values()) {
                if (responseCode.getResponseCode() != 0) {
                    restoreResponses.clear();
                    threadManager.runOnGameThread(() -> reportRestoreFailedResponse(responseCode));
                    scheduleRetry(restoreTask);
                    return;
                }
            }

            restoreResponses.clear();
            queryPurchases();
        }
    }

    /**
     * Failure reported when queryPurchases cannot connect.
     */
    private void reportRestoreConnectionFailure() {
        onRestorePurchasesFailed(CONNECTION_FAILED_MESSAGE);
    }

    private void reportProductsConnectionFailure() {
        onRequestProductsFailed(CONNECTION_FAILED_MESSAGE);
    }

    /**
     * Failure reported when restorePurchases cannot connect.
     */
    private void reportRestoreConnectionFailureAlt() {
        onRestorePurchasesFailed(CONNECTION_FAILED_MESSAGE);
    }

    private void reportRestoreFailedResponse(@NonNull BillingResult responseCode) {
        onRestorePurchasesFailed(describeError(responseCode));
    }

    private native void onStoreLocaleDetected(@NonNull String storeLocale);

    private native void onRestorePurchasesSucceeded();

    private native void onRequestProductsSucceeded();

    private native void onRestorePurchasesFailed(@NonNull String error);

    /**
     * The result is stored even when the list is null, so an OK code with no list logs as an error
     * yet counts as success in the barrier.
     */
    private synchronized void handleRestoreResponse(@NonNull String skuType,
                                                    @NonNull BillingResult billingResult,
                                                    @Nullable List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        logResult(billingResult.getResponseCode() == 0 && purchaseHistoryRecordList != null,
                "onRestorePurchasesResponse: " + skuType
                        + describeResponseCode(billingResult)
                        + "\n\t" + skuType
                        + ": " + (purchaseHistoryRecordList != null ? purchaseHistoryRecordList.size() : null));
        restoreResponses.put(skuType, billingResult);
        checkRestoreComplete();
    }

    private native void onSetupFinished(boolean result);

    private native void onSkuDetailsReceived(@NonNull SkuDetails skuDetails);

    private native void onAcknowledgeSucceeded(@NonNull String sku);

    private native void onAcknowledgeFailed(@NonNull String sku,
                                            @NonNull String error);

    private native void onConsumeSucceeded(@NonNull String sku);

    private native void onConsumeFailed(@NonNull String sku,
                                        @NonNull String error);

    private native void onPurchaseCanceled(@NonNull String sku);

    private native void onPurchaseFailed(@NonNull String sku,
                                         @NonNull String error);

    private native void onPurchaseRestored(@NonNull String sku,
                                           @Nullable String orderId,
                                           @NonNull String developerPayload);

    private native void onPurchaseSucceeded(@NonNull String sku,
                                            @Nullable String orderId,
                                            @NonNull String developerPayload);

    /**
     * The token is removed before branching, so the retry scheduled on failure is not rejected by
     * the in-flight guard in acknowledgePurchase.
     */
    private synchronized void handleAcknowledgeResponse(@NonNull Purchase purchase,
                                                        @NonNull BillingResult billingResult) {
        boolean result = billingResult.getResponseCode() == 0;
        logResult(result, "onAcknowledgePurchaseResponse:" + describeResponseCode(billingResult)
                + "\n\ttoken: " + purchase.getPurchaseToken()
                + "\n\tskus: " + purchase.getSkus().toString());
        acknowledgingTokens.remove(purchase.getPurchaseToken());
        if (result) {
            onPurchaseAcknowledged(purchase);
        } else {
            failAcknowledgePurchase(purchase, describeError(billingResult));
        }
    }

    /**
     * Lets exception paths reuse the normal response handlers; the message becomes the debug text
     * that describeResponseCode appends.
     */
    private BillingResult buildErrorResult(@NonNull String message) {
        // 6: BillingResponseCode.ERROR
        return BillingResult.newBuilder()
                .setResponseCode(6)
                .setDebugMessage(message)
                .build();
    }

    /**
     * Trampolines like this give each async listener a named target and fix the type tag for the
     * shared handler.
     */
    private void onConsumeResult(@NonNull Purchase purchase,
                                 @NonNull BillingResult billingResult,
                                 @NonNull String purchaseToken) {
        handleConsumeResponse(purchase, billingResult, purchaseToken);
    }

    private void onAcknowledgeResult(@NonNull Purchase purchase,
                                     @NonNull BillingResult billingResult) {
        handleAcknowledgeResponse(purchase, billingResult);
    }

    private void onInAppPurchasesQueried(@NonNull BillingResult billingResult,
                                         @NonNull List<Purchase> purchasesList) {
        handlePurchasesResponse("inapp", billingResult, purchasesList);
    }

    private void onSubsPurchasesQueried(@NonNull BillingResult billingResult,
                                        @NonNull List<Purchase> purchasesList) {
        handlePurchasesResponse("subs", billingResult, purchasesList);
    }

    private void onInAppSkuDetailsResponse(@NonNull BillingResult billingResult,
                                           @Nullable List<SkuDetails> skuDetailsList) {
        handleSkuDetailsResponse("inapp", billingResult, skuDetailsList);
    }

    private void onSubsSkuDetailsResponse(@NonNull BillingResult billingResult,
                                          @Nullable List<SkuDetails> skuDetailsList) {
        handleSkuDetailsResponse("subs", billingResult, skuDetailsList);
    }

    private void onInAppHistoryResponse(@NonNull BillingResult billingResult,
                                        @Nullable List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        handleRestoreResponse("inapp", billingResult, purchaseHistoryRecordList);
    }

    private void onSubsHistoryResponse(@NonNull BillingResult billingResult,
                                       @Nullable List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
        handleRestoreResponse("subs", billingResult, purchaseHistoryRecordList);
    }

    /**
     * After a successful query, owned purchases go through onPurchasesUpdated before the slot is
     * filled. The stored result is the original one, with code 0, not the rewritten copy, so the
     * barrier counts it as success.
     */
    private synchronized void handlePurchasesResponse(@NonNull String skuType,
                                                      @NonNull BillingResult billingResult,
                                                      @Nullable List<Purchase> purchaseList) {
        logResult(
                (billingResult.getResponseCode() == 0) && (purchaseList != null),
                "onQueryPurchasesResponse: "
                        + skuType + describeResponseCode(billingResult)
                        + "\n\t" + skuType
                        + ": " + (purchaseList != null ? purchaseList.size() : null));
        BillingResult.Builder builder = BillingResult.newBuilder();
        builder.setResponseCode(billingResult.getResponseCode());
        builder.setDebugMessage(billingResult.getDebugMessage());
        // Owned purchases are reported as ITEM_ALREADY_OWNED so they are handled as restored.
        // A failed query is not passed on: onPurchasesUpdated would take it for the result of an
        // open purchase flow. checkPurchasesComplete reports it and retries.
        if (billingResult.getResponseCode() == 0) {
            builder.setResponseCode(7);
            onPurchasesUpdated(builder.build(), purchaseList);
        }
        purchaseResponses.put(skuType, billingResult);
        checkPurchasesComplete();
    }

    /**
     * Successful outcomes log at info level and failures at error level with the same message
     * text.
     */
    private static void logResult(boolean result,
                                  @NonNull String message) {
        if (result) {
            ZLog.info("Billing", message);
        } else {
            ZLog.error("Billing", message);
        }
    }

    /**
     * Same barrier rule as the product and restore checks: any non-OK type clears the slots,
     * reports a failed restore, and retries the query through queryTask; otherwise native code
     * hears restore success.
     */
    private synchronized void checkPurchasesComplete() {
        if (!purchaseResponses.containsValue(null)) {
            for (BillingResult responseCode : purchaseResponses.values()) {
                if (responseCode.getResponseCode() != 0) {
                    purchaseResponses.clear();
                    threadManager.runOnGameThread(() -> reportRestoreFailure(responseCode));
                    scheduleRetry(queryTask);
                    return;
                }
            }
            purchaseResponses.clear();
            threadManager.runOnGameThread(GoogleIapManager.this::onRestorePurchasesSucceeded);
        }
    }

    /**
     * Returns true only when the client is ready or its state is 2 (connected). While connecting,
     * or right after starting a connection, it returns false, and callers report failure and retry
     * once the connection has finished. After cleanup, or without a thread manager, it refuses
     * outright.
     */
    private synchronized boolean ensureConnected() {
        ZLog.info("Billing", "checkConnection:" + describeConnectionState(billingClient));
        if (finalised) {
            ZLog.error("Billing", "Billing client was finalised.");
            return false;
        }
        if (threadManager == null) {
            ZLog.error("Billing", "Thread manager is absent.");
            return false;
        }
        // 0: DISCONNECTED, 3: CLOSED
        if (billingClient == null
                || billingClient.getConnectionState() == 0
                || billingClient.getConnectionState() == 3) {
            // A closed client cannot be restarted, so a new one is built with this object as
            // purchases listener; without a context no client is built and no retry is scheduled
            // here.
            Context context = ServiceLocator.getInstance().getContext();
            if (context != null) {
                try {
                    billingClient =
                            BillingClient.newBuilder(context)
                                    .enablePendingPurchases()
                                    .setListener(this)
                                    .build();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ZLog.error("Billing", "Failed to BillingClient.build().");
                    // The synthesised setup failure makes onBillingSetupFinished notify native
                    // code and schedule a reconnect.
                    onBillingSetupFinished(buildErrorResult("Failed to BillingClient.build()."));
                    return false;
                }
            } else {
                ZLog.error("Billing", "Context is absent.");
                return false;
            }
        }
        if (billingClient.isReady()) {
            ZLog.info("Billing", "Billing client is ready.");
            return true;
        } else if (billingClient.getConnectionState() == 2) {
            ZLog.warn("Billing", "Billing client connected but not ready.");
            return true;
        } else if (billingClient.getConnectionState() == 1) {
            ZLog.info("Billing", "Billing client already connecting.");
            return false;
        } else {
            ZLog.info("Billing", "Connecting.");
            try {
                // The connection result arrives in onBillingSetupFinished, which reports it and
                // starts restoring on success.
                billingClient.startConnection(this);
            } catch (Exception ex) {
                ex.printStackTrace();
                ZLog.error("Billing", "Failed to startConnection().");
                onBillingSetupFinished(buildErrorResult("Failed to startConnection()."));
            }
            return false;
        }
    }

    /**
     * A token mismatch is only logged. Removal uses the requested token, so the in-flight guard is
     * cleared whatever token the library returned.
     */
    private synchronized void handleConsumeResponse(@NonNull Purchase purchase,
                                                    @NonNull BillingResult billingResult,
                                                    @NonNull String purchaseToken) {
        boolean result = billingResult.getResponseCode() == 0;
        logResult(result, "onConsumeResponse:" + describeResponseCode(billingResult)
                + "\n\ttoken: " + purchase.getPurchaseToken()
                + "\n\tskus: " + purchase.getSkus().toString());
        if (!purchase.getPurchaseToken().equals(purchaseToken)) {
            ZLog.log("Billing", "Inconsistent consume purchase token:"
                    + "\n\trequested:" + purchase.getPurchaseToken()
                    + "\n\tresponded:" + purchaseToken);
        }
        consumingTokens.remove(purchase.getPurchaseToken());
        if (result) {
            onConsumeSucceededFor(purchase);
        } else {
            failConsume(purchase, describeError(billingResult));
        }
    }

    /**
     * Each received detail is cached by sku and forwarded to native code one at a time before the
     * slot is filled. As with restore, an OK code with a null list counts as success in the
     * barrier.
     */
    private synchronized void handleSkuDetailsResponse(@NonNull String skuType,
                                                       @NonNull BillingResult billingResult,
                                                       @Nullable List<SkuDetails> skuDetailsList) {
        boolean isOk = (billingResult.getResponseCode() == 0) && (skuDetailsList != null);
        logResult(isOk, "onSkuDetailsResponse: " + skuType
                + describeResponseCode(billingResult)
                + "\n\t" + skuType
                + ": " + (skuDetailsList != null ? skuDetailsList.size() : null));
        if (isOk) {
            for (SkuDetails skuDetails : skuDetailsList) {
                ZLog.info("Billing", skuDetails.toString());
                skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                threadManager.runOnGameThread(() -> onSkuDetailsReceived(skuDetails));
            }
        }
        productResponses.put(skuType, billingResult);
        checkProductsComplete();
    }

    /**
     * Builds a JSON-shaped string holding the signature and the Base64 of the UTF-8 original JSON,
     * encoded with NO_WRAP so no line breaks enter the value. If reading the JSON throws, zero
     * bytes are encoded.
     */
    private String buildPurchasePayload (@NonNull Purchase purchase) {
        byte[] bytes;
        try {
            bytes = purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8);
        } catch (Exception ex) {
            bytes = new byte[0];
        }
        String encodedJson =
                Base64.encodeToString(bytes, Base64.NO_WRAP);
        String developerPayload =
                "{"
                        + "\"signature\" : \"" + purchase.getSignature() + "\", "
                        + "\"purchase-info\" : \"" + encodedJson + "\""
                        + "}";
        return developerPayload;
    }

    /**
     * Cleanup is final: finalised is never reset, so this instance neither reconnects nor retries
     * after the activity is destroyed.
     */
    @Subscribe
    public void onActivityDestroy(@NonNull GameActivityOnDestroyCalled event) {
        ZLog.info("Billing", "onActivityDestroy");
        cleanup();
    }

    /**
     * The first resume after a launched flow only clears the flag, leaving the result to
     * onPurchasesUpdated. Any other resume resets the delay and re-queries owned purchases, so
     * purchases whose state changed while the app was away are delivered as restored.
     */
    @Subscribe
    public void onActivityResume(@NonNull GameActivityOnResumeCalled event) {
        ZLog.info("Billing", "onActivityResume: " + (purchaseInProgress ? "skip" : "query purchases"));
        if (purchaseInProgress) {
            purchaseInProgress = false;
        } else {
            resetRetryDelay();
            queryPurchases();
        }
    }

    /**
     * onResult receives null when the store holds no purchase for the sku.
     */
    private interface PurchaseCallback {
        void onResult(@Nullable Purchase purchase);
    }

    /**
     * Receives a ready-made description, from the store result or from a local check.
     */
    private interface ErrorCallback {
        void onError(@NonNull String errorMessage);
    }

    private static final String CONNECTION_FAILED_MESSAGE = "Connection to store failed.";

    /**
     * Delay before the product lists are requested again after a successful load; 4 * 60 * 60 *
     * 1000 gives 14,400,000 ms.
     */
    private static final long REFRESH_DELAY_MS = 4L * 60L * 60L * 1000L; // 4 hours
    private static final long BASE_RETRY_DELAY_MS = 1000L; // 1 second
    /**
     * Cap for the doubling in scheduleRetry: 15 * 60 * 1000 gives 900,000 ms, which the eleventh
     * consecutive retry reaches.
     */
    private static final long MAX_RETRY_DELAY_MS = 15L * 60L * 1000L; // 15 minutes

    /**
     * Static, so every instance posts retries and refreshes to the same main-looper handler, and
     * cleanup on one instance clears posts from all.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Read once at construction; when null, init and ensureConnected refuse to work.
     */
    private final IThreadManager threadManager = ServiceLocator.getInstance().getService(IThreadManager.class);

    /**
     * Replaced by ensureConnected whenever it is null, disconnected or closed; other methods call
     * it only after ensureConnected succeeds, except the locale query and the subscriptions check.
     */
    private BillingClient billingClient = null;

    /**
     * Slots per product type: a null value means still waiting, and an empty map means no request
     * is open.
     */
    private final Map<String, BillingResult> productResponses = new HashMap<>();
    /**
     * Replaced on each requestProductsData call; hasConsumableItems reads it to choose between
     * acknowledging and reporting directly.
     */
    private final Set<String> consumableSkus = new HashSet<>();
    /**
     * Filled by product responses and read by every sku-based lookup; cleared when a new product
     * request starts.
     */
    private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    /**
     * Retry and refresh runnable for the latest product lists; kept in a field so the handler can
     * remove it by identity.
     */
    private Runnable pendingProductsRequest = null;
    /**
     * Skus with an open purchase flow, in launch order; onPurchasesUpdated blames the oldest one
     * when a result names no sku.
     */
    private final Set<String> pendingPurchaseSkus = new LinkedHashSet<>();
    /**
     * Set when a flow is launched and cleared by the next activity resume.
     */
    private boolean purchaseInProgress = false;
    private final Set<String> acknowledgingTokens = new HashSet<>();
    private final Set<String> consumingTokens = new HashSet<>();
    /**
     * Restore slots per type, with the same null-means-waiting rule as productResponses.
     */
    private final Map<String, BillingResult> restoreResponses = new HashMap<>();
    /**
     * Owned-purchase query slots per type, with the same rule; a non-empty map makes
     * queryPurchases return at once.
     */
    private final Map<String, BillingResult> purchaseResponses = new HashMap<>();
    /**
     * Current retry delay, doubled by scheduleRetry and reset on success.
     */
    private long retryDelayMs = BASE_RETRY_DELAY_MS;
    /**
     * Set only by cleanup; blocks reconnection and retry scheduling afterwards.
     */
    private boolean finalised = false;

    /**
     * Stable Runnable objects, so repeated scheduleRetry calls with them replace a pending post
     * instead of adding another.
     */
    private final Runnable connectTask = () -> ensureConnected();
    private final Runnable restoreTask = this::restorePurchases;
    private final Runnable queryTask = this::queryPurchases;

    /**
     * A null client prints as "null" by string concatenation; otherwise the numeric state and its
     * name are shown, for example "[2] CONNECTED".
     */
    private static @NonNull String describeConnectionState(@Nullable BillingClient billingClient) {
        if (billingClient == null) {
            return "\n\tconnection state:" + billingClient;
        }
        String connectionState = "\n\tconnection state: [" +
                billingClient.getConnectionState() +
                "] ";
        switch (billingClient.getConnectionState()) {
            case 2: {
                connectionState += "CONNECTED";
                break;
            }
            case 1: {
                connectionState += "CONNECTING";
                break;
            }
            case 3: {
                connectionState += "CLOSED";
                break;
            }
            case 0: {
                connectionState += "DISCONNECTED";
                break;
            }
            default: {
                connectionState += "UNKNOWN";
            }
        }
        return connectionState;
    }

    /**
     * For example, code 1 with an empty debug message gives "Error" followed by a new line and
     * "\tresponse code: [1] USER_CANCELED".
     */
    private static @NonNull String describeError(@NonNull BillingResult result) {
        return "Error" + describeResponseCode(result);
    }

    private static @NonNull String describeResponseCode(@NonNull BillingResult result) {
        String response = "\n\tresponse code: [" +
                result.getResponseCode() +
                "] ";
        switch (result.getResponseCode()) {
            case 0: {
                response += "OK";
                break;
            }
            case 1: {
                response += "USER_CANCELED";
                break;
            }
            case -3: {
                response += "SERVICE_TIMEOUT";
                break;
            }
            case -2: {
                response += "FEATURE_NOT_SUPPORTED";
                break;
            }
            case -1: {
                response += "SERVICE_DISCONNECTED";
                break;
            }
            case 2: {
                response += "SERVICE_UNAVAILABLE";
                break;
            }
            case 3: {
                response += "BILLING_UNAVAILABLE";
                break;
            }
            case 8: {
                response += "ITEM_NOT_OWNED";
                break;
            }
            case 7: {
                response += "ITEM_ALREADY_OWNED";
                break;
            }
            case 4: {
                response += "ITEM_UNAVAILABLE";
                break;
            }
            case 6: {
                response += "ERROR";
                break;
            }
            case 5: {
                response += "DEVELOPER_ERROR";
                break;
            }
            case 12: {
                response += "NETWORK_ERROR";
                break;
            }
            default: {
                response += "UNKNOWN";
            }
        }
        // The debug message line is added only when the message is non-empty, as with the
        // synthesised results from buildErrorResult.
        if (!result.getDebugMessage().isEmpty()) {
            response += "\n\tmessage: " + result.getDebugMessage();
        }
        return response;
    }
}
