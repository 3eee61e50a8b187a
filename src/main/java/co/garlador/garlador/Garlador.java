/*
 * Entry point of an Android SDK that records view frames into GIF recordings, shares them and
 * tracks referral links. The static start method builds one shared instance under a class lock. It
 * wires preferences, an API client, event tracking, the recording and share managers, a foreground
 * monitor, a link router and lifecycle callbacks, then queues background cleanup. Deep links that
 * arrive before start are held in a static field and replayed once start runs. Most public methods
 * wrap one manager call in a Tracer operation, report any RuntimeException to Tracer instead of
 * throwing, and return a fallback such as -1, null or an empty list.
 */
package co.garlador.garlador;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The constructor is package-private, so outside the package the instance is obtained only from
 * start or getInstance.
 */
public class Garlador {

    /**
     * Holds the application context rather than the context passed to start, so the singleton
     * keeps no reference to an Activity given as that context.
     */
    private final Context appContext;

    /**
     * Passed to getShares, which stores a wrapped name for it in Callback.callbackName before
     * handing it to the share manager.
     */
    @Keep
    public interface ShareCallback extends Callback {
        void shares(@NonNull List<Share> shares);
    }

    /**
     * Predicate over shares: getShares uses it to narrow the returned list, and deleteShares
     * passes it to the share manager's removeShares.
     */
    @Keep
    public interface ShareFilter {
        boolean accept(@NonNull Share share);
    }

    /**
     * Chosen through setCaptureMethod, which hands it to a static RecordingManager method rather
     * than to this instance's recordingManager field.
     */
    @Keep
    public enum CaptureMethod {
        VIEW,
        OPENGLES2,
        OPENGLES3
    }

    /**
     * Registered on the event tracker through setOnUserIdReceivedListener.
     */
    @Keep
    public interface OnUserIdReceivedListener extends Callback {
        void onUserIdReceived(@NonNull String userId);
    }

    /**
     * Volatile so that the double-checked creation in start publishes a fully built object to
     * threads that read it through getInstance without taking the lock.
     */
    private static volatile Garlador instance;

    private final EventTracker eventTracker;
    private final ApiClient apiClient;
    private final SharingManager shareManager;
    private final @NonNull Uri baseUri;
    private final RecordingManager recordingManager;
    private final LocalEvents localEvents;
    private final ReferralCodeFactory userIdStore;
    private final LinkRouter linkRouter;
    private final ForegroundMonitor foregroundMonitor;
    /**
     * Set by handleDeepLink to the referral code built from the user id of the last accepted link.
     */
    private ReferralCode referralCode;

    /**
     * Set by resetIdentity and consumed only by the constructor, which start calls just once, so a
     * reset takes effect only if requested before the first successful start.
     */
    private static boolean resetIdRequested;
    /**
     * Holds a deep link received while no instance exists; start replays it through handleDeepLink
     * and then clears it. Each pre-start call overwrites it, so only the latest such link is kept.
     */
    private static Uri pendingUri;

    @Keep
    @Nullable
    public static Garlador getInstance() {
        return instance;
    }

