/*
 * Stand-in for Google's User Messaging Platform (UMP) consent state, a consent service that is not
 * rebuilt. An update answers on the main thread and fails offline. Consent is required in the
 * EEA, the UK and Switzerland: where the debug geography says so, else where the device's locale
 * country lies (the service goes by the request's address). The state is kept in the app's
 * preferences, as the SDK keeps it, until reset(). The forms are in UserMessagingPlatform.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.AdService;

public class ConsentInformation {
    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    private static final List<String> REGULATED = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE",
            "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES",
            "SE", "IS", "LI", "NO", "GB", "CH");
    private static final String KEY_REGULATED = "regulated";
    private static final String KEY_OBTAINED = "obtained";

    private final Context context;
    private final SharedPreferences state;

    ConsentInformation(Context context) {
        this.context = context.getApplicationContext();
        state = this.context.getSharedPreferences("UserMessagingPlatform", Context.MODE_PRIVATE);
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener success, OnConsentInfoUpdateFailureListener failure) {
        AdService.post(() -> {
            if (!AdService.isOnline(context)) {
                failure.onConsentInfoUpdateFailure(new FormError(2, "No internet connection"));
                return;
            }
            int geography = parameters.debugGeography;
            boolean regulated = geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_DISABLED
                    ? REGULATED.contains(Locale.getDefault().getCountry())
                    : geography == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
            state.edit().putBoolean(KEY_REGULATED, regulated).apply();
            success.onConsentInfoUpdateSuccess();
        });
    }

    public boolean canRequestAds() {
        return state.contains(KEY_REGULATED) && (!state.getBoolean(KEY_REGULATED, true) || state.getBoolean(KEY_OBTAINED, false));
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        if (!state.contains(KEY_REGULATED))
            return PrivacyOptionsRequirementStatus.UNKNOWN;
        return state.getBoolean(KEY_REGULATED, true) ? PrivacyOptionsRequirementStatus.REQUIRED
                : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    public void reset() {
        state.edit().clear().apply();
    }

    boolean isConsentRequired() {
        return state.getBoolean(KEY_REGULATED, false) && !state.getBoolean(KEY_OBTAINED, false);
    }

    /** The user answered a consent form; either answer counts. */
    void setObtained() {
        state.edit().putBoolean(KEY_OBTAINED, true).apply();
    }
}
