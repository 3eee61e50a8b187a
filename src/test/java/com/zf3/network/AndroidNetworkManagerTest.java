/*
 * Drives AndroidNetworkManager against Robolectric shadows of the activity it finds through the
 * ServiceLocator. It maps connectivity state to a numeric network type, opens URLs through
 * whichever app resolves a VIEW intent, and opens pages in WebViewActivity. The tests assert that
 * this activity loads the page, runs the given script once the page finishes, finishes itself on
 * pause, and follows an intent link only to a web fallback address. The locator is released after
 * each test.
 */
package com.zf3.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import services.ServiceLocator;

@RunWith(RobolectricTestRunner.class)
public class AndroidNetworkManagerTest {
    private Activity activity;
    private final AndroidNetworkManager manager = new AndroidNetworkManager();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).create().get(); // not started: no ANR watchdog
        ServiceLocator.getInstance().setActivity(activity);
    }

    @After
    public void tearDown() {
        // Releasing the locator stops the activity registered here from leaking into the next
        // test.
        ServiceLocator.getInstance().release();
    }

    private static NetworkInfo connected(int type) {
        // Builds a connected NetworkInfo of the given type, so each check can swap the active
        // network.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void networkTypeFollowsTheActiveNetwork() {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        cm.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI));
        assertEquals(1, manager.networkType());
        cm.setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE_HIPRI));
        // Expected mapping: Wi-Fi gives 1 and the mobile HIPRI type gives 3.
        assertEquals(3, manager.networkType());

        cm.setActiveNetworkInfo(null);
        // With no active network and the VPN entry cleared, the type is expected to be -1.
        cm.setNetworkInfo(ConnectivityManager.TYPE_VPN, null);
        assertEquals(-1, manager.networkType());
        cm.setNetworkInfo(ConnectivityManager.TYPE_VPN, connected(ConnectivityManager.TYPE_VPN));
        // With still no active network, a connected VPN entry is expected to give 4, so the
        // manager falls back to the VPN entry.
        assertEquals(4, manager.networkType());
    }

    @Test
    public void openUrlStartsTheAppThatHandlesIt() {
        String url = "https://127.0.0.1/news";
        // No app resolves the intent yet, so openUrl is expected to return false and start
        // nothing.
        assertFalse(manager.openUrl(url));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // Registers a handler for exactly the VIEW intent on this Uri, which is what lets the
        // package manager resolve the second attempt.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);

        assertTrue(manager.openUrl(url));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
    }

    @Test
    public void webViewShowsThePageInjectsTheScriptAndClosesOnPause() {
        assertTrue(manager.openInWebView("http://127.0.0.1/help", "window.cats = 1;"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The page and script travel in the intent, which is expected to target WebViewActivity.
        assertEquals(new ComponentName(activity, WebViewActivity.class), started.getComponent());

        // Only create is run, which is enough to build the WebView as the first child of the
        // content frame.
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, started).create();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        WebView webView = (WebView) content.getChildAt(0);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("http://127.0.0.1/help", shadow.getLastLoadedUrl());

        // Robolectric's WebView loads nothing, so the client's onPageFinished is called by hand to
        // trigger the script injection.
        shadow.getWebViewClient().onPageFinished(webView, "http://127.0.0.1/help");
        assertEquals("window.cats = 1;", shadow.getLastEvaluatedJavascript());

        controller.pause();
        // Pausing is expected to finish the activity, not just hide it.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void anIntentLinkLoadsOnlyAWebFallbackAddress() {
        Intent intent = new Intent(activity, WebViewActivity.class).putExtra("url", "http://127.0.0.1/help");
        WebViewActivity webActivity = Robolectric.buildActivity(WebViewActivity.class, intent).create().get();
        WebView webView = (WebView) ((ViewGroup) webActivity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = shadowOf(webView);

        // The link is expected to be consumed (true). Its javascript: fallback is not loaded, so
        // the last loaded URL stays the initial page.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView,
                "intent://scan#Intent;scheme=cats;S.browser_fallback_url=javascript%3Aalert(1);end"));
        assertEquals("http://127.0.0.1/help", shadow.getLastLoadedUrl());
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView,
                "intent://scan#Intent;scheme=cats;S.browser_fallback_url=https%3A%2F%2F127.0.0.1%2Fstore;end"));
        // An https fallback is percent-decoded and loaded in place of the link.
        assertEquals("https://127.0.0.1/store", shadow.getLastLoadedUrl());
    }
}