    // Constructs a Garlador instance.
    Garlador(@NonNull Context context, @NonNull String appKey, @NonNull GarladorConfig config) {
        // The key is validated before any other setup; if this throws a RuntimeException, start's
        // catch reports it, no instance is stored and no data has been cleared.
        AppKey validatedAppKey = AppKey.create(appKey);
        appContext = context.getApplicationContext();

        Components components = Components.get(appContext);
        SharedPreferences prefs = components.preferences();
        userIdStore = components.referralCodeFactory();

        LocalData localData = new LocalData(context);
        // A pending reset clears local data and the stored user id before any component reads
        // them, then lowers the flag so the request is not applied twice.
        if (resetIdRequested) {
            Tracer.addTag("resetId", true);
            localData.clear();
            userIdStore.reset();
            resetIdRequested = false;
        }

        // An explicit base URI from the config wins; otherwise one is derived from the validated
        // key and the app's resources. The local variable keeps the config value and shadows the
        // field for the rest of the constructor.
        Uri baseUri = config.getBaseUri();
        if (baseUri != null) {
            this.baseUri = baseUri;
        } else {
            this.baseUri = ThreadUtils.createBaseUri(validatedAppKey.getValue(), appContext.getResources());
        }

        // Restores the saved clock offset, using 0 when nothing has been stored yet.
        ClockOffset.setOffset(prefs.getLong("garlador-local-time-offset", 0));

        String packageName = appContext.getPackageName();
        // Stays NA when the package manager cannot find this package, because the lookup exception
        // is swallowed.
        String versionName = "NA";
        try {
            versionName = appContext.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Here baseUri is the local config value, not the field: with no configured URI the client
        // gets a fixed default address, while links are parsed and routed against the derived
        // this.baseUri.
        apiClient = components.createApiClient(validatedAppKey, localData, baseUri != null ? baseUri.toString() : "https://api.sdk.example",
                packageName, versionName, config.getWrapperName(), config.getWrapperVersion());

        eventTracker = new EventTracker(userIdStore, prefs, config.getBaseEventListener());
        // The tracker is attached to the API client, and the client to Tracer, before
        // components.initialize runs and before the recording and share managers are fetched.
        apiClient.setEventTracker(eventTracker);

        Tracer.registerApiClient(apiClient);

        localEvents = components.localEvents();

        components.initialize();

        recordingManager = components.recordingManager();
        shareManager = components.shareManager();

        // Each return to the foreground retries pending media and unfinished shares and flushes
        // queued local events. The monitor is only started later, in startBackgroundTasks.
        foregroundMonitor = new ForegroundMonitor(appContext, new ForegroundMonitor.Listener() {
            @Override
            public void onForeground() {
                shareManager.retryPendingMedia();
                shareManager.retryUnfinishedShares();
                localEvents.flush();
            }
        });
        apiClient.setForegroundMonitor(foregroundMonitor);

        // The router is built with the derived field this.baseUri, the same base handleDeepLink
        // parses links against.
        linkRouter = components.createLinkRouter(appContext, this.baseUri);

        ActivityLifecycleHandler lifecycleHandler = new ActivityLifecycleHandler(linkRouter);
        // The cast relies on the application context being the Application object; if it is not,
        // the ClassCastException is a RuntimeException that start reports.
        Application application = (Application) appContext;
        application.registerActivityLifecycleCallbacks(lifecycleHandler);

        // When start is called from an Activity, that activity has already been created and
        // resumed before the callbacks were registered. Replaying created, started and resumed by
        // hand lets the handler see it. The null bundle means no saved state.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            lifecycleHandler.onActivityCreated(activity, null);
            lifecycleHandler.onActivityStarted(activity);
            lifecycleHandler.onActivityResumed(activity);
        }

        // The host version is reported only when it could be read; getAppVersion returns null when
        // the package lookup fails.
        String appVersion = getAppVersion(context);
        if (appVersion != null) {
            VersionReporter.report(appVersion);
        }

        // The share-selected receiver is registered only on API 22 and above; it is built around
        // the share manager and listens for the share-selected action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            BroadcastReceiver broadcastReceiver = new ShareSelectedReceiver(shareManager);
            IntentFilter intentFilter = new IntentFilter(
                    "co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
            appContext.registerReceiver(broadcastReceiver, intentFilter);
        }

        // The config's listener, which may be null, is given to both the event tracker above and
        // this registry, so both hold the same object.
        EventListenerRegistry registry = components.eventListenerRegistry();
        registry.setListener(config.getBaseEventListener());
    }

    /**
     * Returns the host app's versionName, or null with a logged warning when the package cannot be
     * found.
     */
    @Nullable
    private String getAppVersion(@NonNull Context context) {
        PackageManager packageManager = context.getPackageManager();
        String version;
        try {
            version = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Garlador", "Could not retrieve host application version: %s", e);
            version = null;
        }
        return version;
    }

