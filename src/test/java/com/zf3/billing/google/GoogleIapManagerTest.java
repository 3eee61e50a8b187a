/*
 * Tests GoogleIapManager against a BillingClient whose store calls are answered by the Store
 * shadow, while the Engine shadow records each native callback as "name args" along with the
 * thread it ran on. setUp resets the shared static state, registers a new ThreadManager and the
 * application with ServiceLocator, and only then builds the manager. tearDown cleans up and checks
 * that callbacks arrived only on "GameThread". Store posts its answers to the main looper, so
 * drain idles that looper and then waits for a marker on the game thread. advance first moves the
 * looper clock to fire delayed retries and refreshes. instrumentedPackages lets Robolectric shadow
 * the billing library's classes.
 */
package com.zf3.billing.google;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Handler;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zf3.core.events.GameActivityOnResumeCalled;
import com.zf3.threads.IThreadManager;
import com.zf3.threads.ThreadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import services.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.android.billingclient",
        shadows = {GoogleIapManagerTest.Engine.class, GoogleIapManagerTest.Store.class})
public class GoogleIapManagerTest {
    // Empty SKU list for a category that a test leaves out.
    private static final String[] NONE = {};

    private ThreadManager threadManager;
    private GoogleIapManager iap;

    @Before
    public void setUp() {
        // These statics outlive each test instance, so they are reset here; otherwise one test's
        // purchases, sold item and failure count would carry into the next.
        Engine.calls.clear();
        Engine.threads.clear();
        Store.owned.clear();
        Store.sold = null;
        Store.failures = 0;
        threadManager = new ThreadManager();
        ServiceLocator.getInstance().register(IThreadManager.class, threadManager);
        ServiceLocator.getInstance().setApplication(RuntimeEnvironment.getApplication());
        // Built last, after the thread manager and application are registered.
        iap = new GoogleIapManager();
    }

    @After
    public void tearDown() {
        iap.cleanup();
        ServiceLocator.getInstance().release();
        // Every answer reaches the engine on the game thread.
        assertTrue(Engine.threads.toString(), Set.of("GameThread").containsAll(Engine.threads));
    }

    @Test
    public void storeCountryIsReportedAfterSetup() throws Exception {
        iap.init();
        drain();
        // After init the engine hears setup, the store country and a restore, in that order.
        assertEquals(List.of("setup true", "locale US", "restored"), Engine.calls);
    }

    @Test
    public void catalogueIsSentToTheEngineAndRefreshedEveryFourHours() throws Exception {
        start();
        // Each SKU comes back as one details callback, in argument order gem, noads, vip, followed
        // by a single products call.
        iap.requestProductsData(new String[]{"gem"}, new String[]{"noads"}, new String[]{"vip"});
        drain();
        List<String> catalogue = List.of("details gem", "details noads", "details vip", "products");
        assertEquals(catalogue, Engine.calls);

        Engine.calls.clear();
        // Four hours of looper time run the refresh, which repeats the same four calls.
        advance(Duration.ofHours(4));
        assertEquals(catalogue, Engine.calls);
    }

    @Test
    public void storeErrorIsReportedAndRetried() throws Exception {
        start();
        // Only the next query fails, answering code 2, so the catalogue request fails once and its
        // retry a second later succeeds.
        Store.failures = 1;
        iap.requestProductsData(new String[]{"gem"}, NONE, NONE);
        drain();
        assertEquals(List.of("productsFailed"), Engine.calls);

        advance(Duration.ofSeconds(1));
        assertEquals(List.of("productsFailed", "details gem", "products"), Engine.calls);
    }

    @Test
    public void paidPurchaseEndsAtTheSignatureCheck() throws Exception {
        startWithCatalogue();
        // launchBillingFlow adds this purchase to owned, so owned.get(0) below is the sold
        // purchase.
        Store.sold = purchase("noads", 0, false);
        iap.purchase("noads");
        drain();
        assertEquals(List.of("purchaseFailed noads invalid signature"), Engine.calls);
        assertFalse("refused, so not acknowledged", Store.owned.get(0).isAcknowledged());
    }

