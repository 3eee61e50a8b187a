package co.garlador.garlador;

import android.graphics.Rect;

import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

/**
 * Configuration for a GIF recording.
 */
public final class RecordingConfig extends ImmutableRecordingConfig {

    /**
     * Null until playbackFrameRate is called. After that, frameRate no longer overwrites the
     * playback rate.
     */
    private volatile Boolean playbackRateSet;

    /**
     * Default playback rate is 1.2 times the capture rate, rounded. E.g. 10 fps gives 12, and 25
     * fps gives 30.
     */
    private void deriveDefaultPlaybackRate() {
        if(playbackRateSet != null) {
            return;
        }

        // When not set the default GIF playback frame rate is derived from target recording frame rate
        this.playbackFrameRate = Math.round(this.frameRate * 1.20f);
    }

    /**
     * Every non-null field of other overrides this one. With other null, this config is copied as
     * is. Strategy and maxFrames are resolved first because they are checked together.
     */
    @NonNull
    ImmutableRecordingConfig merge(@Nullable RecordingConfig other) {
        ImmutableRecordingConfig res = new ImmutableRecordingConfig();
        Reference<OverflowStrategy> strategyRef =
                other == null || other.overflowStrategyRef == null
                        ? this.overflowStrategyRef
                        : other.overflowStrategyRef;
        Integer maxFrames = other == null || other.maxFrames == null ? this.maxFrames : other.maxFrames;
        // A timelapse has nothing to spread across a single frame, so maxFrames=1 forces the
        // LATEST strategy.
        if (maxFrames != null
                && maxFrames == 1
                && strategyRef != null
                && strategyRef
                .get()
                .equals(OverflowStrategy.TIMELAPSE)) {
            Tracer.warn("maxFrames=1 and strategy=timelapse are incompatible, using latest instead");
            // Wrapped in a SoftReference like every other stored strategy.
            strategyRef = new SoftReference<>(OverflowStrategy.LATEST);
        }

        if (other == null) {
            res.cropRect = this.cropRect;
            res.frameRate = this.frameRate;
            res.playbackFrameRate = this.playbackFrameRate;
            res.lastFrameDelay = this.lastFrameDelay;
            res.lastFrameOverlay = this.lastFrameOverlay;
            res.lastFrameOverlayAsset = this.lastFrameOverlayAsset;
            res.maxFrames = maxFrames;
            res.overflowStrategyRef = strategyRef;
            res.peakLocation = this.peakLocation;
            res.recordingId = this.recordingId;
            return res;
        }

        // From here each field falls back to this config only when other leaves it null.
        res.cropRect = other.cropRect == null ? this.cropRect : other.cropRect;
        res.frameRate = other.frameRate == null ? this.frameRate : other.frameRate;
        res.playbackFrameRate =
                other.playbackFrameRate == null
                        ? this.playbackFrameRate
                        : other.playbackFrameRate;
        res.lastFrameDelay =
                other.lastFrameDelay == null ? this.lastFrameDelay : other.lastFrameDelay;
        res.lastFrameOverlay =
                other.lastFrameOverlay == null
                        ? this.lastFrameOverlay
                        : other.lastFrameOverlay;
        res.lastFrameOverlayAsset =
                other.lastFrameOverlayAsset == null
                        ? this.lastFrameOverlayAsset
                        : other.lastFrameOverlayAsset;
        res.maxFrames = maxFrames;
        res.overflowStrategyRef = strategyRef;
        res.peakLocation =
                other.peakLocation == null ? this.peakLocation : other.peakLocation;
        res.recordingId =
                other.recordingId == null ? this.recordingId : other.recordingId;
        return res;
    }

    /**
     * The package-private setters below store values without validation or clamping.
     */
    RecordingConfig setCropRect(@Nullable Rect cropRect) {
        this.cropRect = cropRect;
        return this;
    }

    RecordingConfig setOverflowStrategy(BaseOverflowStrategy strategy) {
        this.strategy = strategy;
        return this;
    }

    RecordingConfig setLastFrameOverlay(FrameOverlay lastFrameOverlay) {
        this.frameOverlay = lastFrameOverlay;
        return this;
    }

