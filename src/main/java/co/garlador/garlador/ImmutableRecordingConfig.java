package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.Reference;
import java.util.Locale;

/**
 * Resolves each nullable setting to a default on read: frame rate 10, last-frame delay 1000 ms,
 * max frames 50, peak location 0.7, playback rate 12, overflow strategy LATEST, and an empty
 * recording id.
 */
class ImmutableRecordingConfig {

  private static final OverflowStrategy DEFAULT_OVERFLOW_STRATEGY = OverflowStrategy.LATEST;

  Integer maxFrames;
  Integer lastFrameDelay;
  Integer frameRate;
  Integer playbackFrameRate;
  /**
   * Read through Reference.get(); the LATEST default applies only when the reference itself is
   * null.
   */
  Reference<OverflowStrategy> overflowStrategyRef;
  Integer lastFrameOverlay;
  String lastFrameOverlayAsset;
  FrameOverlay frameOverlay;
  Double peakLocation;
  Rect cropRect;
  String recordingId;
  BaseOverflowStrategy strategy;

  @Nullable
  Rect getCropRect() {
    return cropRect;
  }

  /**
   * The overflow strategy is built and stored before the recorder receives this config.
   */
  GifRecorder createRecorder(Context context) {
    strategy = BaseOverflowStrategy.create(context, getOverflowStrategy());
    return new GifRecorder(this, true);
  }

  @Nullable
  FrameOverlay getFrameOverlay() {
    // Computed once and cached. A set overlay wins, then a drawable id, then an asset path; for
    // example, with both id and asset set, the drawable overlay is used.
    if (frameOverlay != null) {
      return frameOverlay;
    } else if (lastFrameOverlay != null) {
      // A drawable id of 0 is still non-null here and builds an overlay.
      frameOverlay = new DrawableFrameOverlay(lastFrameOverlay);
    } else if (lastFrameOverlayAsset != null) {
      frameOverlay = new AssetFrameOverlay(lastFrameOverlayAsset);
    } else {
      frameOverlay = null;
    }
    return frameOverlay;
  }

  @Keep
  public int getFrameRate() {
    return frameRate == null ? 10 : frameRate;
  }

  @Keep
  public int getLastFrameDelay() {
    return lastFrameDelay == null ? 1000 : lastFrameDelay;
  }

  @Keep
  public int getLastFrameOverlay() {
    return lastFrameOverlay == null ? 0 : lastFrameOverlay;
  }

  @Keep
  @Nullable
  public String getLastFrameOverlayAsset() {
    return lastFrameOverlayAsset;
  }

  @Keep
  public int getMaxFrames() {
    return maxFrames == null ? 50 : maxFrames;
  }

  @Keep
  @NonNull
  public OverflowStrategy getOverflowStrategy() {
    return overflowStrategyRef == null ? DEFAULT_OVERFLOW_STRATEGY : overflowStrategyRef.get();
  }

  @Keep
  public double getPeakLocation() {
    return peakLocation == null ? 0.7 : peakLocation;
  }

  @Keep
  public int getPlaybackFrameRate() {
    return playbackFrameRate == null ? 12 : playbackFrameRate;
  }

  @Keep
  @NonNull
  public String getRecordingId() {
    return recordingId == null ? "" : recordingId;
  }

  @Override
  public String toString() {
    // Shows resolved values, so unset fields appear as their defaults, for example maxFrames=50.
    return String.format(
        Locale.ENGLISH,
        "RecordingConfig(id=\"%s\", maxFrames=%d, lastFrameDelay=%dms, frameRate=%dfps, playbackFrameRate=%dfps, overflowStrategy=\"%s\", %s)",
        getRecordingId(),
        getMaxFrames(),
        getLastFrameDelay(),
        getFrameRate(),
        getPlaybackFrameRate(),
        getOverflowStrategy(),
        getFrameOverlay() == null
            ? "lastFrameOverlay=null" : getFrameOverlay().toString()
    );
  }
}