    /**
     * Called once from start, right after the instance is created and outside the class lock. It
     * starts foreground monitoring, then queues cache-directory cleanup on the API client's task
     * queue and files-directory cleanup on the share thread. It also removes any leftover
     * screenshot recording.
     */
    private void startBackgroundTasks() {
        foregroundMonitor.start();
        apiClient.postTask(new Runnable() {
            @Override
            public void run() {
                ThreadUtils.deleteStaleFiles(ThreadUtils.getCacheDir(appContext));
            }
        });
        shareManager.postToShareThread(new Runnable() {
            @Override
            public void run() {
                // Warm-up runs on the share thread and only while the recording manager is not yet
                // ready. It comes before the files-directory cleanup queued in the same task.
                if (!recordingManager.isReady()) {
                    ThreadUtils.warmUp(appContext.getApplicationContext());
                }
                ThreadUtils.deleteStaleFiles(ThreadUtils.getFilesDir(appContext));
            }
        });
        // This is the fixed id shareScreenshot records under, so a screenshot left from an earlier
        // run is discarded at startup.
        recordingManager.deleteRecording("co.garlador.garlador.ScreenshotRecordingId");
    }

    /**
     * Returns true only when an instance exists and the Uri parses against its base. In that case
     * it stores the referral code, routes the link and tracks a click. A null Uri, a call before
     * start, an unparsable link or a RuntimeException all return false.
     */
    @Keep
    public static boolean handleDeepLink(@Nullable Uri uri) {
        Tracer.beginTrace("handle-deep-link");

        try {
            if (uri == null) {
                Tracer.addTag("url", null);
                return false;
            }

            // Before start, the link is parked in pendingUri and false is returned; start later
            // calls this method again with it.
            Garlador safeInstance = getInstance();
            if (safeInstance == null) {
                pendingUri = uri;
                Tracer.addTag("preStart", true);
                Tracer.log("Saving pre-start() url for later");
                return false;
            }

            Tracer.addTag("baseUrl", safeInstance.baseUri);
            // A null parse result is treated as a link not meant for this SDK, so it is logged and
            // ignored.
            LinkParser.ParsedLink parsedLink = ThreadUtils.parseLink(safeInstance.baseUri, uri);
            Tracer.addTag("successfulParse", parsedLink != null);
            if (parsedLink == null) {
                Log.i("Garlador", String.format(Locale.ENGLISH,
                        "Ignoring apparently non-Garlador Uri: %s", uri.toString()));
                return false;
            }

            // The referral code comes from the parsed user id. The click event carries the parsed
            // url, while the router receives the raw Uri; routing happens before the click is
            // tracked.
            ReferralCode referralCode = safeInstance.userIdStore.fromId(parsedLink.userId);
            LinkClickedEvent event = new LinkClickedEvent(Uri.parse(parsedLink.url), referralCode);
            safeInstance.referralCode = referralCode;

            safeInstance.linkRouter.route(uri, true);
            safeInstance.eventTracker.track(event);

            return true;
        } catch (RuntimeException e) {
            Tracer.reportError(e);
        } finally {
            Tracer.endOperation();
        }
        return false;
    }

    /**
     * These forward straight to the native singleton with no Tracer wrapping, so any exception
     * reaches the caller.
     */
    @Keep
    public static void initRenderThread() {
        JNI.getInstance().initRenderThread();
    }

    @Keep
    public static void notifyRenderComplete() {
        JNI.getInstance().notifyRenderComplete();
    }

    /**
     * Only raises the flag; the reset itself happens in the constructor.
     */
    @Keep
    public static void resetIdentity() {
        resetIdRequested = true;
    }

    @Keep
    public static void setDebug(boolean value) {
        Tracer.setDebug(value);
    }

    /**
     * Uses a fresh default config, which picks up the garlador.baseUrl system property when it is
     * set.
     */
    @Keep
    @Nullable
    public static Garlador start(@NonNull Context context, @NonNull String appKey) {
        return start(context, appKey, new GarladorConfig());
    }

