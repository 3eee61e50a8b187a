/*
 * Connects native game code to the Garlador sharing and recording library. At application start
 * the library is started on a background thread with a listener that turns share-opened callbacks
 * into PendingEvent objects. Each event goes straight to native code through the instance
 * registered in ServiceLocator, or waits in a static queue that the constructor drains once it has
 * registered. Native code then drives recording, frame capture, share sheets and a GIF preview
 * overlay through the instance methods. Most of these post their work to the UI thread and do
 * nothing when Garlador.getInstance() returns null.
 */
package com.zaldelix.cats;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import co.garlador.garlador.EventListener;
import co.garlador.garlador.GifColorTable;
import co.garlador.garlador.GifImageView;
import co.garlador.garlador.LinkClickedEvent;
import co.garlador.garlador.Garlador;
import co.garlador.garlador.GarladorConfig;
import co.garlador.garlador.ReceivedShareOpenedEvent;
import co.garlador.garlador.SentShareOpenedEvent;
import co.garlador.garlador.Share;
import co.garlador.garlador.ShareConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import services.ServiceLocator;

/**
 * Java bridge between native game code and the Garlador SDK. Native calls come in through the
 * public methods, and share events go back out through the two native methods using nativeHandle.
 * On a Chrome OS device the whole bridge is turned off.
 */
class GarladorSdk {
    /**
     * Static and set only by the constructor; it starts as false, so isAvailable returns true
     * until the first constructor has run its Chrome OS check.
     */
    private static boolean chromeOsDevice;
    static final String LOG_TAG = "GarladorSDKJava";
    private Activity activity;
    private GLSurfaceView glSurfaceView;
    /**
     * Opaque value supplied by native code and passed back unchanged as the first argument of
     * every native callback, so the native side can find its own object.
     */
    private long nativeHandle;
    private GifImageView previewGif;
    private RelativeLayout previewLayout;
    /**
     * Read by buildShareData to choose the referral tag written into share data.
     */
    private boolean referralEnabled = false;
    /**
     * Shared across threads by the listener callbacks and the constructor. Vector's per-call
     * locking alone would not make the lookup-then-add in dispatchOrQueue atomic, so every
     * check-and-add and every drain also holds pendingLock.
     */
    private static List<PendingEvent> pendingEvents = new Vector<>();
    private static final Object pendingLock = new Object();

    public static boolean isAvailable() {
        return !chromeOsDevice;
    }

    /**
     * Either check is enough: a matching system feature or a matching device name.
     */
    public static boolean isChromeOsDevice(Activity activity) {
        return hasArcFeature(activity) || hasCheetsDevice();
    }

    private static boolean hasCheetsDevice() {
        String device = Build.DEVICE;
        // matches() must cover the whole name, and the ".+" on each side needs at least one other
        // character. For example, "abc_cheets" and "cheets_abc" match, but "cheets" alone does
        // not.
        return device != null && device.matches(".+_cheets|cheets_.+");
    }

    private static boolean hasArcFeature(Activity activity) {
        PackageManager packageManager = activity.getApplicationContext().getPackageManager();
        // Reports Chrome OS if the package manager lists either of the two ARC system features.
        return packageManager.hasSystemFeature("org.chromium.arc") || packageManager.hasSystemFeature("org.chromium.arc.device_management");
    }

    /**
     * Stores the handle before the availability check, then returns early on Chrome OS, leaving
     * activity, views and registration unset. Otherwise it fetches the activity, surface view and
     * preview layout from ServiceLocator, registers itself and drains the static queue.
     */
    public GarladorSdk(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        chromeOsDevice = isChromeOsDevice(ServiceLocator.getInstance().getActivity());
        if (!isAvailable()) {
            return;
        }
        this.activity = ServiceLocator.getInstance().getActivity();
        this.glSurfaceView = ServiceLocator.getInstance().getService(GLSurfaceView.class);
        this.previewLayout = ServiceLocator.getInstance().getService(RelativeLayout.class);
        // Registered before the drain, so a callback arriving from now on finds this instance in
        // dispatchOrQueue and dispatches directly instead of adding to the queue.
        ServiceLocator.getInstance().register(GarladorSdk.class, this);
        // Deliver events that arrived before this object was registered.
        synchronized (pendingLock) {
            // Runs the native callbacks while holding the lock. The clear that follows, still
            // under the lock, keeps a later instance from delivering the same events a second
            // time.
            dispatchEvents(pendingEvents);
            pendingEvents.clear();
        }
    }

