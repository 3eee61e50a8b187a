/*
 * Starts the LevelPlay SDK once, when the ad context, the activity and a user id are all available
 * and native code does not hold it back. initialize() hops to the main thread and builds the
 * single instance, whose constructor applies debug and consent settings, subscribes to the ad and
 * global event buses and tries to start at once if an advertising id exists. Later tries come from
 * advertising-id updates, TryInitSupersonicSdk events and setUserId, and m_initializationStarted
 * lets only the first passing try run. The SDK call runs on the ad thread, and on success it
 * preloads ads in stages before announcing OnSupersonicInitialised.
 */
package com.ixvotix.supersonic;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;

import com.unity3d.mediation.LevelPlay;
import com.unity3d.mediation.LevelPlayConfiguration;
import com.unity3d.mediation.LevelPlayInitError;
import com.unity3d.mediation.LevelPlayInitListener;
import com.unity3d.mediation.LevelPlayInitRequest;
import com.unity3d.mediation.segment.LevelPlaySegment;
import com.ixvotix.core.AdvertisingId;
import com.ixvotix.core.AndroidAdSettings;
import com.ixvotix.core.GdprConsentStatusChanged;
import com.ixvotix.core.ZAdContext;
import com.ixvotix.supersonic.adsource.SupersonicVideoAdSource;
import com.zf3.core.ZLog;
import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf.AsyncPreferences;

import java.io.IOException;
import java.io.StringReader;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

import services.ServiceLocator;

public class SupersonicInitializer {
    private static final String TAG = "SupersonicInitializer";
    /**
     * Created only on the main thread by initializeInternal and never cleared, so once it is set
     * initialize() always returns early.
     */
    private static SupersonicInitializer s_instance;
    /**
     * Preference key holding the segment definition as a JSON object string.
     */
    private static final String SegmentDefinitionKey = "ironsource::segment_definition";

    /**
     * Set through setUserId; when non-null it takes precedence over the advertising id as the SDK
     * user id.
     */
    private String m_userId;
    /**
     * Set true just before the ad-thread task is queued and never reset, so later tries return
     * early whatever the SDK reports.
     */
    private boolean m_initializationStarted = false;

