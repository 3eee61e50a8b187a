package com.draratix.android.sdk.core;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.draratix.android.sdk.consent.ConsentStatus;
import com.draratix.android.sdk.placement.Placement;

import java.util.Set;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

/**
 * Exposes functionality of the DraraTix Android SDK.
 */
@Keep
public interface DraraTixIf {
    /**
     * Initializes the DraraTix Android SDK with a [distributorId] and provides a
     * [listener] for the result.
     *
     * @param context the android application's context
     * @param distributorId the distributor id
     * @param listener called with the result of initialization
     */
    void initialize(@NonNull Context context,
                    @NonNull String distributorId,
                    @NonNull DraraTixInitializationListener listener);

    /**
     * Initializes the DraraTix Android SDK with a [distributorId].
     *
     * @param context the android application's context
     * @param distributorId the distributor id
     * @return [InitResult] result of initialization
     */
    @Nullable
    Object initialize(@NonNull Context context,
                      @NonNull String distributorId,
                      @NonNull Continuation<? super InitResult> continuation);

    /**
     * Initializes the DraraTix Android SDK with a [distributorId] and provides a
     * [listener] for the result.
     *
     * @param context the android application's context
     * @param distributorId the distributor id
     * @param listener called with the result of initialization
     */
    void initialize (@NonNull Context context,
                    @NonNull String distributorId,
                    @NonNull Function1<? super InitResult, Unit> listener );

    /**
     * Returns the current state of the initialization process.
     * @return The [DraraTixState] of the initialization process.
     */
    @NonNull
    DraraTixState getInitializationState();

    /**
     * Returns the placement for the given [placementName].
     * @param placementName the given placement name
     * @return an instance of the class [Placement]
     */
    @NonNull
    Placement getPlacement(@NonNull String placementName);

    /**
     * Returns the set of placements.
     * @return set of Placements
     */
    @NonNull
    Set<Placement> getPlacements();

    /**
     * Marks the user as age restricted or not.
     *
     * @param enabled [Boolean] indicating if the user is age restricted
     */
    void setAgeRestrictedUser(boolean enabled);

    /**
     * Updates the [ConsentStatus] used by the DraraTix Android SDK.
     * @param consentStatus the publisher's [ConsentStatus]
     */
    void setConsentStatus(@NonNull ConsentStatus consentStatus);

    /**
     * Puts the DraraTix Android SDK into test mode.
     */
    void enableTestMode();

    /**
     * Returns the session token.
     *
     * @return the current session token
     */
    @Nullable
    String sessionToken();

    /**
     * Sets the audio ad listener to receive the callbacks for audio start and audio end.
     *
     * @param listener the audio ad listener
     */
    void setAudioAdListener(@Nullable DraraTixAudioAdListener listener);

    /**
     * Sets the unity version.
     * @param unityVersion the unity version
     */
    void setUnityVersion(@Nullable String unityVersion);

    /**
     * Sets information about the mediation provider.
     * @param version mediation sdk version
     * @param adapterVersion adapter version
     * @param mediationName mediation sdk name
     */
    void setMediationProvider(
        @Nullable String version,
        @Nullable String adapterVersion,
        @Nullable String mediationName
    );

    /**
     * Sets an extra to be included in the user data.
     *
     * @param key the key to add to the user extras
     * @param value the value to add to the user extras
     */
    void setUserExtras(@NonNull String key, @Nullable String value);

    /**
     * Listener, to be implemented by the Publisher, to be notified of initialization results.
     */
    @Keep
    interface DraraTixInitializationListener {
        void onInitialized(@NonNull InitResult result);
    }

    /**
     * Listener, to be implemented by the Publisher, to be notified of the audio ad start and end.
     */
    @Keep
    interface DraraTixAudioAdListener {
        /**
         * Neither method has a default body, so every implementation must supply both, even one
         * that only needs one of them.
         */
        void onAdAudioStart();
        /**
         * This is paired with onAdAudioStart by name only. Nothing here fixes their order or
         * count, so an implementation should not assume every start is followed by an end.
         */
        void onAdAudioEnd();
    }
}
