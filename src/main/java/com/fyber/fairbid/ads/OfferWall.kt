package com.fyber.fairbid.ads

import android.app.Activity
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.fyber.Fyber
import com.fyber.fairbid.ConfigRequestBuilder
import com.fyber.fairbid.ConfigState
import com.fyber.fairbid.ConfigsRequester
import com.fyber.fairbid.DefaultOdtId
import com.fyber.fairbid.OdtIdResponse
import com.fyber.fairbid.OdtRequestType
import com.fyber.fairbid.ShowRequestCallback
import com.fyber.fairbid.ShowRequestContext
import com.fyber.fairbid.ShowTracker
import com.fyber.fairbid.VcListenerWrapper
import com.fyber.fairbid.VirtualCurrencyCallback
import com.fyber.fairbid.ads.offerwall.OfferWallListener
import com.fyber.fairbid.ads.offerwall.ShowOptions
import com.fyber.fairbid.ads.offerwall.VirtualCurrencyRequestOptions
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.concurrency.isTimeout
import com.fyber.fairbid.common.concurrency.withTimeout
import com.fyber.fairbid.internal.FairBidCore
import com.fyber.fairbid.internal.VirtualCurrencySettings
import com.fyber.fairbid.sdk.privacy.OfferWallPrivacyConsent
import com.fyber.fairbid.sdk.privacy.OfferWallPrivacyStandard
import com.fyber.requesters.OfferWallRequester
import com.fyber.requesters.RequestError
import com.fyber.requesters.VirtualCurrencyRequester
import com.fyber.user.User
import com.fyber.utils.FyberBaseUrlProvider
import com.fyber.utils.FyberLogger
import com.fyber.utils.StringUtils
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * This class provides access to the Offer Wall SDK.
 */
object OfferWall {

    private const val TAG = "OfferWall"

    /**
     * @hide
     * Internal use only
     */
    @VisibleForTesting
    internal val _isStarted = AtomicBoolean(false)

    /**
     * @hide
     * @return true if the SDK was started and is ready to be used. Otherwise, false.
     */
    @JvmStatic
    internal val isStarted: Boolean
        get() = _isStarted.get()

    // userId provided through the setter, used when starting the SDK
    private var pendingUserId: String? = null

    /**
     * The userId, if any, used to be part of the ad request.
     */
    @JvmStatic
    var userId: String?
        get() = Fyber.getConfigs()?.state?.userId
        set(value) {
            // Stored before any check, so start() can pass this value to the SDK even when the
            // configs are not ready yet.
            pendingUserId = value
            try {
                // When there are no configs yet, nothing else happens, and the value waits in
                // pendingUserId.
                Fyber.getConfigs()?.state?.let { configState ->
                    value?.let {
                        if (StringUtils.nullOrEmpty(it)) {
                            throw IllegalArgumentException("Invalid userId")
                        }
                        // Before the configs reach a started state, the value is only kept in
                        // pendingUserId, and the warning below is logged.
                        if (Fyber.getConfigs().state == ConfigState.NOT_STARTED) {
                            throw IllegalStateException(RequestError.SDK_NOT_STARTED.description)
                        } else {
                            configState.userId = it
                        }
                    }
                }
            } catch (ex: IllegalStateException) {
                // Only the not-started case is caught here. The IllegalArgumentException for an
                // empty userId reaches the caller.
                FyberLogger.w(TAG, "The SDK was not started yet, the provided userID value " +
                        "will be used upon the DT OfferWall SDK start.")
            }
        }

    /**
     * The desired logging level [LogLevel]
     */
    enum class LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR,
        OFF;

