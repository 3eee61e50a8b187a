/*
 * Passes the URI carried by the current activity's intent to native code. It does this once during
 * init and again on every NewIntentReceived event posted to the event bus. init registers the
 * subscription and cleanup removes it. A missing activity, intent or data URI is ignored silently.
 * Each call re-reads the activity's intent, so the same URI can be delivered more than once.
 */
package com.zf3.deeplink;

import services.ServiceLocator;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zf3.core.events.NewIntentReceived;

import org.greenrobot.eventbus.Subscribe;

public class DeeplinkDelegate {

    public void cleanup() {
        ServiceLocator.getInstance().getEventBus().unregister(this);
    }

    public void init() {
        ServiceLocator.getInstance().getEventBus().register(this);
        processIntentDeeplink();
    }

    private void processIntentDeeplink() {
        Activity currentActivity = ServiceLocator.getInstance().getActivity();
        if (currentActivity == null) {
            return;
        }

        Intent intent = currentActivity.getIntent();
        if (intent == null) {
            return;
        }

        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }

        openedWithDeeplink(uri.toString());
    }

    @Subscribe
    public void onNewIntent(NewIntentReceived event) {
        processIntentDeeplink();
    }

    private native void openedWithDeeplink(String uri);
}
