/*
 * Stand-in for Google's User Messaging Platform (UMP) forms (see ConsentInformation). A form is a
 * dialog whose either answer obtains consent; its listener hears of it on the main thread.
 */
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import standin.AdService;

public class UserMessagingPlatform {
    /** Each one reads and writes the same stored state. */
    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        // This stub loads nothing before showing its form, so the listener never receives a load
        // error, unlike the UMP SDK, which fetches the form over the network and reports a failed
        // load to the listener.
        if (getConsentInformation(activity).isConsentRequired())
            showForm(activity, listener);
        else
            AdService.post(() -> listener.onConsentFormDismissed(null));
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        if (getConsentInformation(activity).getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED)
            showForm(activity, listener);
        else
            AdService.post(() ->
                    listener.onConsentFormDismissed(new FormError(3, "Privacy options form is not required")));
    }

    private static void showForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation consentInformation = getConsentInformation(activity);
        new AlertDialog.Builder(activity)
                .setMessage("May this app use your data to personalise its ads?")
                .setPositiveButton("Consent", (dialog, which) -> {
                    consentInformation.setObtained();
                    listener.onConsentFormDismissed(null);
                })
                .setNegativeButton("Do not consent", (dialog, which) -> {
                    consentInformation.setObtained();
                    listener.onConsentFormDismissed(null);
                })
                .setCancelable(false)
                .show();
    }
}