    /**
     * Creates the singleton on the first call with double-checked locking. Later calls return the
     * existing instance and ignore the new key and config. Returns null when construction throws,
     * because the exception is reported rather than rethrown.
     */
    @Keep
    @Nullable
    public static Garlador start(@NonNull Context context, @NonNull String appKey, @Nullable GarladorConfig config) {
        Tracer.setContext(context);
        Tracer.beginSetupOperation("start");

        try {
            if (instance == null) {
                boolean created = false;
                synchronized (Garlador.class) {
                    if (instance == null) {
                        // A null config is replaced by a fresh default one.
                        instance = new Garlador(context, appKey, config == null ? new GarladorConfig() : config);
                        created = true;
                    }
                }

                // Background tasks start outside the lock and only in the thread that created the
                // instance, so they run once.
                if (created) {
                    instance.startBackgroundTasks();
                }
            }

            // This point is reached only with an instance set, since a failed construction jumps
            // to the catch. The link is therefore parsed rather than parked again, and pendingUri
            // is cleared whether or not it was accepted.
            if (pendingUri != null) {
                Tracer.addTag("preStartupUrl", true);
                handleDeepLink(pendingUri);
                pendingUri = null;
            }
        } catch (RuntimeException e) {
            Tracer.reportError(e);
        } finally {
            Tracer.endOperation();
        }
        return instance;
    }

    @Keep
    public static void submitDebugData(@Nullable String text) {
        Tracer.sendDebugData(text);
    }

    @NonNull
    Context getAppContext() {
        return appContext;
    }

    /**
     * Shared path behind the share overloads. Recording is paused before the share manager starts
     * the share flow with the instance base URI and the optional extension data.
     */
    void shareWithConfig(@NonNull final Activity activity, @Nullable final ShareConfig config,
                         @Nullable Bundle eventExtensionData) {
        Tracer.beginOperation("share");

        try {
            recordingManager.pause();
            shareManager.startShare(activity, config, baseUri, null, eventExtensionData);
        } catch (RuntimeException e) {
            Tracer.reportError(e);
        } finally {
            Tracer.endOperation();
        }
    }

    @Keep
    public void captureFrame(@Nullable View view) {
        // Passes a null config and asScaledBitmap false.
        captureFrame(view, null, false);
    }

    @Keep
    public void captureFrame(@Nullable View view, @Nullable RecordingConfig config) {
        captureFrame(view, config, false);
    }

    @Keep
    public void captureFrame(@Nullable View view, @Nullable RecordingConfig config, boolean asScaledBitmap) {
        // Traced as a frequent operation, as registerScoreChange is.
        Tracer.beginFrequentOperation("capture-frame");

        try {
            recordingManager.captureFrame(view, config, asScaledBitmap);
        } catch (RuntimeException e) {
            Tracer.reportError(e);
        } finally {
            Tracer.endOperation();
        }
    }

    @Keep
    public void deleteRecording(@Nullable String id) {
        Tracer.beginOperation("recording-delete");

        try {
            recordingManager.deleteRecording(id);
        } catch (RuntimeException e) {
            Tracer.reportError(e);
        } finally {
            Tracer.endOperation();
        }
    }

    @Keep
    public void deleteShares(@NonNull ShareFilter shareFilter) {
        Tracer.beginOperation("shares-delete");

        try {
            shareManager.removeShares(shareFilter);
        } catch (RuntimeException e) {
            Tracer.reportError(e);
        } finally {
            Tracer.endOperation();
        }
    }

    @Keep
    @NonNull
    public RecordingConfig getDefaultRecordingConfig() {
        return recordingManager.getDefaultConfig();
    }

    @Keep
    @NonNull
    public ShareConfig getDefaultShareConfig() {
        return shareManager.getShareConfig();
    }

