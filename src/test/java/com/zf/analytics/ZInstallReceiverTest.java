/*
 * Sends the Play Store's INSTALL_REFERRER broadcast to this package and idles the main looper so
 * the manifest's receiver runs, then reads what ZInstallReceiver kept. Of the referrer's keys,
 * only the utm_ ones in the example are kept, and a broadcast with no utm_ keys or no referrer
 * extra keeps nothing.
 */
package com.zf.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The Play Store's install referrer reaches the manifest's receiver, which keeps its UTM keys. */
@RunWith(RobolectricTestRunner.class)
public class ZInstallReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void install(String referrer) {
        // setPackage limits delivery to this app's own receivers.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName());
        if (referrer != null)
            intent.putExtra("referrer", referrer);
        context.sendBroadcast(intent);
        // Idling runs the receiver before the test reads what it kept.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void referrerUtmKeysAreKept() {
        install("utm_source=news&utm_campaign=spring&gclid=x1&utm_medium=mail");
        Map<String, String> utm = new ZInstallReceiver().getUtmParams(context);
        // gclid is dropped, and the kept keys print in sorted order: campaign, medium, source, not
        // the order they were sent in.
        assertEquals("{utm_campaign=spring, utm_medium=mail, utm_source=news}", utm.toString());
    }

    @Test
    public void referrerWithoutUtmKeysOrExtrasKeepsNothing() {
        install("gclid=x1&ref=friend");
        // The second broadcast has no referrer extra; the result stays empty and nothing fails.
        install(null);
        assertTrue(new ZInstallReceiver().getUtmParams(context).isEmpty());
    }
}
