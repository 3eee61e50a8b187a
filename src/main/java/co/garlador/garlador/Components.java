/*
 * One instance exists per process: get creates it from the application context, and getInstance
 * reads it afterwards. Most parts are built lazily under the object's lock and then reused. The
 * getters pass parts to each other: referralCodeFactory needs idProvider, and eventSender needs
 * localEvents and gson. localEvents captures whatever apiClient holds when it is first asked for,
 * so createApiClient must run before that.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The SDK's parts, built once per process on first use and shared by all files of the package.
 */
final class Components {
    /**
     * Volatile so that getInstance, which takes no lock, sees the instance once get has built it.
     */
    private static volatile Components instance;

    private final Context context;
    private final SharedPreferences preferences;
    private ReferralCodeFactory referralCodeFactory;
    private IdProvider idProvider;
    private Gson gson;
    private ApiClient apiClient;
    private LocalEvents localEvents;
    private EventSender eventSender;
    private EventListenerRegistry eventListenerRegistry;
    private ActivitySelector activitySelector;
    private RecordingManager recordingManager;
    private SharingManager shareManager;
    private FrameCodec frameCodec;
    private Handler renderer;

    private Components(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("garlador", Context.MODE_PRIVATE);
    }

    /**
     * Locks on the class. Only the first caller's context is used, turned into its application
     * context so that no activity is held. Contexts from later calls are ignored.
     */
    static synchronized Components get(Context context) {
        if (instance == null) {
            instance = new Components(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns null until get has run once. The rest of the package calls this without checking for
     * null.
     */
    static Components getInstance() {
        return instance;
    }

    Context context() {
        return context;
    }

    SharedPreferences preferences() {
        return preferences;
    }

    synchronized IdProvider idProvider() {
        if (idProvider == null) {
            idProvider = new IdProvider();
        }
        return idProvider;
    }

    synchronized ReferralCodeFactory referralCodeFactory() {
        if (referralCodeFactory == null) {
            referralCodeFactory = new ReferralCodeFactory(preferences, idProvider());
        }
        return referralCodeFactory;
    }

    synchronized Gson gson() {
        if (gson == null) {
            // The two factories handle dates and URIs. Each registerTypeAdapter binds one exact
            // type, so a FrameOverlay subclass goes through the FrameOverlay adapter only where
            // the declared type is FrameOverlay.
            gson = new GsonBuilder()
                    .registerTypeAdapterFactory(new DateTypeAdapterFactory())
                    .registerTypeAdapterFactory(new UriTypeAdapterFactory())
                    .registerTypeAdapter(Share.class, new ShareSerializer())
                    .registerTypeAdapter(GifRecorder.class, new RecordingSerializer())
                    .registerTypeAdapter(NotificationEvent.class, new NotificationEventDeserializer())
                    .registerTypeAdapter(FrameOverlay.class, new FrameOverlay.Serializer())
                    .registerTypeAdapter(BaseOverflowStrategy.class, new BaseOverflowStrategy.Serializer(context))
                    .create();
        }
        return gson;
    }

    synchronized ApiClient createApiClient(AppKey appKey, LocalData localData, String apiBaseUrl, String packageName,
                                           String versionName, String wrapperName, String wrapperVersion) {
        // Not lazy: each call replaces the stored client, and parts built earlier keep the client
        // they were given.
        apiClient = new ApiClient(appKey, localData, apiBaseUrl, packageName, versionName, wrapperName, wrapperVersion);
        return apiClient;
    }

    ApiClient apiClient() {
        return apiClient;
    }

    synchronized LocalEvents localEvents() {
        if (localEvents == null) {
            localEvents = new LocalEvents(preferences, apiClient);
        }
        return localEvents;
    }

    synchronized EventSender eventSender() {
        if (eventSender == null) {
            eventSender = new EventSender(localEvents(), gson());
        }
        return eventSender;
    }

    synchronized EventListenerRegistry eventListenerRegistry() {
        if (eventListenerRegistry == null) {
            eventListenerRegistry = new EventListenerRegistry();
        }
        return eventListenerRegistry;
    }

    synchronized ActivitySelector activitySelector() {
        if (activitySelector == null) {
            activitySelector = new ActivitySelector(context, preferences);
        }
        return activitySelector;
    }

    synchronized FrameCodec frameCodec() {
        if (frameCodec == null) {
            frameCodec = new FrameCodec();
        }
        return frameCodec;
    }

    /** The "Garlador render thread", on which the capture's shared EGL context lives. */
    synchronized Handler renderer() {
        if (renderer == null) {
            renderer = ThreadUtils.createHandler("GarladorRenderThread");
        }
        return renderer;
    }

    /** Builds the recording and share managers; the share manager takes the other parts from here. */
    synchronized void initialize() {
        // Both managers sit behind one null check, so repeated calls do nothing. recordingManager
        // and shareManager return null until this has run.
        if (recordingManager == null) {
            recordingManager = new RecordingManager(context);
            shareManager = new SharingManager(context);
        }
    }

    RecordingManager recordingManager() {
        return recordingManager;
    }

    SharingManager shareManager() {
        return shareManager;
    }

    LinkRouter createLinkRouter(Context context, Uri baseUri) {
        return new LinkRouter(baseUri);
    }
}