    /**
     * Set the target frame rate for the gif.
     *
     * @param frameRate Target frame rate for the gif in frames per second (FPS).
     */
    @Keep
    public RecordingConfig frameRate(int frameRate) {
        // The frame rate must be at least 1 otherwise time between frames would be undefined
        if (frameRate < 1) {
            Tracer.warn("Attempted to set frame rate less than 1, setting to 1");
            this.frameRate = 1;

            // Re-derives the playback rate from the clamped value, unless a playback rate was set
            // explicitly.
            deriveDefaultPlaybackRate();

            return this;
        }

        this.frameRate = frameRate;

        deriveDefaultPlaybackRate();

        return this;
    }

    /**
     * Provide a custom id for this GifRecorder. This id will be returned by {@link GifRecorder#getId()}.
     *
     * @param id id to assign this GifRecorder, null is stored as an empty id
     */
    @Keep
    public RecordingConfig id(@Nullable String id) {
        // Null becomes an empty id, never null.
        this.recordingId = id == null ? "" : id;

        return this;
    }

    /**
     * Set the delay between the last captured frame and the first frame of the next loop.
     *
     * @param lastFrameDelayMs delay in milliseconds.
     */
    @Keep
    public RecordingConfig lastFrameDelay(
            @IntRange(from = 0) int lastFrameDelayMs) {
        // Negative delays are clamped to 0.
        if (lastFrameDelayMs < 0) {
            Tracer.warn("Attempted to set last frame delay less than 0, setting to 0");
            lastFrameDelayMs = 0;
        }

        this.lastFrameDelay = lastFrameDelayMs;

        return this;
    }

    /**
     * Set a resource for the overlay to be applied onto the last frame
     *
     * @param resId the drawable resource to be applied as overlay
     */
    @Keep
    public RecordingConfig lastFrameOverlay(@DrawableRes int resId) {
        this.lastFrameOverlay = resId;

        return this;
    }


    /**
     * Set a resource for the overlay to be applied onto the last frame
     *
     * @param assetName the name of an asset file to be applied as overlay
     */
    @Keep
    public RecordingConfig lastFrameOverlayAsset(String assetName) {
        this.lastFrameOverlayAsset = assetName;

        return this;
    }

    /**
     * Set the maximum number of frames stored and included in the recording.
     *
     * @param maxFrames A positive integer
     */
    @Keep
    public RecordingConfig maxFrames(@IntRange(from = 1) int maxFrames) {
        // Values below 1 are clamped to 1.
        if (maxFrames < 1) {
            Tracer.warn("Attempted to set max frames to less than 1, setting to 1");
            this.maxFrames = 1;
            return this;
        }
        this.maxFrames = maxFrames;
        return this;
    }

    /**
     * Set the overflow strategy.
     *
     * @param overflowStrategy Define what frames should be included in the recording.
     * @see OverflowStrategy
     */
    @Keep
    public RecordingConfig overflowStrategy(OverflowStrategy overflowStrategy) {
        // Held through a SoftReference, consistent with the merged configs.
        this.overflowStrategyRef = new SoftReference<OverflowStrategy>(overflowStrategy);
        return this;
    }

    /**
     * Set the peak location on a range [0,1] indicating where the peak impact of the recording
     * should be located.
     *
     * @param location A double in the range [0.0, 1.0] or values will be clamped to this range.
     */
    @Keep
    public RecordingConfig peakLocation(@FloatRange(from = 0.0, to = 1.0) double location) {
        // Out-of-range values clamp, e.g. -0.2 becomes 0.0 and 1.5 becomes 1.0.
        if (location < 0) {
            Tracer.warn("Attempted to set peak location to less than 0, setting to 0");
            this.peakLocation = 0.0;
            return this;
        } else if (location > 1) {
            Tracer.warn("Attempted to set peak location to more than 1, setting to 1");
            this.peakLocation = 1.0;
            return this;
        }
        this.peakLocation = location;
        return this;
    }

    /**
     * Set the frame rate that the recording should be played back at.
     *
     * @param playbackFrameRate Positive integer, the frame rate used for displaying a recording.
     */
    @Keep
    public RecordingConfig playbackFrameRate(
            @IntRange(from = 1) int playbackFrameRate) {
        // Set before validation, so even a clamped value counts as explicit and later frameRate
        // calls leave it alone.
        this.playbackRateSet = true;

        if (playbackFrameRate < 1) {
            Tracer.warn("Attempted to set playback frame rate less than 1, setting to 1");
            this.playbackFrameRate = 1;
            return this;
        }

        this.playbackFrameRate = playbackFrameRate;
        return this;
    }
}