    /**
     * Returns the manager's value unchanged, or 10 when the manager throws a RuntimeException.
     */
    @Keep
    public int getFrameRate(@Nullable String recordingId) {
        Tracer.beginOperation("get-frame-rate");

        try {
            return recordingManager.getFrameRate(recordingId);
        } catch (RuntimeException e) {
            Tracer.reportError(e);
        } finally {
            Tracer.endOperation();
        }
        return 10;
    }

    /**
     * Returns -1 both when no recording matches the id, which is tagged, and when a
     * RuntimeException occurs.
     */
    @Keep
    public int getNumberOfFrames(@Nullable String recordingId) {
        Tracer.beginOperation("recording-get-number-of-frames");

        try {
            final GifRecorder recording = recordingManager.findRecording(recordingId);
            if (recording == null) {
                Tracer.addTag("recordingId", recordingId);
                return -1;
            }
            Tracer.addTag("recording", recording);
            return recording.getNumberOfFrames();
        } catch (RuntimeException e) {
            Tracer.reportError(e);
        } finally {
            Tracer.endOperation();
        }
        return -1;
    }

    @Keep
    @Nullable
    public PreviewData getPreviewDataForRecording(@Nullable String recordingId) {
        Tracer.beginOperation("preview");

        try {
            return recordingManager.getPreviewData(recordingId);
        } catch (RuntimeException e) {
            Tracer.reportError(e);
        } finally {
            Tracer.endOperation();
        }
        return null;
    }

    /**
     * Same lookup and -1 fallback as getNumberOfFrames, returning the recording's score instead.
     */
    @Keep
    public int getRecordingScore(@Nullable String recordingId) {
        Tracer.beginOperation("recording-get-score");

        try {
            final GifRecorder recording = recordingManager.findRecording(recordingId);
            if (recording == null) {
                Tracer.addTag("recordingId", recordingId);
                return -1;
            }
            Tracer.addTag("recording", recording);
            return recording.getScore();
        } catch (RuntimeException e) {
            Tracer.reportError(e);
        } finally {
            Tracer.endOperation();
        }
        return -1;
    }

    @Keep
    @NonNull
    public List<Share> getShares(@Nullable ShareCallback shareCallback) {
        return getShares(shareCallback, null);
    }

    /**
     * The callback's wrapped name is stored only when a callback is given. On failure an empty
     * immutable list is returned, so callers cannot add to the result.
     */
    @Keep
    @NonNull
    public List<Share> getShares(@Nullable ShareCallback shareCallback,
                                 @Nullable ShareFilter shareFilter) {
        Tracer.beginOperation("shares-get");

        try {
            if (shareCallback != null) {
                Callback.callbackName.set(ThreadUtils.wrapName("ShareCallback"));
            }
            return shareManager.getFilteredShares(shareCallback, shareFilter);
        } catch (RuntimeException e) {
            Tracer.reportError(e);
        } finally {
            Tracer.endOperation();
        }
        return Collections.emptyList();
    }

    /**
     * After pausing, the share manager's throttled cleanup runs only on API levels above 25
     * (N_MR1).
     */
    @Keep
    public void pauseRecording() {
        int version = Build.VERSION.SDK_INT;
        Tracer.beginOperation("recording-pause");

        try {
            recordingManager.pause();
            if (version > Build.VERSION_CODES.N_MR1) {
                shareManager.throttledCleanup();
            }

        } catch (RuntimeException e) {
            Tracer.reportError(e);
        } finally {
            Tracer.endOperation();
        }
    }

    @Keep
    public void registerScoreChange() {
        registerScoreChange(1);
    }

    /**
     * The delta is tagged and passed through unchanged; the no-argument form uses 1.
     */
    @Keep
    public void registerScoreChange(int delta) {
        Tracer.beginFrequentOperation("register-score-change");

        try {
            Tracer.addTag("delta", delta);
            recordingManager.registerScoreChange(delta);
        } catch (RuntimeException e) {
            Tracer.reportError(e);
        } finally {
            Tracer.endOperation();
        }
    }

    @Keep
    @Nullable
    public GifImageView renderPreviewOfGif() {
        return renderPreviewOfGif("");
    }

