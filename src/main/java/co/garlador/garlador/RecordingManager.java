/*
 * Owns the recordings, keyed by id with null mapped to the empty id, and the current recording
 * that captureFrame feeds. Lifecycle calls and captureFrame run under the manager's lock on the
 * caller's thread and only decide what to capture. The capture itself is posted to one handler
 * thread, which writes the frame file and adds it to the recorder. The capture method is static,
 * shared by every manager.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the recordings by id and captures frames into them on the recording thread, at most at the
 * recording's frame rate, with the capture method chosen by setCaptureMethod (the view by default).
 */
final class RecordingManager {
    private static volatile ScreenCapture capture = new ViewCapture();

    private final Context context;
    /**
     * Its one thread runs captures and tasks in posting order, which runAfterCapture relies on.
     */
    private final Handler handler = ThreadUtils.createHandler("GarladorRecorder");
    private final Map<String, GifRecorder> recordings = new HashMap<>();
    private volatile RecordingConfig defaultConfig = new RecordingConfig();
    private volatile boolean keepCompleted;
    private volatile boolean ready;
    private GifRecorder current;
    private boolean recording;
    private long lastCaptureMs;

    RecordingManager(Context context) {
        this.context = context;
    }

    static RecordingManager getInstance() {
        return Components.getInstance().recordingManager();
    }

    static void setCaptureMethod(Garlador.CaptureMethod method, double scale) {
        // VIEW draws the view; OPENGLES3 picks GL version 3, any other method version 2, both with
        // the given scale.
        capture = method == Garlador.CaptureMethod.VIEW ? new ViewCapture()
                : new OpenGLScreenCapture(method == Garlador.CaptureMethod.OPENGLES3 ? 3 : 2, scale);
    }

    void initialize() {
        capture.reset();
        ready = true;
    }

    boolean isReady() {
        return ready;
    }

    RecordingConfig getDefaultConfig() {
        return defaultConfig;
    }

    void setDefaultConfig(RecordingConfig config) {
        defaultConfig = config == null ? new RecordingConfig() : config;
    }

    void setKeepCompleted(boolean keepCompleted) {
        this.keepCompleted = keepCompleted;
    }

    void postTask(Runnable task) {
        handler.post(task);
    }

    /** Runs task once the captures queued before it are done. */
    void runAfterCapture(Runnable task) {
        handler.post(task);
    }

    void finishCapture() {
        capture.reset();
    }

    synchronized GifRecorder findRecording(String id) {
        return recordings.get(id == null ? "" : id);
    }

    /** The recording of config's id, or a new empty one. */
    synchronized GifRecorder getRecording(RecordingConfig config) {
        GifRecorder found = findRecording(config.getRecordingId());
        return found != null ? found : createRecording(config);
    }

    synchronized GifRecorder createRecording(RecordingConfig config) {
        // An existing recording of the merged id is deleted with its files before the new one
        // takes its key.
        ImmutableRecordingConfig merged = defaultConfig.merge(config);
        GifRecorder old = recordings.remove(merged.getRecordingId());
        if (old != null) {
            old.delete();
        }
        GifRecorder created = merged.createRecorder(context);
        recordings.put(created.getId(), created);
        return created;
    }

    synchronized void deleteRecording(String id) {
        GifRecorder removed = recordings.remove(id == null ? "" : id);
        if (removed != null) {
            removed.delete();
        }
        // Clears current when it was the deleted one, so a later capture starts afresh.
        if (removed == current) {
            current = null;
        }
    }

    int getFrameRate(String id) {
        GifRecorder found = findRecording(id);
        return found != null ? found.getFrameRate() : defaultConfig.getFrameRate();
    }

    PreviewData getPreviewData(String id) {
        GifRecorder found = findRecording(id);
        return found == null ? null : PreviewData.create(context, found);
    }

    synchronized void registerScoreChange(int delta) {
        if (current != null) {
            current.getOverflowStrategy().registerScoreChange(delta);
        }
    }

    synchronized void startRecording(View view, RecordingConfig config) {
        // A finished recording is dropped unless completed ones are kept; a paused one has no
        // finish date and is only replaced when the new id matches.
        if (current != null && current.getDateFinished() != null && !keepCompleted) {
            deleteRecording(current.getId());
        }
        current = createRecording(config);
        recording = true;
        lastCaptureMs = 0;
    }

    synchronized void pause() {
        // The frames stay, but the next captureFrame starts a new recording, replacing this one if
        // the config's id matches.
        recording = false;
    }

    synchronized void stop() {
        recording = false;
        if (current != null) {
            current.setDateFinished(ThreadUtils.now());
            current.getOverflowStrategy().finish();
        }
    }

    /** Captures into the running recording (started with config if none runs), unless too soon. */
    synchronized void captureFrame(View view, RecordingConfig config, boolean asScaledBitmap) {
        if (current == null || !recording) {
            startRecording(view, config);
        }
        long now = SystemClock.elapsedRealtime();
        // Throttle: at 10 fps the gap is 100 ms, so a call 60 ms after the last capture returns at
        // once.
        if (now - lastCaptureMs < 1000 / current.getTargetFrameRate()) {
            return;
        }
        lastCaptureMs = now;
        captureToRecording(view, current, asScaledBitmap);
    }

    void captureToRecording(final View view, final GifRecorder recorder, boolean asScaledBitmap) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Tracer.beginFrequentOperation("capture");
                try {
                    // Read once, so a switch of capture method never mixes two methods in one
                    // frame.
                    ScreenCapture method = capture;
                    method.onPreCapture();
                    File frame = recorder.nextFrameFile();
                    Tracer.addTag("glVersion", method.getGlVersion());
                    // Kept only when the method succeeds and the file exists; otherwise nothing is
                    // added and the next capture reuses this number.
                    if (method.captureFrame(view, recorder.getCropRect(), frame.getPath(), 0) && frame.exists()) {
                        recorder.setSize(method.getWidth(), method.getHeight());
                        recorder.addFrame(frame);
                    }
                } catch (RuntimeException e) {
                    Tracer.reportError(e);
                } finally {
                    Tracer.endOperation();
                }
            }
        });
    }

    /** Captures a view by drawing it into a bitmap. */
    private static final class ViewCapture extends ScreenCapture {
        @Override
        protected void prepare(View view) throws CaptureException {
            // A zero size means the view is not laid out, and no bitmap of that size could be
            // made.
            if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
                throw new CaptureException("View not laid out yet");
            }
            setSize(view.getWidth(), view.getHeight());
        }

        @Override
        boolean captureFrame(View view, Rect bounds, String recipe, int captureHash) {
            try {
                prepare(view);
            } catch (CaptureException e) {
                Tracer.warn("Capture skipped: %s", e.getMessage());
                return false;
            }
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            if (bounds != null) {
                bitmap = Bitmap.createBitmap(bitmap, bounds.left, bounds.top, bounds.width(), bounds.height());
            }
            // The base check runs first; the PNG is written to the recipe path only when it
            // passes.
            return super.captureFrame(view, bounds, recipe, captureHash)
                    && Components.getInstance().frameCodec().writeFrame(bitmap, new File(recipe));
        }

        @Override
        String getGlVersion() {
            return "none";
        }
    }
}
