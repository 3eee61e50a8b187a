/*
 * Tests `AndroidGoogleConsentManager` through a shadow that records its loaded, shown and
 * can-request-ads callbacks with their error flags. Inside the EEA the consent form loads, a
 * modify-consent button is offered, and answering the form allows ads; a later manager then
 * reports this at once, without idling. Outside the EEA no form is needed: ads are allowed when
 * the popup is tried, and asking to modify consent reports an error. Offline, the consent request
 * reports a load error.
 */
package com.ixvotix.plugins.googleconsent;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ixvotix.core.AdTestEnvironment;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@Config(shadows = AndroidGoogleConsentManagerTest.ShadowManager.class)
public class AndroidGoogleConsentManagerTest extends AdTestEnvironment {
    @Implements(AndroidGoogleConsentManager.class)
    public static class ShadowManager {
        /**
         * The flag is true when the load failed, so "loaded false" means success.
         */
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
    public void consentFormInTheEeaAllowsAdsOnceAnswered() {
        AndroidGoogleConsentManager manager = new AndroidGoogleConsentManager();
        // Test device ids and forced geography make the consent outcome fixed for the test.
        manager.debugSetTestDeviceIds(new String[]{"hashed-id"});
        manager.debugSetGeography(true);
        manager.requestConsent();
        idleMain();
        assertEquals(asList("loaded false"), calls);
        assertTrue(manager.shouldShowModifyConsentButton());

        manager.tryShowConsentPopup();
        idleMain();
        // The form is shown as an AlertDialog, taken from Robolectric's record of the latest
        // dialog.
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Clicking the negative button answers the form, which then reports it was shown and that
        // ads may be requested.
        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleMain();
        assertEquals(asList("loaded false", "shown false", "canRequestAds"), calls);

        // the next session knows at once
        new AndroidGoogleConsentManager().requestConsent();
        // No `idleMain` before the assert, so the stored answer must be reported during
        // `requestConsent` itself.
        assertEquals(asList("loaded false", "shown false", "canRequestAds", "canRequestAds"), calls);
    }

    @Test
    public void consentNotRequiredOutsideTheEea() {
        AndroidGoogleConsentManager manager = new AndroidGoogleConsentManager();
        manager.debugSetGeography(false);
        manager.requestConsent();
        idleMain();
        assertFalse(manager.shouldShowModifyConsentButton());

        // Outside the EEA, trying the popup reports "shown false" and at once allows ads.
        manager.tryShowConsentPopup();
        // With no modify-consent option, this is reported as "shown true", the error case.
        manager.showModifyConsentPopup();
        idleMain();
        assertEquals(asList("loaded false", "shown false", "canRequestAds", "shown true"), calls);
    }

    @Test
    public void failedRequestIsReported() {
        setOnline(false);
        new AndroidGoogleConsentManager().requestConsent();
        idleMain();
        // Offline, the consent request reports its load with the error flag set.
        assertEquals(asList("loaded true"), calls);
    }
}