    /**
     * Calls pauseRecording first, which opens its own nested Tracer operation, then builds a view
     * on the app context from the preview data. Returns null when there is no preview data or on a
     * RuntimeException.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Keep
    @Nullable
    public GifImageView renderPreviewOfGif(@Nullable String recordingId) {
        Tracer.beginOperation("preview-view");
        try {
            pauseRecording();
            final PreviewData previewData = recordingManager.getPreviewData(recordingId);
            if (previewData == null) return null;

            return GifImageView.create(appContext, previewData);
        } catch (RuntimeException e) {
            Tracer.reportError(e);
        } finally {
            Tracer.endOperation();
        }
        return null;
    }

    @Keep
    public void setCaptureMethod(@NonNull CaptureMethod captureMethod) {
        setCaptureMethod(captureMethod, 0);
    }

    /**
     * The scale factor is tagged and passed on unchanged; the one-argument form passes 0.
     */
    @Keep
    public void setCaptureMethod(@NonNull CaptureMethod captureMethod, double relativeToFullScreen) {
        Tracer.beginSetupOperation("set-capture-method");

        try {
            Tracer.addTag("method", captureMethod.name());
            Tracer.addTag("scaleFactor", relativeToFullScreen);
            RecordingManager.setCaptureMethod(captureMethod, relativeToFullScreen);
        } catch (RuntimeException e) {
            Tracer.reportError(e);
        } finally {
            Tracer.endOperation();
        }
    }

    /**
     * These setters call the managers, or GifDefaults, directly without a Tracer operation, so
     * exceptions from them reach the caller.
     */
    @Keep
    public void setDefaultRecordingConfig(@Nullable RecordingConfig defaults) {
        recordingManager.setDefaultConfig(defaults);
    }

    @Keep
    public void setDefaultShareConfig(@Nullable ShareConfig defaults) {
        shareManager.setShareConfig(defaults);
    }

    @Keep
    public void setGifColorTable(@NonNull GifColorTable colorTable) {
        // Writes the static GifDefaults.colorTable rather than state held by this instance.
        GifDefaults.colorTable = colorTable;
    }

    @Keep
    public void setKeepCompletedRecordings(boolean keepCompleted) {
        recordingManager.setKeepCompleted(keepCompleted);
    }

    @Keep
    public void setOnUserIdReceivedListener(@NonNull OnUserIdReceivedListener onUserIdReceivedListener) {
        // Only registers the listener on the event tracker, under a trace named get-user-id.
        Tracer.beginOperation("get-user-id");

        try {
            eventTracker.setUserIdListener(onUserIdReceivedListener);
        } catch (RuntimeException e) {
            Tracer.reportError(e);
        } finally {
            Tracer.endOperation();
        }
    }

    @Keep
    public void share(@NonNull Activity activity) {
        shareWithConfig(activity, null, null);
    }

    @Keep
    public void share(@NonNull Activity activity, @Nullable ShareConfig config) {
        shareWithConfig(activity, config, null);
    }

    @Keep
    public void shareScreenshot(@NonNull Activity activity, @Nullable View view) {
        shareScreenshot(activity, view, null, null);
    }

