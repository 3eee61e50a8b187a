/*
 * Drives the Google User Messaging Platform consent flow for native code. The constructor prepares
 * request parameters and a debug-settings builder and fetches the ConsentInformation for the
 * current activity. The debug setters feed that builder and must run before requestConsent, which
 * starts the asynchronous consent-info update, drops the builder and reports the outcome through
 * onGoogleConsentLoaded. The two popup methods post form display to the UI thread, and each
 * dismissal reports onGoogleConsentShown. onGoogleConsentCanRequestAds can fire both from
 * requestConsent and from consent-form dismissal.
 */
package com.ixvotix.plugins.googleconsent;

import services.ServiceLocator;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.zf3.core.ZLog;
import com.zf3.threads.IThreadManager;

public class AndroidGoogleConsentManager {

    private static final String TAG = "GoogleConsent";

    /**
     * Final and reused: each debug setter rebuilds the whole debug settings and stores them here.
     * Geography and test device ids therefore accumulate until requestConsent builds the
     * parameters.
     */
    private final ConsentRequestParameters.Builder requestParamsBuilder;
    private final ConsentInformation consentInformation;
    /**
     * Non-final because requestConsent sets it to null; after that the debug setters only log an
     * error and return.
     */
    private ConsentDebugSettings.Builder debugSettingsBuilder;

    public AndroidGoogleConsentManager() {
        requestParamsBuilder =
                new ConsentRequestParameters.Builder()
                        .setTagForUnderAgeOfConsent(false);

        debugSettingsBuilder = new ConsentDebugSettings.
                Builder(ServiceLocator.getInstance().getActivity());

        consentInformation = UserMessagingPlatform.getConsentInformation(ServiceLocator.getInstance().getActivity());
    }

    // Callbacks
    private native void onGoogleConsentLoaded(boolean error);
    private native void onGoogleConsentShown(boolean error);
    private native void onGoogleConsentCanRequestAds();

    public void debugResetConsent() {
        consentInformation.reset();
    }

    public void debugSetGeography(boolean inEEA) {
        if (debugSettingsBuilder == null) {
            ZLog.error(TAG, "Call this function before 'ApplicationDidFinishLaunching' event.");
            return;
        }

        debugSettingsBuilder.setDebugGeography(
                inEEA ? ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA
                        : ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA
        );

        requestParamsBuilder.setConsentDebugSettings(debugSettingsBuilder.build());
    }

    /**
     * An empty array adds no ids but still reapplies the settings; a null array throws in the
     * loop.
     */
    public void debugSetTestDeviceIds(String[] hashedIds) {
        if (debugSettingsBuilder == null) {
            ZLog.error(TAG, "Call this function before 'ApplicationDidFinishLaunching' event.");
            return;
        }

        for (var hashedId : hashedIds)
            debugSettingsBuilder.addTestDeviceHashedId(hashedId);

        requestParamsBuilder.setConsentDebugSettings(debugSettingsBuilder.build());
    }

    private void onConsentInfoLoaded() {
        onGoogleConsentLoaded(false);
    }

    private void onConsentInfoFailed(FormError formError) {
        ZLog.error(TAG, String.format("Error [%s]: %s", formError.getErrorCode(), formError.getMessage()));
        onGoogleConsentLoaded(true);
    }

    public void requestConsent() {
        // The parameters are built now, so debug settings must already be set; the update result
        // arrives later through the two method references.
        consentInformation.requestConsentInfoUpdate(
                ServiceLocator.getInstance().getActivity(),
                requestParamsBuilder.build(),
                this::onConsentInfoLoaded,
                this::onConsentInfoFailed
        );

        // Clearing, since we don't need it anymore
        debugSettingsBuilder = null;

        // Checked right after starting the update, before it reports, so it reads the consent
        // state the SDK already holds.
        if (consentInformation.canRequestAds())
            onGoogleConsentCanRequestAds();

    }

    public boolean shouldShowModifyConsentButton()
    {
        // Any status other than REQUIRED, including the one the SDK reports before consent info
        // has loaded, gives false.
        return consentInformation.getPrivacyOptionsRequirementStatus() ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void showModifyConsentPopup() {
        ServiceLocator.getInstance().getService(IThreadManager.class).runOnUIThread(this::showPrivacyOptionsForm);
    }

    public void tryShowConsentPopup() {
        ServiceLocator.getInstance().getService(IThreadManager.class).runOnUIThread(this::loadConsentForm);
    }

    private void showPrivacyOptionsForm() {
        UserMessagingPlatform.showPrivacyOptionsForm(
            ServiceLocator.getInstance().getActivity(),
            this::onPrivacyFormDismissed
        );
    }

    /**
     * When no form is required, the SDK still invokes the listener, so onGoogleConsentShown is
     * reported even though nothing appeared.
     */
    private void loadConsentForm() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                ServiceLocator.getInstance().getActivity(),
                this::onConsentFormDismissed
        );
    }

    private void onPrivacyFormDismissed(FormError formError) {
        if(formError != null)
            ZLog.error(TAG, String.format("Error [%s]: %s", formError.getErrorCode(), formError.getMessage()));

        // The flag passed is true only when the SDK handed back a FormError.
        onGoogleConsentShown(formError != null);
    }

    private void onConsentFormDismissed(FormError formError) {
        if(formError != null)
            ZLog.error(TAG, String.format("Error [%s]: %s", formError.getErrorCode(), formError.getMessage()));

        ZLog.debug(TAG, "canRequestAds: " + consentInformation.canRequestAds());
        onGoogleConsentShown(formError != null);

        // Reported when the consent form flow ends with ads allowed
        if (consentInformation.canRequestAds())
            onGoogleConsentCanRequestAds();
    }
}
