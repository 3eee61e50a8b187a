package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class holding data for previews of recorded GIFs.
 */
public class PreviewData {
    /**
     * Playback loops by default. The flag is atomic so setRepeat needs no lock while another
     * thread is playing.
     */
    private final AtomicBoolean repeat = new AtomicBoolean(true);
    /**
     * Starts at -1 so the first getNextFrame advances to index 0.
     */
    private int currentIndex = -1;
    private PreviewFrame[] frames;
    private final int lastFrameDelayMs, playbackFrameRate;
    /**
     * Counted down exactly once, in the loader thread's finally block, whether the refresh changed
     * frames, found none or threw.
     */
    private final CountDownLatch loadLatch = new CountDownLatch(1);

    private PreviewData(@NonNull GifRecorder recorder) {
        lastFrameDelayMs = recorder.getLastFrameDelay();
        playbackFrameRate = recorder.getPlaybackFrameRate();

        // The frames to display immediately. We will display these while we try to get something
        // more up to date.
        List<File> initialFrames = recorder.getFrames(0);

        // Set the initial frames before we generate the full list
        setFrames(initialFrames);
    }

    /**
     * Returns at once with the frames known now. A background thread then asks the recorder again
     * with getFrames(2000), swaps in the result if it differs, and replaces the last frame with
     * its overlaid version.
     */
    static PreviewData create(
            @NonNull final Context context,
            @NonNull final GifRecorder recorder) {

        final PreviewData preview = new PreviewData(recorder);

        final FrameOverlay lastFrameOverlay = recorder.getLastFrameOverlay();

        final List<File> frames = recorder.getFrames(0);

        final long startTime = System.nanoTime();
        final Thread thread =
                new Thread(
                        null,
                        new Runnable() {
                            @Override
                            public void run() {
                                Tracer.beginTrace("preview-last-frame");
                                try {
                                    Tracer.recordTiming(startTime);
                                    Tracer.addTag("frames_pre", frames.size());
                                    Tracer.addTag(
                                            "first_frame_pre",
                                            frames.isEmpty() ? null : frames.get(0).getName());

                                    List<File> newFrames = recorder.getFrames(2000);

                                    Tracer.addTag("frames_post", newFrames.size());
                                    Tracer.addTag(
                                            "first_frame_post",
                                            newFrames.isEmpty()
                                                    ? null
                                                    : newFrames.get(0).getName());

                                    // Relies on List.equals over File, so the lists must hold the
                                    // same paths in the same order to count as unchanged.
                                    boolean changed = !frames.equals(newFrames);
                                    if (changed) {
                                        preview.setFrames(newFrames);
                                    } else {
                                        newFrames = frames;
                                    }

                                    Tracer.addTag("frames_changed", changed);

                                    // With no frames there is no last frame to patch. The finally
                                    // block still releases the latch.
                                    if (newFrames.isEmpty()) {
                                        return;
                                    }

                                    // The last frame gets the overlay, if any, and is held for
                                    // lastFrameDelayMs instead of the regular per-frame delay.
                                    File lastFrameFile = newFrames.get(newFrames.size() - 1);
                                    if (lastFrameOverlay != null) {
                                        lastFrameFile =
                                                lastFrameOverlay.applyToFile(context, lastFrameFile);
                                    }
                                    // Locks on the preview because getNextFrame and setFrames
                                    // synchronize on the same instance and may swap the array
                                    // concurrently.
                                    synchronized (preview) {
                                        preview.frames[preview.getNumberOfFrames() - 1] =
                                                new PreviewFrame(
                                                        lastFrameFile.getAbsolutePath(), preview.lastFrameDelayMs);
                                    }
                                } catch (RuntimeException e) {
                                    Tracer.reportError(e);
                                } finally {
                                    preview.loadLatch.countDown();
                                    Tracer.endOperation();
                                }
                            }
                        },
                        "GarladorPreviewLoader-" + recorder.getId());

        thread.start();

        return preview;
    }

    /**
     * A negative index, before the first advance, reads frame 0.
     */
    synchronized PreviewFrame getCurrentFrame() {
        int clampedIndex = Math.min(Math.max(0, currentIndex), frames.length - 1);
        return frames[clampedIndex];
    }

    /**
     * Replaces the whole array, giving every frame the same delay. Only the loader thread sets the
     * longer last-frame delay.
     */
    synchronized void setFrames(List<File> frames) {
        this.frames = new PreviewFrame[frames.size()];
        // Integer division, e.g. 12 fps gives 83 ms per frame. Depends on playbackFrameRate being
        // at least 1.
        int delay = 1000 / playbackFrameRate;

        for (int i = 0; i < frames.size(); i++) {
            this.frames[i] = new PreviewFrame(frames.get(i).getAbsolutePath(), delay);
        }
    }

    /**
     * @return the delay in milliseconds that the last frame should be held.
     */
    @Keep
    public int getLastFrameDelayMs() {
        return lastFrameDelayMs;
    }

    /**
     * Get the next frame. This may wait for preview processing to finish.
     *
     * @return the next frame or null if no more frames should be played.
     */
    @Keep
    @Nullable
    public PreviewFrame getNextFrame() {
        // Waits only when sitting on the last frame, so the overlaid last frame is in place before
        // playback wraps or ends.
        Tracer.beginOperation("preview-get-next-frame");
        try {

            // Wait for last frame if currently on last frame
            boolean shouldWaitForLastFrame;
            synchronized (this) {
                shouldWaitForLastFrame = (currentIndex == getNumberOfFrames() - 1);
            }
            // The wait happens outside the lock so the loader thread can take it to write the last
            // frame.
            if (shouldWaitForLastFrame) {
                try {
                    // On interruption playback continues with whatever frames are present.
                    loadLatch.await();
                } catch (InterruptedException ignored) {
                }
            }

            synchronized (this) {

                // Requiring currentIndex > 0 means a single frame is never treated as finished, so
                // it keeps being returned.
                if (currentIndex > 0
                        && currentIndex == getNumberOfFrames() - 1
                        && !repeat.get()) {
                    // If not repeating, we simply return null when we've seen them all
                    return null;
                } else {
                    // Wraps to 0 after the last frame. With zero frames the modulo throws, which
                    // is caught below and returns null.
                    currentIndex = (currentIndex + 1) % getNumberOfFrames();
                    return getCurrentFrame();
                }
            }
        } catch (RuntimeException e) {
            // Any runtime failure ends playback for this call with null.
            Tracer.reportError(e);
            return null;
        } finally {
            Tracer.endOperation();
        }
    }

    /**
     * @return the number of frames.
     */
    @Keep
    public synchronized int getNumberOfFrames() {
        return frames.length;
    }

    /**
     * @return what playback frame rate that should be used for showing the preview.
     */
    @Keep
    public int getPlaybackFrameRate() {
        return playbackFrameRate;
    }

    /**
     * Set if the frames should only be shown once or on repeat.
     *
     * @param repeat true to repeat frames, false to only show them once.
     */
    @Keep
    public void setRepeat(boolean repeat) {
        this.repeat.set(repeat);
    }
}