    @Test
    public void ownedPurchaseIsCheckedInsteadOfBoughtAgain() throws Exception {
        startWithCatalogue();
        Store.owned.add(purchase("noads", 0, false));
        Store.sold = purchase("noads", 0, false);
        iap.purchase("noads");
        drain();
        // No second flow: the owned purchase goes to the signature check, which refuses it.
        assertEquals(List.of("purchaseFailed noads invalid signature"), Engine.calls);
        // Still one owned purchase, so launchBillingFlow, which adds Store.sold to owned, never
        // ran.
        assertEquals(1, Store.owned.size());
        assertFalse(Store.owned.get(0).isAcknowledged());
    }

    @Test
    public void pendingPurchaseIsNotGranted() throws Exception {
        startWithCatalogue();
        // State 4 is pending, so the owned purchase is refused rather than granted.
        Store.owned.add(purchase("gem", 4, false));
        iap.purchase("gem");
        drain();
        assertEquals(List.of("purchaseFailed gem purchase is pending user action"), Engine.calls);

        // A flow that ends pending releases the engine as cancelled.
        Engine.calls.clear();
        Store.sold = purchase("noads", 4, false);
        iap.purchase("noads");
        drain();
        assertEquals(List.of("canceled noads"), Engine.calls);
    }

    @Test
    public void cancelledPurchaseIsReportedEvenAfterAFailedQuery() throws Exception {
        startWithCatalogue();
        iap.purchase("gem");
        shadowOf(getMainLooper()).runOneTask(); // the owned-purchase query: none, so the flow is queued
        // An owned-purchase query fails while the purchase sheet is open.
        Store.failures = 1;
        // With failures at 1, the next purchase query answers code 2, which the engine hears as
        // restoreFailed ahead of the cancel.
        iap.queryPurchases();
        drain();
        assertEquals(List.of("restoreFailed", "canceled gem"), Engine.calls);

        // A second later the retried query succeeds and reports restored.
        advance(Duration.ofSeconds(1));
        assertEquals(List.of("restoreFailed", "canceled gem", "restored"), Engine.calls);
    }

    @Test
    public void consumeAndAcknowledgeOwnedPurchases() throws Exception {
        startWithCatalogue();
        Store.owned.addAll(Arrays.asList(purchase("gem", 0, false), purchase("noads", 0, false)));
        // Consuming removes the owned purchase with gem's token, leaving only noads, as skusOwned
        // shows.
        iap.consume("gem");
        drain();
        assertEquals(List.of("consumed gem"), Engine.calls);
        assertEquals(List.of(List.of("noads")), skusOwned());

        Engine.calls.clear();
        iap.acknowledge("noads");
        drain();
        // Acknowledged, then re-read from the store and reported in its acknowledged state.
        assertEquals(List.of("acknowledged noads", "purchased noads"), Engine.calls);
        // Only noads is left after the consume, so index 0 is the acknowledged copy that Store put
        // in its place.
        assertTrue(Store.owned.get(0).isAcknowledged());
    }

    @Test
    public void restoreAndEveryResumeCheckOwnedPurchases() throws Exception {
        startWithCatalogue();
        // Even an already acknowledged purchase fails the signature check, and the restore still
        // finishes with restored.
        Store.owned.add(purchase("noads", 0, true));
        List<String> restore = List.of("purchaseFailed noads invalid signature", "restored");
        iap.restorePurchases();
        drain();
        assertEquals(restore, Engine.calls);

        Engine.calls.clear();
        // A resume event on the bus triggers the same check as restorePurchases.
        ServiceLocator.getInstance().getEventBus().post(new GameActivityOnResumeCalled());
        drain();
        assertEquals(restore, Engine.calls);
    }

    // Runs init and drops its setup callbacks, so tests compare only their own.
    private void start() throws Exception {
        iap.init();
        drain();
        Engine.calls.clear();
    }