    /**
     * Garlador.start runs on a background thread. Until an instance registers itself, share
     * callbacks add to pendingEvents.
     */
    public static void onApplicationCreate(final Application application) {
        if (!isAvailable()) {
            return;
        }
        // AsyncTask.execute runs the Runnable on the shared serial background executor, so this
        // method returns before the library has started.
        AsyncTask.execute(new Runnable() {
            public void run() {
                Garlador.start(application, "q1ZCkVCyUkpOLClW0lGCKAEpAClT8ssqSsnMy47KNyoMDvN3zwjyM3JHUqVUWhzgXJCT4l8Sme+SZBZk6uGZ4q5UWwsA", new GarladorConfig().eventListener(new EventListener() {
                    public void shareCompleted() {
                        Log.d(GarladorSdk.LOG_TAG, "shareCompleted");
                    }

                    public void sharePossiblyCompleted() {
                        Log.d(GarladorSdk.LOG_TAG, "sharePossiblyCompleted");
                    }

                    public void shareDismissed() {
                        Log.d(GarladorSdk.LOG_TAG, "shareDismissed");
                    }

                    public void sentShareOpened(@NonNull SentShareOpenedEvent sentShareOpenedEvent) {
                        Log.d(GarladorSdk.LOG_TAG, "Got event: " + sentShareOpenedEvent);
                        // A sent-share event has no URL, so it carries an empty string;
                        // dispatchEvents reads only its firstSession flag.
                        GarladorSdk.dispatchOrQueue(new PendingEvent(EventType.SENT_SHARE_OPENED, sentShareOpenedEvent.isFirstSession(), ""));
                    }

                    public void receivedShareOpened(@NonNull ReceivedShareOpenedEvent receivedShareOpenedEvent) {
                        Object urlData;
                        Log.d(GarladorSdk.LOG_TAG, "Got event: " + receivedShareOpenedEvent);
                        Share share = receivedShareOpenedEvent.getShare();
                        String url = null;
                        // The URL is chosen in order: the share's "url" data entry, then the
                        // share's own URL, then an empty string. A share whose data maps "url" to
                        // "x" yields "x"; a null share yields "".
                        if (!(share == null || (urlData = share.getData().get("url")) == null)) {
                            url = urlData.toString();
                        }
                        if (url == null && share != null) {
                            url = share.getUrl().toString();
                        }
                        if (url == null) {
                            url = "";
                        }
                        GarladorSdk.dispatchOrQueue(new PendingEvent(EventType.RECEIVED_SHARE_OPENED, receivedShareOpenedEvent.isFirstSession(), url));
                    }

                    public void linkClicked(@NonNull LinkClickedEvent linkClickedEvent) {
                        Log.d(GarladorSdk.LOG_TAG, "Got event: " + linkClickedEvent);
                        synchronized (GarladorSdk.pendingLock) {
                            // A link click bypasses the event queue and opens CATSActivity
                            // straight from the application context.
                            GarladorSdk.startCatsActivity(application);
                        }
                    }
                }));
                // Configured only after start returns, and skipped when getInstance still returns
                // null.
                Garlador instance = Garlador.getInstance();
                if (instance != null) {
                    instance.setGifColorTable(GifColorTable.DYNAMIC);
                    instance.getDefaultShareConfig().fallbackImageAsset("sharing/sharing.png");
                }
            }
        });
    }

