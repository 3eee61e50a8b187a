/*
 * Plays an animated preview from PreviewData inside an ImageView. Frames are decoded on a
 * dedicated loader thread and shown on the main thread. The loader decodes a frame into
 * pendingDrawable, and a main-thread tick moves it into currentDrawable under drawableLock,
 * displays it, re-posts itself after the frame's delay and queues the next decode. The playing
 * flag gates that loop: start() posts the tick, while stop() or a missing frame clears the flag so
 * the loop ends at the next tick. create() decodes and shows the first frame before any start(),
 * and destroy() releases the native frame and ends the loader thread.
 */
package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

@SuppressLint("AppCompatCustomView")
@RequiresApi(18)
public class GifImageView extends ImageView implements Animatable {

  /**
   * Native-backed frame passed to every readFrame call; destroy() releases it on the loader
   * thread.
   */
  private final Frame frame;
  /**
   * Read and changed only by loadNextFrame, which rewrites inBitmap on every call.
   */
  private final BitmapFactory.Options decodeOptions;
  private final PreviewData previewData;
  private final Handler mainHandler;
  private final Handler loaderHandler = ThreadUtils.createHandler("GifImageViewFrameLoader");
  private final Runnable frameLoader = new FrameLoadTask();
  private final Runnable firstFrameTask = new FirstFrameTask();

  /**
   * Set by start(); cleared by stop() or by a null next frame; scheduleNextFrame checks it to end
   * the loop.
   */
  private final AtomicBoolean playing = new AtomicBoolean(false);

  /**
   * Set by start() and taken with getAndSet(-1) by the next tick, so only that first tick records
   * timing.
   */
  private final AtomicLong startTimeNanos = new AtomicLong();
  /**
   * Selects which of the two bitmap slots the current decode belongs to; it flips after every
   * load.
   */
  private boolean useBufferA = true;
  private Bitmap bitmapBufferA;
  private Bitmap bitmapBufferB;
  private Drawable currentDrawable;
  /**
   * Decoded but not yet shown; it crosses from the loader thread to the main thread only under
   * drawableLock.
   */
  private Drawable pendingDrawable;
  private final Object drawableLock = new Object();
  /**
   * Remembers whether playback was on when window focus was lost.
   */
  private boolean resumeOnFocus = false;

  /**
   * Private so that views are built through create(), which queues the first decode. The options
   * decode at full size (sample size 1) in ARGB_8888.
   */
  private GifImageView(Context context, PreviewData previewData) {
    super(context);
    this.previewData = previewData;
    this.mainHandler = new Handler(context.getMainLooper());
    this.frame = new Frame(0, 0);
    this.decodeOptions = new BitmapFactory.Options();
    this.decodeOptions.inSampleSize = 1;
    this.decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
  }

  static GifImageView create(Context context, @NonNull PreviewData previewData) {
    final GifImageView view = new GifImageView(context, previewData);
    view.postToFrameLoader(new Runnable() {
      @Override
      public void run() {
        view.awaitFirstFrame();
      }
    });
    return view;
  }