    public synchronized static void initialize() {
        // Only this check runs on the caller's thread, and the rest wait for the main looper, so
        // two quick calls can both post and initializeInternal must repeat it.
        if (s_instance != null) {
            ZLog.warning(TAG, "Supersonic SDK is already initialized.");
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(SupersonicInitializer::initializeInternal);
    }

    /**
     * Leaves s_instance null when the ad context, the activity or native settings are missing, so
     * a later initialize() can try again.
     */
    private synchronized static void initializeInternal() {
        // Repeated because several posted runs may be queued before the first one sets the
        // instance.
        if (s_instance != null)
            return;
        ZAdContext adContext = ServiceLocator.getInstance().getService(ZAdContext.class);
        if (adContext == null) {
            ZLog.error(TAG, "Supersonic SDK can't be initialized because there is no ad context.");
            return;
        }
        AndroidAdSettings settings = ServiceLocator.getInstance().getService(AndroidAdSettings.class);
        if (settings == null) {
            ZLog.error(TAG, "Supersonic SDK can't be initialized because native part is not ready.");
            return;
        }
        if (ServiceLocator.getInstance().getActivity() == null) {
            ZLog.error(TAG, "Supersonic SDK can't be initialized because activity is not set.");
            return;
        }
        ZLog.info(TAG, "Deferred Supersonic initialization starting.");
        s_instance = new SupersonicInitializer(adContext);
    }

    public synchronized static boolean isInitialized() {
        // True once a try has passed all checks and queued the SDK call, not when the SDK has
        // reported success.
        return s_instance != null && s_instance.m_initializationStarted;
    }

    /**
     * Ignored until initialize() has created the instance. The id is used only if init has not
     * started yet, because later attempts return early.
     */
    public synchronized static void setUserId(String userId) {
        if (s_instance == null) {
            ZLog.warning(TAG, "Supersonic user id set before the SDK was initialized.");
            return;
        }
        s_instance.m_userId = userId;
        s_instance.tryToInitSuperSonic();
    }

    /**
     * Returns null when the key is missing or the stored JSON fails to parse, so callers handle
     * both cases with one null check.
     */
    protected static LevelPlaySegment getSegmentDefinition() {
        AsyncPreferences prefs = ServiceLocator.getInstance().getService(AsyncPreferences.class);
        // Check if segment definition exists in preferences
        if (!prefs.contains(SegmentDefinitionKey)) {
            return null;
        }
        String segmentDef = prefs.getStringOr(SegmentDefinitionKey, "");
        JsonReader jsonReader = new JsonReader(new StringReader(segmentDef));
        LevelPlaySegment segment = new LevelPlaySegment();
        // Parse segment definition
        try {
            jsonReader.beginObject();
            // Reads the top-level object field by field, and skipValue on unknown keys and on age
            // and gender keeps the reader aligned on the next name.
            while (jsonReader.hasNext()) {
                String name = jsonReader.nextName();
                if (name.equals("name")) {
                    String val = jsonReader.nextString();
                    ZLog.debug(TAG, String.format("Segment definition setup: [name:%s]", val));
                    segment.setSegmentName(val);
                } else if (name.equals("age")) {
                    jsonReader.skipValue();
                } else if (name.equals("gender")) {
                    jsonReader.skipValue();
                } else if (name.equals("paying")) {
                    boolean val = jsonReader.nextBoolean();
                    ZLog.debug(TAG, String.format("Segment definition setup: [paying:%b]", val));
                    segment.setPaying(val);
                } else if (name.equals("iaps")) {
                    int val = jsonReader.nextInt();
                    ZLog.debug(TAG, String.format("Segment definition setup: [iaps:%d]", val));
                    segment.setIapTotal(val);
                } else if (name.equals("creation_date")) {
                    long val = jsonReader.nextLong();
                    ZLog.debug(TAG, String.format("Segment definition setup: [creation_date:%d]", val));
                    // The stored value is multiplied by 1000 before it reaches the segment, so 5
                    // is passed as 5000.
                    segment.setUserCreationDate(val * 1000);
                } else if (name.equals("custom")) {
                    // Every custom value must read as a string: a boolean, object or array value
                    // makes nextString throw IllegalStateException and the whole definition is
                    // dropped.
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        String key = jsonReader.nextName();
                        String value = jsonReader.nextString();
                        ZLog.debug(TAG, String.format("Segment definition setup: [%s:%s]", key, value));
                        segment.setCustom(key, value);
                    }
                    jsonReader.endObject();
                } else {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        } catch (IOException | IllegalStateException | NumberFormatException e) {
            String err = String.format("Segment definition setup: JSON error(s) encountered: %s", e.getMessage());
            ZLog.error(TAG, err);
            return null;
        }
        return segment;
    }

    /**
     * Reaches the IronSource thread manager's INSTANCE by reflection and posts an empty Runnable
     * through postMediationBackgroundTask before init. Reflection means compilation does not
     * depend on that class, and any failure, such as the class or method being absent, is logged
     * at debug level and ignored.
     */
    private static void preWarmIronSourceThreadManager() {
        try {
            Class<?> threadManagerClass = Class.forName("com.ironsource.environment.thread.IronSourceThreadManager");
            java.lang.reflect.Field instanceField = threadManagerClass.getField("INSTANCE");
            Object instance = instanceField.get(null);
            if (instance != null) {
                java.lang.reflect.Method method = threadManagerClass.getMethod("postMediationBackgroundTask", Runnable.class);
                method.invoke(instance, (Runnable) () -> {});
                ZLog.debug(TAG, "IronSource thread manager pre-warmed successfully.");
            }
        } catch (Exception e) {
            ZLog.debug(TAG, "IronSource thread manager pre-warm skipped: " + e.getMessage());
        }
    }

    /**
     * Runs inside the ad-thread task just before LevelPlay.init, so the stored segment is applied
     * first; with no stored or valid definition, no segment is set.
     */
    private static void setupSegmentDefinition() {
        LevelPlaySegment segmentDefinition = getSegmentDefinition();
        if (segmentDefinition != null) {
            LevelPlay.setSegment(segmentDefinition);
        } else {
            ZLog.debug(TAG, "No segment definition found");
        }
    }

    private SupersonicInitializer(ZAdContext context) {
        ZLog.info(TAG, "Initializing Supersonic module...");
        Activity activity = ServiceLocator.getInstance().getActivity();
        if (activity == null) {
            ZLog.error(TAG, "SupersonicInitializer: activity is not set.");
            return;
        }
        if (context.isDebug()) {
            LevelPlay.setAdaptersDebug(true);
            LevelPlay.validateIntegration(activity);
        }

        // Apply GDPR consent if native settings are available
        AndroidAdSettings settings = ServiceLocator.getInstance().getService(AndroidAdSettings.class);
        if (settings != null) {
            // Consent is read from native settings once here, and later changes arrive through
            // onGdprConsentStatusChanged.
            LevelPlay.setConsent(settings.nativeIsConsentGiven());
        } else {
            ZLog.error(TAG, "SupersonicInitializer: AndroidAdSettings is null, skipping consent.");
        }

        // Registering on both buses lets advertising-id updates, TryInitSupersonicSdk and consent
        // events reach this instance after construction.
        context.getAdEventBus().register(this);

        // With no advertising id yet, the first try waits for an update event or for setUserId.
        if (context.getAdvertisingId() != null) {
            tryToInitSuperSonic();
        }
        ServiceLocator.getInstance().getEventBus().register(this);
    }

    /**
     * Each early return leaves m_initializationStarted false, so the next trigger reruns every
     * check; synchronized stops two concurrent tries from both passing the flag check.
     */
    private synchronized void tryToInitSuperSonic() {
        ZLog.debug(TAG, "Trying to initialize Supersonic SDK.");

        if (m_initializationStarted) {
            ZLog.debug(TAG, "Already initializing.");
            return;
        }

        ZAdContext adContext = ServiceLocator.getInstance().getService(ZAdContext.class);
        if (adContext == null) {
            ZLog.warning(TAG, "Supersonic SDK can't be initialized because there is no ad context.");
            return;
        }

        Activity activity = ServiceLocator.getInstance().getActivity();
        if (activity == null) {
            ZLog.error(TAG, "Supersonic SDK can't be initialized because activity is not set.");
            return;
        }

        // m_userId wins, the advertising id is the fallback, and with neither the try ends here.
        String userId = m_userId != null ? m_userId : adContext.getAdvertisingId();
        if (userId == null) {
            ZLog.warning(TAG, "Can't initialize Supersonic - aAdvertising id is empty!");
            return;
        }

        // A missing AndroidDelayedInit means no gate; when it is present, native code decides, and
        // a false answer leaves the flag unset so a later notifyTryInit can retry.
        AndroidDelayedInit delayedInit = ServiceLocator.getInstance().getService(AndroidDelayedInit.class);

        if (delayedInit != null) {
            ZLog.debug(TAG, "Delayed initialisation enabled.");
            if (!delayedInit.nativeCanInit()) {
                return;
            }
        } else {
            ZLog.debug(TAG, "Delayed initialisation disabled.");
        }

        // Set before queueing, so triggers that arrive while the ad-thread task waits return
        // early.
        m_initializationStarted = true;

        adContext.runOnAdThread(() -> {
            preWarmIronSourceThreadManager();
            setupSegmentDefinition();

            LevelPlayInitRequest.Builder builder = new LevelPlayInitRequest.Builder("YOUR_LEVELPLAY_APP_KEY").withUserId(userId);
            LevelPlayInitRequest initRequest = builder.build();

            // Initialize the LevelPlay SDK
            LevelPlay.init(ServiceLocator.getInstance().getActivity(), initRequest, new LevelPlayInitListener() {
                @Override
                public void onInitFailed(LevelPlayInitError error) {
                    // Failure is only logged, and the flag stays true, so this instance makes no
                    // further attempt.
                    ZLog.error(TAG, "Supersonic SDK initialization failed: " + error.getErrorMessage());
                }

                @Override
                public void onInitSuccess(LevelPlayConfiguration configuration) {
                    ZLog.debug(TAG, "Supersonic SDK initialized successfully.");

                    // Video preload runs at once on the callback's thread, while the interstitial
                    // preload and OnSupersonicInitialised are posted to the main looper at 1500 ms
                    // and 3000 ms, so the event comes after both preloads were started.
                    Handler uiHandler = new Handler(Looper.getMainLooper());
                    // Pre-load video ad immediately
                    SupersonicVideoAdSource.preloadFromCache();
                    // Stagger interstitial preload
                    uiHandler.postDelayed(() -> {
                        ZLog.debug(TAG, "Staggered preload: interstitial ad.");
                        SupersonicInterstitialWrapper.preloadFromCache();
                    }, 1500);
                    // Post the initialised notification later
                    uiHandler.postDelayed(() -> {
                        ZLog.debug(TAG, "Staggered: posting OnSupersonicInitialised.");
                        ServiceLocator.getInstance().getEventBus().post(new OnSupersonicInitialised());
                    }, 3000);
                }
            });
        });
    }

    /**
     * Runs on the main thread, and updates after a start only reach the already-initializing
     * return.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertisingIdUpdated(AdvertisingId.Updated event) {
        tryToInitSuperSonic();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTryInitSupersonicSdk(TryInitSupersonicSdk event) {
        tryToInitSuperSonic();
    }

    /**
     * ASYNC mode runs this on the bus's background executor, so the native consent query does not
     * block the thread that posted the event.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onGdprConsentStatusChanged(GdprConsentStatusChanged event) {
        AndroidAdSettings settings = ServiceLocator.getInstance().getService(AndroidAdSettings.class);
        if (settings == null) {
            ZLog.error(TAG, "Couldn't set GDPR consent status: missing AndroidAdSettings.");
            return;
        }
        LevelPlay.setConsent(settings.nativeIsConsentGiven());
    }

    /**
     * Unregisters from the global bus only, so TryInitSupersonicSdk no longer reaches this
     * instance.
     */
    @Subscribe
    public void onMainActivityDestroyed(GameActivityOnDestroyCalled event) {
        ServiceLocator.getInstance().getEventBus().unregister(this);
    }
}
