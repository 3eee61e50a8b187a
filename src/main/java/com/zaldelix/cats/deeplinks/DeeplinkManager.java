/*
 * Forwards deep-link URIs to native code. On each new-intent event it reads the data URI from the
 * intent the activity currently holds and passes it to onDeeplink, skipping intents that have no
 * URI. It listens on the event bus from construction until the main activity is destroyed.
 */
package com.zaldelix.cats.deeplinks;

import services.ServiceLocator;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.NewIntentReceived;

import org.greenrobot.eventbus.Subscribe;

public class DeeplinkManager
{
    public DeeplinkManager()
    {
        ServiceLocator.getInstance().getEventBus().register(this);
        Log.d("deeplink", "DeeplinkManager registered :)");
    }

    @Subscribe
    public void onMainActivityDestroyed(GameActivityOnDestroyCalled event)
    {
        ServiceLocator.getInstance().getEventBus().unregister(this);
    }

    @Subscribe
    public void onNewIntent(NewIntentReceived event)
    {
        Log.d("deeplink", "DeeplinkManager onNewIntent ^_^");

        final Activity activity = ServiceLocator.getInstance().getActivity();
        final Uri uri = activity.getIntent().getData();
        if (uri == null)
        {
            return;
        }
        Log.d("deeplink", "DeeplinkManager onNewIntent with uri != null");

        onDeeplink(uri);
    }

    /**
     * Implemented in native code; receives the Uri as a plain Object.
     */
    private native void onDeeplink(Object uri);
}