    // Also loads details for gem and noads, then drops those callbacks too.
    private void startWithCatalogue() throws Exception {
        start();
        iap.requestProductsData(new String[]{"gem"}, new String[]{"noads"}, NONE);
        drain();
        Engine.calls.clear();
    }

    /** Runs the main looper's due work, then waits until the game thread has passed it on. */
    private void drain() throws InterruptedException {
        // Runs Store's posted answers and anything else due on the main looper.
        shadowOf(getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        // The countdown is queued on the game thread only after the main looper's answers have
        // been handled; await fails the test if it has not run within 5 seconds.
        threadManager.runOnGameThread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private void advance(Duration duration) throws InterruptedException {
        // Moves the main looper's clock forward, running delayed tasks due within the duration,
        // then drains.
        shadowOf(getMainLooper()).idleFor(duration);
        drain();
    }

    private static List<List<String>> skusOwned() {
        List<List<String>> skus = new ArrayList<>();
        for (Purchase purchase : Store.owned) {
            // getSkus gives a list per purchase, so the result is a list of lists such as
            // [[noads]].
            skus.add(purchase.getSkus());
        }
        return skus;
    }

    /** A purchase as the store's JSON gives it (state 0: purchased, 4: pending), with a signature. */
    static Purchase purchase(String sku, int state, boolean acknowledged) {
        try {
            // For sku "gem" this gives orderId "GPA.gem", productId "gem" and purchaseToken
            // "token-gem"; acknowledge and consume match purchases by token.
            return new Purchase("{\"orderId\":\"GPA." + sku + "\",\"productId\":\"" + sku
                    + "\",\"purchaseState\":" + state + ",\"purchaseToken\":\"token-" + sku
                    + "\",\"acknowledged\":" + acknowledged + "}", "c2lnbmVkIGJ5IHRoZSBzdG9yZQ==");
        } catch (Exception ex) {
            // The Purchase constructor can throw on bad JSON; the helper fails the test with that
            // cause instead of declaring it.
            throw new AssertionError(ex);
        }
    }

    /** The engine: each native callback as "name args", and the threads they arrive on. */
    @Implements(GoogleIapManager.class)
    public static class Engine {
        /**
         * Synchronized because callbacks come on the game thread while the test thread reads and
         * clears them.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        static final Set<String> threads = Collections.synchronizedSet(new HashSet<>());

        /**
         * Joins with single spaces: call("purchaseFailed", "noads", "invalid signature") records
         * "purchaseFailed noads invalid signature" together with the current thread's name.
         */
        private static void call(String... parts) {
            calls.add(String.join(" ", parts));
            threads.add(Thread.currentThread().getName());
        }

        @Implementation protected void onSetupFinished(boolean result) { call("setup", "" + result); }
        @Implementation protected void onStoreLocaleDetected(String country) { call("locale", country); }
        @Implementation protected void onSkuDetailsReceived(SkuDetails details) { call("details", details.getSku()); }
        @Implementation protected void onRequestProductsSucceeded() { call("products"); }
        /**
         * Error texts are dropped here and in the other failure callbacks except onPurchaseFailed,
         * so those checks match on the name alone.
         */
        @Implementation protected void onRequestProductsFailed(String error) { call("productsFailed"); }
        @Implementation protected void onRestorePurchasesSucceeded() { call("restored"); }
        @Implementation protected void onRestorePurchasesFailed(String error) { call("restoreFailed"); }
        @Implementation protected void onPurchaseSucceeded(String sku, String orderId, String payload) { call("purchased", sku); }
        @Implementation protected void onPurchaseRestored(String sku, String orderId, String payload) { call("purchaseRestored", sku); }
        @Implementation protected void onPurchaseCanceled(String sku) { call("canceled", sku); }
        @Implementation protected void onPurchaseFailed(String sku, String error) { call("purchaseFailed", sku, error); }
        @Implementation protected void onAcknowledgeSucceeded(String sku) { call("acknowledged", sku); }
        @Implementation protected void onAcknowledgeFailed(String sku, String error) { call("acknowledgeFailed", sku); }
        @Implementation protected void onConsumeSucceeded(String sku) { call("consumed", sku); }
        @Implementation protected void onConsumeFailed(String sku, String error) { call("consumeFailed", sku); }
    }

    /**
     * Paid only here: the store holds the test's purchases, a flow sells Store.sold (the stand-in's
     * unpaid flow when null), and the next Store.failures queries answer SERVICE_UNAVAILABLE.
     */
    @Implements(BillingClient.class)
    public static class Store {
        /**
         * Purchases the store holds for in-app queries; flows add to it, acknowledge replaces
         * entries and consume removes them.
         */
        static final List<Purchase> owned = new ArrayList<>();
        static Purchase sold;
        static int failures;

        /**
         * The BillingClient this shadow is attached to, needed to reach its real methods and
         * fields through reflector.
         */
        @RealObject
        private BillingClient client;

        private static BillingResult result(int responseCode) {
            return BillingResult.newBuilder().setResponseCode(responseCode).build();
        }

        /**
         * Each call while failures is positive uses one up: with failures at 1, the first call
         * returns true and sets it to 0, and later calls return false.
         */
        private static boolean failing() {
            if (failures == 0) {
                return false;
            }
            failures--;
            return true;
        }

        /**
         * Answers go through the main looper, so none arrives until the test idles it, as with an
         * asynchronous store.
         */
        private static void answer(Runnable answer) {
            new Handler(getMainLooper()).post(answer);
        }

        @Implementation
        protected void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            if (failing()) {
                // Code 2 is BillingResponseCode.SERVICE_UNAVAILABLE, and the details list is null
                // on failure.
                answer(() -> listener.onSkuDetailsResponse(result(2), null));
            } else {
                // Calls BillingClient's own method, bypassing this shadow.
                reflector(StandIn.class, client).querySkuDetailsAsync(params, listener);
            }
        }

        @Implementation
        protected void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
            // The failure and the purchase list are taken when the query is made, not when the
            // answer runs; only "inapp" queries see owned, and others get an empty list.
            BillingResult result = result(failing() ? 2 : 0);
            List<Purchase> purchases = new ArrayList<>(skuType.equals("inapp") ? owned : List.of());
            answer(() -> listener.onQueryPurchasesResponse(result, purchases));
        }

        @Implementation
        protected BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            if (sold == null) {
                // With nothing to sell, the library's own flow runs.
                return reflector(StandIn.class, client).launchBillingFlow(activity, params);
            }
            Purchase purchase = sold;
            // Added before the answer is posted, so a query run after this sees the new purchase.
            owned.add(purchase);
            // Reads BillingClient's private listener field, which receives the purchase update.
            PurchasesUpdatedListener listener = reflector(StandIn.class, client).getListener();
            answer(() -> listener.onPurchasesUpdated(result(0), List.of(purchase)));
            // The flow itself reports OK at once; the purchase arrives later through the looper.
            return result(0);
        }

        @Implementation
        protected void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
            // Each entry with the given token is replaced by an acknowledged, purchased copy of
            // its first SKU; the answer is OK even when nothing matched.
            for (int i = 0; i < owned.size(); i++) {
                if (owned.get(i).getPurchaseToken().equals(params.getPurchaseToken())) {
                    owned.set(i, purchase(owned.get(i).getSkus().get(0), 0, true));
                }
            }
            answer(() -> listener.onAcknowledgePurchaseResponse(result(0)));
        }

        @Implementation
        protected void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            // Removes every purchase with the token and answers OK with that token, whether or not
            // any matched.
            owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.getPurchaseToken()));
            answer(() -> listener.onConsumeResponse(result(0), params.getPurchaseToken()));
        }
    }

    // Reflector view of BillingClient: the @Direct methods run the real implementation rather than
    // the shadow's, and @Accessor reads the named field.
    @ForType(BillingClient.class)
    interface StandIn {
        @Direct
        void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener);

        @Direct
        BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

        @Accessor("listener")
        PurchasesUpdatedListener getListener();
    }
}