    /**
     * Returns at once and posts the work to the recording manager's task queue. There a one-frame
     * recording with the fixed screenshot id is created, the view is captured into it and a share
     * is started for that id. startTime is taken on the calling thread so the async trace can
     * record how long the task waited.
     */
    @Keep
    public void shareScreenshot(@NonNull final Activity activity, @Nullable final View view,
                                @Nullable final RecordingConfig recordingConfig,
                                @Nullable final ShareConfig shareConfig) {
        Tracer.beginTrace("share-screenshot");

        try {
            final long startTime = System.nanoTime();
            recordingManager.postTask(new Runnable() {
                @Override
                public void run() {
                    Tracer.beginTrace("share-screenshot.async");
                    try {
                        Tracer.recordTiming(startTime);
                        // A null recording config is replaced by a new one. maxFrames(1) limits it
                        // to the single screenshot frame, and the fixed id ties it to the share
                        // config below and to the startup cleanup.
                        RecordingConfig safeConfig = recordingConfig != null ?
                                recordingConfig : new RecordingConfig();
                        safeConfig.maxFrames(1).id("co.garlador.garlador.ScreenshotRecordingId");
                        GifRecorder screenshot = recordingManager.createRecording(safeConfig);

                        // The recording manager singleton is initialized before the view is
                        // captured, unscaled, into the new recording.
                        RecordingManager.getInstance().initialize();
                        recordingManager.captureToRecording(view, screenshot, false);
                        ShareConfig safeShareConfig = shareConfig != null ? shareConfig : new ShareConfig();
                        safeShareConfig.recordingId("co.garlador.garlador.ScreenshotRecordingId");
                        // The screenshot title is set only when neither the default nor the given
                        // share config carries a modal title.
                        if (shareManager.getShareConfig().modalTitle == null &&
                                safeShareConfig.modalTitle == null) {
                            safeShareConfig.modalTitle("Share screenshot");
                        }
                        shareManager.startShare(activity, safeShareConfig, baseUri, null, null);
                        // finishCapture reaches the recording manager through two hops: first the
                        // share thread, then runAfterCapture.
                        shareManager.postToShareThread(new Runnable() {
                            @Override
                            public void run() {
                                recordingManager.runAfterCapture(new Runnable() {
                                    @Override
                                    public void run() {
                                        recordingManager.finishCapture();
                                    }
                                });
                            }
                        });
                    } catch (RuntimeException e) {
                        Tracer.reportError(e);
                    } finally {
                        Tracer.endOperation();
                    }
                }
            });
        } catch (RuntimeException e) {
            Tracer.reportError(e);
        } finally {
            Tracer.endOperation();
        }
    }

    @Keep
    public void shareToMail(@NonNull Activity activity) {
        shareToMail(activity, null);
    }

    /**
     * Pauses recording, then runs the share manager's default share path with the instance base
     * URI and no extension data.
     */
    @Keep
    public void shareToMail(@NonNull final Activity activity, final @Nullable ShareConfig config) {
        Tracer.beginOperation("share");

        try {
            recordingManager.pause();
            shareManager.shareWithDefaults(activity, config, baseUri);
        } catch (RuntimeException e) {
            Tracer.reportError(e);
        } finally {
            Tracer.endOperation();
        }
    }

    @Keep
    public void shareToMessages(@NonNull Activity activity) {
        shareToMessages(activity, null);
    }

    /**
     * Same as shareToMail, but through the share manager's SMS defaults path.
     */
    @Keep
    public void shareToMessages(@NonNull final Activity activity, final @Nullable ShareConfig config) {
        Tracer.beginOperation("share");

        try {
            recordingManager.pause();
            shareManager.shareWithSmsDefaults(activity, config, baseUri);
        } catch (RuntimeException e) {
            Tracer.reportError(e);
        } finally {
            Tracer.endOperation();
        }
    }

    @Keep
    public void startRecording(@Nullable View rootView) {
        startRecording(rootView, null);
    }

    /**
     * A null config is passed through to the recording manager as given.
     */
    @Keep
    public void startRecording(@Nullable final View rootView, @Nullable RecordingConfig config) {
        Tracer.beginOperation("recording-start");

        try {
            recordingManager.startRecording(rootView, config);
        } catch (RuntimeException e) {
            Tracer.reportError(e);
        } finally {
            Tracer.endOperation();
        }
    }

    /**
     * Mirrors pauseRecording: stops, then runs throttled cleanup only above API 25.
     */
    @Keep
    public void stopRecording() {
        int version = Build.VERSION.SDK_INT;
        Tracer.beginOperation("recording-stop");

        try {
            recordingManager.stop();
            if (version > Build.VERSION_CODES.N_MR1) {
                shareManager.throttledCleanup();
            }
        } catch (RuntimeException e) {
            Tracer.reportError(e);
        } finally {
            Tracer.endOperation();
        }
    }
}