        /**
         * An empty companion object lets extension functions be declared on LogLevel.Companion.
         */
        companion object
    }

    // Offer Wall SDK settings
    private var gdprConsent: OfferWallPrivacyConsent.GDPR? = null
    private var ccpaConsent: OfferWallPrivacyConsent.CCPA? = null

    /**
     * @hide
     */
    @VisibleForTesting
    internal var odtConfigtimeoutInMs: Long = 5000L

    /**
     * @hide
     * Private handler for OdtId response
     */
    private fun handleOdtIdResult(response: OdtIdResponse?, error: Throwable?) {
        if (response != null) {
            response.get("one_dt_id", DefaultOdtId(null)).apply {
                // A missing "enabled" key counts as enabled, so the ODT request is made unless the
                // config turns it off.
                if (this["enabled", true]) {
                    FairBidCore.components.odtManager.request(OdtRequestType.OFFERWALL)
                } else {
                    FyberLogger.d(TAG, "Odt Id retrieval is disabled")
                }
            }
        }

        // If the config request did not answer within odtConfigtimeoutInMs (5000 ms by default),
        // the ODT id is still requested. Any other error, or a null response, requests nothing.
        if (isTimeout(error)) {
            FairBidCore.components.odtManager.request(OdtRequestType.OFFERWALL)
        }
    }

    /**
     * @hide
     * Removes consent information for the specified privacy standard.
     */
    @JvmStatic
    fun removeConsent(privacyStandard: OfferWallPrivacyStandard) {
        // Before start, the removal is only stored in the pending fields. start() then applies it.
        if (!isStarted) {
            when (privacyStandard) {
                OfferWallPrivacyStandard.CCPA -> {
                    ccpaConsent = null
                    FyberLogger.w(TAG, "CCPA string clearing is deprecated! No action performed.")
                }
                OfferWallPrivacyStandard.GDPR ->
                    gdprConsent = OfferWallPrivacyConsent.GDPR(false, true)
            }
        } else when (privacyStandard) {
            OfferWallPrivacyStandard.CCPA ->
                FyberLogger.w(TAG, "CCPA string clearing is deprecated! No action performed.")
            OfferWallPrivacyStandard.GDPR ->
                User.clearGdprConsentData(FairBidCore.context().applicationContext)
        }
    }

    /**
     * Sets default consent information for the corresponding privacy standard or laws.
     * Only the corresponding consent type will be processed if so configured in the dashboard.
     *
     * @param consent consent type
     */
    @JvmStatic
    fun setConsent(consent: OfferWallPrivacyConsent) {
        // After start, the consent is reported and applied at once. Before start, only the latest
        // value per standard is kept, and start() replays it.
        if (isStarted) {
            val components = FairBidCore.components
            components.analyticsReporter.reportConsent(consent)
            when (consent) {
                is OfferWallPrivacyConsent.CCPA ->
                    User.setIabUsPrivacyString(
                        consent.privacyString, components.contextReference.applicationContext
                    )
                is OfferWallPrivacyConsent.GDPR ->
                    User.setGdprConsent(
                        consent.consentGiven, components.contextReference.applicationContext
                    )
            }
        } else {
            when(consent) {
                is OfferWallPrivacyConsent.CCPA ->
                    ccpaConsent = consent
                is OfferWallPrivacyConsent.GDPR ->
                    gdprConsent = consent
            }
        }
    }

    /**
     * @hide
     * Set the desired logging level for the Offer Wall SDK
     * @param level The desired logging level [LogLevel]
     */
    @JvmStatic
    fun setLogLevel(level: LogLevel) {
        // OFF maps to null, which turns logging off completely. Any other level enables logging
        // and sets that level.
        when (level) {
            LogLevel.VERBOSE -> FyberLogger.Level.VERBOSE
            LogLevel.DEBUG -> FyberLogger.Level.DEBUG
            LogLevel.INFO -> FyberLogger.Level.INFO
            LogLevel.WARNING -> FyberLogger.Level.WARNING
            LogLevel.ERROR -> FyberLogger.Level.ERROR
            LogLevel.OFF -> null
        }?.let {
            FyberLogger.enableLogging(true)
            FyberLogger.setLoggingLevel(it)
        } ?: run {
            FyberLogger.enableLogging(false)
        }
    }

    /**
     * Requests a reward for completed transactions of the specified currency type.
     *
     * @param options optional set of parameters related to the request [VirtualCurrencyRequestOptions]
     */
    @JvmOverloads
    @JvmStatic
    fun requestCurrency(options: VirtualCurrencyRequestOptions = VirtualCurrencyRequestOptions()) {
        // Before start() this returns silently, and no callback is invoked.
        if (!isStarted) {
            return
        }

        val components = FairBidCore.components
        val clockHelper = components.clockHelper
        val vcListener = components.vcListener
        val analyticsReporter = components.analyticsReporter

        val foregroundActivity = components.contextReference.foregroundActivity

        // The wrapper gets the request start time, taken at this point.
        val vcListenerWrapper = VcListenerWrapper(
                vcListener,
                analyticsReporter,
                clockHelper.currentTimeMillis
        )

        val virtualCurrencyCallback = VirtualCurrencyCallback(options, vcListenerWrapper)

        // Reported before the activity check, so a request that then fails with
        // NULL_CONTEXT_REFERENCE is still counted.
        analyticsReporter.reportRequest(options)

        foregroundActivity?.let { activity ->
            VirtualCurrencyRequester.create(virtualCurrencyCallback)
                    .apply {
                        options.currencyId?.let { currencyId ->
                            forCurrencyId(currencyId)
                        }
                    }
                    .notifyUserOnReward(options.toastOnReward)
                    .request(activity)
        } ?: run {
            // With no foreground activity, the failure goes through the callback instead of being
            // thrown.
            virtualCurrencyCallback.onRequestError(RequestError.NULL_CONTEXT_REFERENCE)
        }
    }

    /**
     * Shows the Offer Wall activity with the desired advanced show options [ShowOptions]
     * @param showOptions optional set of parameters related to the current request [ShowOptions]
     * @param placementId optional placementId related to the current request [ShowOptions]
     */
    @JvmOverloads
    @JvmStatic
    fun show(showOptions: ShowOptions = ShowOptions(), placementId: String? = null) {
        // Before start() this returns silently, and no listener is called.
        if (!isStarted) {
            return
        }

        val components = FairBidCore.components

        val requestContext = ShowRequestContext(
                components.clockHelper,
                components.offerWallListener,
                components.analyticsReporter,
                components.contextReference,
                components.odtManager)


        // Read once, so the analytics flag and the "one_dtid" parameter always agree.
        val odtId = requestContext.odtManager.odtIdProvider.odtIdInfo.id

        requestContext.analyticsReporter.reportShow(
                showOptions,
                placementId,
                odtId.isNotEmpty()
        )

        // The destructuring follows ShowRequestContext's component order. The fifth component,
        // odtManager, is not needed here.
        requestContext.let { (
            clockHelper, offerWallListener, analyticsReporter, contextReference, _) ->
            val tracker = ShowTracker(
                    offerWallListener,
                    analyticsReporter,
                    clockHelper.currentTimeMillis,
                    showOptions
            )

            OfferWallRequester.create(ShowRequestCallback(tracker, placementId, requestContext))
                    .apply {
                        placementId?.let {
                            withPlacementId(it)
                        }
                    }
                    .closeOnRedirect(showOptions.closeOnRedirect)
                    .addParameters(showOptions.customParams)
                    .apply {
                        // The parameter is only sent for a non-empty id.
                        if (odtId.isNotEmpty()) {
                            addParameter("one_dtid", odtId)
                        }
                    }
                    .request(contextReference.foregroundActivity)
        }
    }

    /**
     * Starts the OfferWall SDK with app id, offerWallListener and default app configs.
     * @param activity current activity
     * @param appId unique identifier of the app
     * @param offerWallListener OfferWallListener to set
     * @param withoutAdId
     * {@code true} => ADID won't be used in the current SDK session,
     * {@code false} otherwise
     * @param virtualCurrencySettings set of settings needed
     * for the [VirtualCurrencyRequester] to function properly
     * @see requestCurrency
     */
    @JvmStatic
    @JvmOverloads
    fun start(
            activity: Activity,
            appId: String,
            offerWallListener: OfferWallListener,
            withoutAdId: Boolean = false,
            virtualCurrencySettings: VirtualCurrencySettings? = null,
    ) {
        // A second call does nothing, even with a different appId or listener.
        if (isStarted) {
            return
        }

        val components = FairBidCore.components
        val vcListener = components.vcListener

        // Set first, because the consent replay below reads the application context from this
        // reference.
        components.contextReference.setContextReference(activity)

        // A null or empty token counts as no security token.
        val hasSecurityToken =
                virtualCurrencySettings?.token?.let { it.isNotEmpty() } ?: false
        components.startOptions.set(OfferWallStartOptions(
                appId = appId,
                hasSecurityToken = hasSecurityToken,
                withoutAdId = withoutAdId,
        ))

        // The flag is set before the stored consents are replayed, so setConsent and removeConsent
        // take their started branch and apply the values now instead of storing them again.
        _isStarted.compareAndSet(false, true)

        // Set pre-start consent or remove it
        ccpaConsent?.let {
            // A pending consent that asks to be cleared on init is removed instead of applied.
            if (it.clearConsentOnInit) {
                removeConsent(OfferWallPrivacyStandard.CCPA)
            } else {
                setConsent(it)
            }
        }

        gdprConsent?.let {
            if (it.clearConsentOnInit) {
                removeConsent(OfferWallPrivacyStandard.GDPR)
            } else {
                setConsent(it)
            }
        }

        // Set the new OfferWallListener
        components.offerWallListener.set(offerWallListener)

        // Set the new VcListener
        virtualCurrencySettings?.let { vcListener.set(virtualCurrencySettings.virtualCurrencyListener) }

        // Initialize SDK
        try {
            Fyber.with(appId, activity).apply {
                virtualCurrencySettings?.let {
                    withSecurityToken(it.token)
                }
                if (withoutAdId) {
                    this.withoutAdId()
                }

                // The userId given before start is passed to the SDK here.
                val userId = pendingUserId
                if (userId != null) {
                    withUserId(userId)
                }

                start()
            }

            // Request and handle OdtId
            val executor = components.executor()
            val configs = Fyber.getConfigs()
            // The config request is bounded by odtConfigtimeoutInMs. Its result, or the timeout,
            // goes to handleOdtIdResult on the same executor.
            ConfigsRequester.request(
                    configs,
                    executor,
                    ConfigRequestBuilder(
                            FyberBaseUrlProvider.getBaseUrl("configs"),
                            configs.state
                    ).sendDeviceData(true).sendUserId(true)
            ).withTimeout(executor, odtConfigtimeoutInMs, TimeUnit.MILLISECONDS)
                    .addListener(SettableFuture.Listener(this::handleOdtIdResult), executor)

            // Only reached when the SDK start above threw nothing.
            components.analyticsReporter.reportStart()
        } catch (ex: IllegalArgumentException) {
            // Not started: show and requestCurrency stay off, and start can be called again.
            _isStarted.set(false)
            // The stack trace is turned into a string so it can go into one log entry.
            val stackTraceAsString = StringWriter().also {
                ex.printStackTrace(PrintWriter(it))
            }.buffer.toString()
            Log.e(
                    TAG, """SDK did not start. You won't be able to show the Offer Wall nor request Virtual Currency: 
                    |$stackTraceAsString""".trimMargin())
        }
    }
}