    /**
     * Dispatches the event to the registered instance, or queues it for the constructor's drain.
     * Looked up and queued under the drain lock, so an event queued before registration is
     * drained and none is added during a drain.
     */
    private static void dispatchOrQueue(PendingEvent pendingEvent) {
        GarladorSdk garladorSdk;
        synchronized (pendingLock) {
            // The lookup happens inside the lock so that a missing instance and the queue add are
            // one step relative to the constructor's drain.
            garladorSdk = ServiceLocator.getInstance().getService(GarladorSdk.class);
            if (garladorSdk == null) {
                pendingEvents.add(pendingEvent);
                return;
            }
        }
        // Dispatched outside the lock as a one-element list, so it goes through the same batching
        // path as a drain. A single sent-share event yields one handleRemoteState call with one
        // flag set.
        Vector<PendingEvent> vector = new Vector<>();
        vector.add(pendingEvent);
        garladorSdk.dispatchEvents(vector);
    }

    private static void startCatsActivity(Application application) {
        Context applicationContext = application.getApplicationContext();
        Intent intent = new Intent(applicationContext, CATSActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context,
        // not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If CATSActivity is already on top, it is reused instead of stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        applicationContext.startActivity(intent);
    }

    /**
     * Stops and destroys the GIF, detaches it from its parent and drops the reference. It does
     * nothing when no preview exists, so repeated calls are harmless.
     */
    public void hidePreview() {
        Log.d(LOG_TAG, "hidePreview()");
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!GarladorSdk.isAvailable()) {
                    return;
                }
                if (GarladorSdk.this.previewGif != null) {
                    GarladorSdk.this.previewGif.stop();
                    GarladorSdk.this.previewGif.destroy();
                    ViewGroup parent = (ViewGroup) GarladorSdk.this.previewGif.getParent();
                    if (parent != null) {
                        parent.removeView(GarladorSdk.this.previewGif);
                    }
                    GarladorSdk.this.previewGif = null;
                }
            }
        });
    }

    public void pausePreview() {
        Log.d(LOG_TAG, "pausePreview()");
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (GarladorSdk.this.previewGif != null) {
                    // INVISIBLE, not GONE: the view keeps its place in the layout, so
                    // resumePreview can show it again.
                    GarladorSdk.this.previewGif.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Counterpart of pausePreview; it does nothing if hidePreview has already dropped the view.
     */
    public void resumePreview() {
        Log.d(LOG_TAG, "resumePreview()");
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (GarladorSdk.this.previewGif != null) {
                    GarladorSdk.this.previewGif.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void requestEvents() {
        Garlador instance = Garlador.getInstance();
        if (instance != null) {
            instance.getShares(new Garlador.ShareCallback() {
                public void shares(@NonNull List<Share> list) {
                }
            });
        }
    }

    // Received shares go to native code one by one; sent shares are folded into one remote-state call.
    private void dispatchEvents(List<PendingEvent> list) {
        // For example, the events [sent first-session, sent later-session, received with URL u]
        // give one handleEvent(u, …) call, then one handleRemoteState(true, true) call.
        boolean firstSessionOpened = false;
        boolean laterSessionOpened = false;
        for (PendingEvent event : list) {
            switch (event.type) {
                case SENT_SHARE_OPENED:
                    if (event.firstSession) {
                        firstSessionOpened = true;
                    } else {
                        laterSessionOpened = true;
                    }
                    break;
                case RECEIVED_SHARE_OPENED:
                    handleEvent(this.nativeHandle, event.url, event.firstSession);
                    break;
                default:
                    break;
            }
        }
        if (firstSessionOpened || laterSessionOpened) {
            handleRemoteState(this.nativeHandle, firstSessionOpened, laterSessionOpened);
        }
    }

    /**
     * Implemented in native code; the handle lets it route the call to the object that created
     * this bridge.
     */
    private native void handleEvent(long nativeHandle, String url, boolean firstSession);

    private native void handleRemoteState(long nativeHandle, boolean firstSessionOpened, boolean laterSessionOpened);

    public void presentShare(final String url) {
        Log.d(LOG_TAG, "presentShare()");
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                Garlador instance = Garlador.getInstance();
                if (instance != null) {
                    // buildShareData(true) tags the share with source "game".
                    instance.share(GarladorSdk.this.activity, new ShareConfig().url(Uri.parse(url)).data(GarladorSdk.this.buildShareData(true)));
                }
            }
        });
    }

    public void presentShareImage(final String url) {
        Log.d(LOG_TAG, "presentShareImage()");
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                Garlador instance = Garlador.getInstance();
                if (instance != null) {
                    // Unlike presentShare, this calls deleteRecording(null) before sharing and
                    // tags the data with source "store".
                    instance.deleteRecording(null);
                    instance.share(GarladorSdk.this.activity, new ShareConfig().url(Uri.parse(url)).data(GarladorSdk.this.buildShareData(false)));
                }
            }
        });
    }

    public void setSharingText(final String text) {
        Log.d(LOG_TAG, String.format("setSharingText('%s')", text));
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                Garlador instance = Garlador.getInstance();
                if (instance != null) {
                    instance.getDefaultShareConfig().message(text);
                }
            }
        });
    }

    /**
     * A plain field write on the caller's thread; the value is read later, when a share is built
     * on the UI thread.
     */
    public void setReferralEnabled(boolean enabled) {
        this.referralEnabled = enabled;
    }

    /**
     * Runs on the calling thread rather than the UI thread. It selects OpenGL ES 3 capture and
     * initialises the library's render thread only when an instance exists.
     */
    public void init() {
        Log.d(LOG_TAG, "init()");
        Garlador instance = Garlador.getInstance();
        if (instance != null) {
            instance.setCaptureMethod(Garlador.CaptureMethod.OPENGLES3);
            Garlador.initRenderThread();
        }
    }

    public void cleanup() {
        // Replaces this class's ServiceLocator registration with null; dispatchOrQueue looks the
        // instance up again for every event.
        ServiceLocator.getInstance().register(GarladorSdk.class, null);
    }

    /**
     * Records from the GLSurfaceView fetched in the constructor.
     */
    public void startRecording() {
        Log.d(LOG_TAG, "startRecording()");
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                Garlador instance = Garlador.getInstance();
                if (instance != null) {
                    instance.startRecording(GarladorSdk.this.glSurfaceView);
                }
            }
        });
    }

    /**
     * Like the three setters after it, this edits the library's default recording config on the UI
     * thread. Calls made from one thread are applied in the order they were made.
     */
    public void setLastFrameDelay(final int delay) {
        Log.d(LOG_TAG, String.format("setLastFrameDelay(%d)", delay));
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                Garlador instance = Garlador.getInstance();
                if (instance != null) {
                    instance.getDefaultRecordingConfig().lastFrameDelay(delay);
                }
            }
        });
    }

    public void setFrameRate(final int frameRate) {
        Log.d(LOG_TAG, String.format("setFrameRate(%d)", frameRate));
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                Garlador instance = Garlador.getInstance();
                if (instance != null) {
                    instance.getDefaultRecordingConfig().frameRate(frameRate);
                }
            }
        });
    }

    public void setPlaybackFrameRate(final int frameRate) {
        Log.d(LOG_TAG, String.format("setPlaybackFrameRate(%d)", frameRate));
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                Garlador instance = Garlador.getInstance();
                if (instance != null) {
                    instance.getDefaultRecordingConfig().playbackFrameRate(frameRate);
                }
            }
        });
    }

    public void setMaxFrames(final int maxFrames) {
        Log.d(LOG_TAG, String.format("setMaxFrames(%d)", maxFrames));
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                Garlador instance = Garlador.getInstance();
                if (instance != null) {
                    instance.getDefaultRecordingConfig().maxFrames(maxFrames);
                }
            }
        });
    }

    /**
     * Applied immediately on the calling thread, without a null-instance check, because it goes
     * through a static call.
     */
    public void setDebug(boolean debug) {
        Log.d(LOG_TAG, String.format("setDebug(%s)", debug ? "true" : "false"));
        Garlador.setDebug(debug);
    }

    public void captureFrame() {
        Log.d(LOG_TAG, "captureFrame()");
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                Garlador instance = Garlador.getInstance();
                if (instance != null) {
                    instance.captureFrame(GarladorSdk.this.glSurfaceView);
                }
            }
        });
    }

    public void stopRecording() {
        Log.d(LOG_TAG, "stopRecording()");
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                Garlador instance = Garlador.getInstance();
                if (instance != null) {
                    instance.stopRecording();
                }
            }
        });
    }

    public void notifyRenderComplete() {
        // Called directly rather than posted, so the notification is not delayed behind queued UI
        // work.
        Garlador.notifyRenderComplete();
    }

    private Map<String, Object> buildShareData(boolean fromGame) {
        Map<String, Object> data = new HashMap<>();
        // The referral tag defaults to "g" and becomes "t" when referral is enabled. For example,
        // fromGame false with referral enabled gives source "store" and referral "t".
        String referral = "g";
        data.put("source", fromGame ? "game" : "store");
        if (this.referralEnabled) {
            referral = "t";
        }
        data.put("referral", referral);
        return data;
    }

    /**
     * Holds one share event between the listener callback and dispatchEvents; url is "" for
     * sent-share events.
     */
    static class PendingEvent {
        public boolean firstSession;
        public String url;
        public EventType type;

        public PendingEvent(EventType eventType, boolean firstSession, String url) {
            this.type = eventType;
            this.firstSession = firstSession;
            this.url = url;
        }
    }

    /**
     * dispatchEvents acts only on the two share-opened types; any other type falls to its default
     * branch and does nothing.
     */
    enum EventType {
        RECEIVED_SHARE_OPENED,
        SENT_SHARE_OPENED,
        LINK_CLICKED
    }

    /**
     * getRealSize reports the full physical display, including system bars, so the preview
     * fractions are measured against the whole screen.
     */
    private Point getDisplaySize() {
        Point point = new Point();
        this.activity.getWindowManager().getDefaultDisplay().getRealSize(point);
        return point;
    }

    public void submitDebugData() {
        Garlador.submitDebugData("");
    }

    // Position and size are fractions of the display size.
    public void showPreview(final float left, final float top, final float width, final float height) {
        Log.d(LOG_TAG, String.format("showPreview(%f, %f, %f, %f)", left, top, width, height));
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (!GarladorSdk.isAvailable()) {
                    return;
                }
                // Rendering the preview can exhaust memory. The error is caught and the preview
                // dropped, so the UI thread keeps running.
                try {
                    Garlador instance = Garlador.getInstance();
                    if (instance != null) {
                        GarladorSdk.this.previewGif = instance.renderPreviewOfGif();
                    }
                } catch (OutOfMemoryError e) {
                    GarladorSdk.this.previewGif = null;
                    e.printStackTrace();
                }
                if (GarladorSdk.this.previewGif != null) {
                    Log.d(GarladorSdk.LOG_TAG, String.format("Preview contains %d frames", GarladorSdk.this.previewGif.getNumberOfFrames()));
                }
                // A preview with zero frames is treated like a failed render and discarded before
                // it is added to any layout.
                if (GarladorSdk.this.previewGif == null || GarladorSdk.this.previewGif.getNumberOfFrames() < 1) {
                    Log.e(GarladorSdk.LOG_TAG, "Failed to create GIF preview");
                    GarladorSdk.this.previewGif = null;
                    return;
                }
                GarladorSdk.this.previewGif.setScaleType(ImageView.ScaleType.FIT_XY);
                // Added to the layout and started before its size is set; the layout params
                // assigned below replace the defaults addView gave it.
                GarladorSdk.this.previewLayout.addView(GarladorSdk.this.previewGif);
                GarladorSdk.this.previewGif.start();
                Point displaySize = GarladorSdk.this.getDisplaySize();
                float displayWidth = displaySize.x;
                float displayHeight = displaySize.y;
                // The casts truncate toward zero. On a 1080×1920 display, width 0.5, height 0.25,
                // left 0.25 and top 0.1 give a 540×480 view with a left margin of 270 and a top
                // margin of 192.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (width * displayWidth), (int) (height * displayHeight));
                layoutParams.leftMargin = (int) (left * displayWidth);
                layoutParams.topMargin = (int) (top * displayHeight);
                GarladorSdk.this.previewGif.setLayoutParams(layoutParams);
            }
        });
    }
}
