package com.ixvotix.plugins.googleconsent;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ixvotix.AdTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidGoogleConsentManagerTest.ShadowManager.class)
public class AndroidGoogleConsentManagerTest extends AdTestCase {
    @Implements(AndroidGoogleConsentManager.class)
    public static class ShadowManager {
        @Implementation
        protected void onGoogleConsentLoaded(boolean error) {
            calls.add("loaded " + error);
        }

        @Implementation
        protected void onGoogleConsentShown(boolean error) {
            calls.add("shown " + error);
        }

        @Implementation
        protected void onGoogleConsentCanRequestAds() {
            calls.add("canRequestAds");
        }
    }

    @Test
    public void consentFormInTheEeaAllowsAdsOnceAnswered() throws Exception {
        AndroidGoogleConsentManager manager = new AndroidGoogleConsentManager();
        manager.debugSetTestDeviceIds(new String[]{"hashed-id"});
        manager.debugSetGeography(true);
        manager.requestConsent();
        drain();
        assertEquals(asList("loaded false"), calls);
        assertTrue(manager.shouldShowModifyConsentButton());

        manager.tryShowConsentPopup();
        drain();
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        drain();
        assertEquals(asList("loaded false", "shown false", "canRequestAds"), calls);

        // the next session knows at once
        new AndroidGoogleConsentManager().requestConsent();
        assertEquals(asList("loaded false", "shown false", "canRequestAds", "canRequestAds"), calls);
    }

    @Test
    public void consentNotRequiredOutsideTheEea() throws Exception {
        AndroidGoogleConsentManager manager = new AndroidGoogleConsentManager();
        manager.debugSetGeography(false);
        manager.requestConsent();
        drain();
        assertFalse(manager.shouldShowModifyConsentButton());

        manager.tryShowConsentPopup();
        manager.showModifyConsentPopup();
        drain();
        assertEquals(asList("loaded false", "shown false", "canRequestAds", "shown true"), calls);
    }

    @Test
    public void failedRequestIsReported() throws Exception {
        goOnline(false);
        new AndroidGoogleConsentManager().requestConsent();
        drain();
        assertEquals(asList("loaded true"), calls);
    }
}