  // This should be called on the frame loader handler
  private void awaitFirstFrame() {
    // Load first frame
    loadNextFrame();

    // Counted down once the main thread has taken the first drawable, so the second decode cannot
    // overwrite pendingDrawable before it is taken.
    final CountDownLatch latch = new CountDownLatch(1);

    mainHandler.post(new Runnable() {
      @Override
      public void run() {
      try {
        synchronized (drawableLock) {
          currentDrawable = pendingDrawable;
          pendingDrawable = null;
          latch.countDown();
        }
        setImageDrawable(currentDrawable);
      } catch (RuntimeException e) {
        Tracer.reportError(e);
      }
      }
    });

    // Wait for first frame to be displayed before starting to load the second frame
    int numberOfFrames = getNumberOfFrames();
    // A single-frame preview needs no second decode.
    if (numberOfFrames > 1) {
      try {
        // Waits at most 2 seconds; the await result is ignored, so after a timeout the second
        // decode goes ahead anyway.
        latch.await(2, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Tracer.warn("Interrupted while waiting for first frame to be displayed");
        // Restores the interrupt flag and skips the second decode.
        Thread.currentThread().interrupt();
        return;
      }
      // Preloads the second frame so the first tick after start() has a frame ready.
      loadNextFrame();
    }
  }

  // This task runs on the frame loader handler thread
  private class FrameLoadTask implements Runnable {
    @Override
    public void run() {
      loadNextFrame();
    }
  }


  // This runs on the frame loader handler thread
  private void loadNextFrame() {
    Tracer.beginFrequentOperation("preview-load-frame");
    try {
      PreviewFrame previewFrame = previewData.getNextFrame();
      // No next frame stops playback: the flag is cleared here and the next tick ends the loop.
      if (previewFrame == null) {
        playing.set(false);
        Tracer.addTag("noFrame", true);
        return;
      }
      Bitmap bitmap = Components.getInstance().frameCodec().readFrame(previewFrame.path, decodeOptions, frame);

      // A slot keeps the first non-null inBitmap seen while that slot is active. After the flip,
      // inBitmap points at the other slot, which is null until it is captured, so consecutive
      // decodes alternate between two bitmaps.
      if (this.useBufferA && this.bitmapBufferA == null && decodeOptions.inBitmap != null) {
        this.bitmapBufferA = decodeOptions.inBitmap;
      } else if (!this.useBufferA && this.bitmapBufferB == null && decodeOptions.inBitmap != null) {
        this.bitmapBufferB = decodeOptions.inBitmap;
      }

      this.useBufferA = !this.useBufferA;
      decodeOptions.inBitmap = this.useBufferA ? this.bitmapBufferA : this.bitmapBufferB;

      if (bitmap != null) {
        Tracer.addTag("width", bitmap.getWidth());
        Tracer.addTag("height", bitmap.getHeight());
        Tracer.addTag("duration", previewFrame.delayMs);
        BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
        synchronized (drawableLock) {
          pendingDrawable = drawable;
        }
      } else {
        Tracer.addTag("error", "decode-frame");
        Tracer.warn("Unable to decode frame, skipping");
      }
    } catch (RuntimeException e) {
      Tracer.reportError(e);
    } finally {
      // In finally, so the operation opened above is closed even on the early return for a missing
      // frame.
      Tracer.endOperation();
    }
  }

  // This task is started on the main handler thread
  private class FirstFrameTask implements Runnable {
    /**
     * Runs on every tick of the loop, not only the first. Timing is recorded only when startTime
     * is positive.
     */
    @Override
    public void run() {
      boolean analyticsEnabled = false;
      long startTime = startTimeNanos.getAndSet(-1);
      int width = 0;
      int height = 0;
      try {
        if (startTime > 0) {
          analyticsEnabled = true;
          Tracer.beginOperation("preview-first-frame");
          Tracer.recordTiming(startTime);
        }
        synchronized (drawableLock) {
          // If the loader has not finished since the last tick, this is null and the view keeps
          // its previous image.
          currentDrawable = pendingDrawable;
          pendingDrawable = null;
          if (currentDrawable != null) {
            width = currentDrawable.getIntrinsicWidth();
            height = currentDrawable.getIntrinsicHeight();
          }
        }
        scheduleNextFrame();
      } catch (RuntimeException e) {
        Tracer.reportError(e);
      } finally {
        if (analyticsEnabled) {
          Tracer.addTag("width", width);
          Tracer.addTag("height", height);
          Tracer.endOperation();
        }
      }
    }
  }

  // This should be called on the main handler thread
  private void scheduleNextFrame() {
    // After stop(), the tick is not re-posted, so the loop ends here.
    if (!playing.get()) {
      return;
    }
    Drawable currentDrawable = this.currentDrawable;
    if (currentDrawable != null) {
      setImageDrawable(currentDrawable);
    }
    // The next tick waits for the current frame's delay; for a 100 ms frame it runs 100 ms later.
    // The next decode is queued right away, so it overlaps that wait.
    long frameDuration = previewData.getCurrentFrame().delayMs;
    mainHandler.postDelayed(firstFrameTask, frameDuration);
    postToFrameLoader(frameLoader);
  }

  void postToFrameLoader(Runnable runnable) {
    loaderHandler.post(runnable);
  }

  @Override
  @Keep
  public void start() {
    Tracer.beginOperation("preview-start");
    try {
      // With zero frames, playback never starts and playing stays false.
      if (getNumberOfFrames() == 0) {
        Tracer.warn("No frames to show");
        return;
      }
      startTimeNanos.set(System.nanoTime());
      playing.set(true);
      // Posted rather than run directly, so display always happens on the main thread. A tick still
      // queued from before a stop() is dropped first, so only one frame loop runs.
      mainHandler.removeCallbacks(firstFrameTask);
      // Posting keeps display on the main thread. Removing any queued tick first leaves only one
      // loop running.
      mainHandler.post(firstFrameTask);
    } catch (RuntimeException e) {
      Tracer.reportError(e);
    } finally {
      Tracer.endOperation();
    }
  }

  @Override
  @Keep
  public void stop() {
    Tracer.beginOperation("preview-stop");
    try {
      // Only the flag changes; a tick already queued runs once, sees false, and stops.
      if (playing.get()) {
        playing.set(false);
      }
    } catch (RuntimeException e) {
      Tracer.reportError(e);
    } finally {
      Tracer.endOperation();
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    super.onWindowFocusChanged(hasWindowFocus);
    if (hasWindowFocus) {
      if (resumeOnFocus) {
        start();
      }
    } else {
      // Losing focus stops playback and records whether it was playing, so regaining focus
      // restarts only a preview that was running.
      resumeOnFocus = playing.get();
      stop();
    }
  }

  @Override
  @Keep
  public boolean isRunning() {
    return playing.get();
  }

  @Keep
  public void setRepeat(boolean repeat) {
    previewData.setRepeat(repeat);
  }

  @Keep
  public int getNumberOfFrames() {
    return previewData.getNumberOfFrames();
  }

  @Keep
  public void destroy() {
    Tracer.beginOperation("preview-destroy");
    try {
      stop();
      // Posted to the loader thread, so the frame is released after any decode already queued
      // there. quitSafely then ends that thread's looper.
      loaderHandler.post(new Runnable() {
        @Override
        public void run() {
        frame.release();
        loaderHandler.removeCallbacks(null);
        loaderHandler.getLooper().quitSafely();
        }
      });
    } catch (RuntimeException e) {
      Tracer.reportError(e);
    } finally {
      Tracer.endOperation();
    }
  }
}
