/*
 * Turns a recording's frame files into a PNG of the last frame or an animated GIF, written beside
 * the frames. Each encode writes on the caller's thread. Then a helper thread waits at the shared
 * barrier so encoders of one share hand off together, copies the file into the cache folder, tells
 * the share manager and starts the upload.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;
import com.squareup.gifencoder.MedianCutQuantizer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

/** Encodes a recording as one media type, then hands a copy over for upload. */
final class MediaEncoder {
    private final MediaType type;

    private MediaEncoder(MediaType type) {
        this.type = type;
    }

    static MediaEncoder stillImageEncoder() {
        return new MediaEncoder(MediaType.PNG);
    }

    /**
     * One encoder per type whose isSupported says yes; with MediaType as it stands that is PNG and
     * GIF.
     */
    static List<MediaEncoder> forContext(Context context) {
        List<MediaEncoder> encoders = new ArrayList<>();
        for (MediaType type : MediaType.values()) {
            if (type.isSupported(context)) {
                encoders.add(new MediaEncoder(type));
            }
        }
        return encoders;
    }

    /**
     * Writes the media file now; the upload copy follows on its own thread, once every encoder
     * sharing the barrier is done.
     */
    void encode(final Context context, GifRecorder recording, ImmutableShareConfig config, final Share share,
                final ApiClient apiClient, final CyclicBarrier barrier) {
        // Named by the media id, or "media" when none is set, inside the recording's folder.
        final File file = type.getFile(context, recording.getId(), recording.getMediaId());
        // A snapshot, so frames added while encoding are left out.
        List<File> frames = recording.getFrames(0);
        // An empty recording, or a type other than GIF and PNG, gives false without writing the
        // file.
        final boolean written = !frames.isEmpty() && (type == MediaType.GIF ? writeGif(context, recording, frames, file)
                : type == MediaType.PNG && writePng(frames.get(frames.size() - 1), file));
        if (!written) {
            Tracer.warn("Unable to encode %s", type);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An encoder that failed still meets the others at the barrier, so they go on.
                    if (barrier != null) {
                        barrier.await();
                    }
                    if (!written) {
                        return;
                    }
                    // The cache copy, named by share id, goes to the share manager; the upload is
                    // given the same name under the media folder.
                    File copy = new File(ThreadUtils.getCacheDir(context), share.getShareId() + type.extension);
                    copy(file, copy);
                    Components.getInstance().shareManager().onMediaReady(copy, share);
                    apiClient.uploadMedia(context, type, new File(ThreadUtils.getMediaDir(context), share.getShareId() + type.extension), share);
                } catch (IOException | InterruptedException | BrokenBarrierException e) {
                    Tracer.warn("Unable to hand over %s: %s", type, e);
                }
            }
        }, "GarladorEncoder-" + type).start();
    }

    private static boolean writePng(File frame, File file) {
        // No decode options, so no bitmap is reused; an undecodable frame gives false.
        Bitmap bitmap = Components.getInstance().frameCodec().readFrame(frame.getAbsolutePath(), null, new Frame(0, 0));
        return bitmap != null && Components.getInstance().frameCodec().writeFrame(bitmap, file);
    }

    /**
     * An endless GIF of the frames at the playback frame rate, the last one (with the recording's
     * overlay) held for the last frame delay. The colour table is GifDefaults.colorTable's: DYNAMIC,
     * each frame's own palette of at most 256 colours, cut from its pixels.
     */
    private static boolean writeGif(Context context, GifRecorder recording, List<File> frames, File file) {
        FrameOverlay overlay = recording.getLastFrameOverlay();
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            // Created from the first frame's size; the caller passes at least one frame, so it is
            // set before finishEncoding.
            GifEncoder encoder = null;
            for (int i = 0; i < frames.size(); i++) {
                boolean last = i == frames.size() - 1;
                Bitmap bitmap = Components.getInstance().frameCodec().readFrame(frames.get(i).getAbsolutePath(), null, new Frame(0, 0));
                // Stops at the first unreadable frame, leaving a partial file and reporting
                // failure.
                if (bitmap == null) {
                    return false;
                }
                if (last && overlay != null) {
                    bitmap = overlay.applyLastFrameOverlay(context, bitmap);
                }
                int width = bitmap.getWidth();
                int[] pixels = new int[width * bitmap.getHeight()];
                bitmap.getPixels(pixels, 0, width, 0, 0, width, bitmap.getHeight());
                if (encoder == null) {
                    encoder = new GifEncoder(out, width, bitmap.getHeight(), 0);
                }
                // Delay is 1000 / playback frame rate in whole milliseconds: 10 fps gives 100 ms,
                // 30 fps gives 33 ms; the rate must be above zero.
                encoder.addImage(pixels, width, new ImageOptions()
                        .setColorQuantizer(MedianCutQuantizer.INSTANCE)
                        .setDelay(last ? recording.getLastFrameDelay() : 1000 / recording.getPlaybackFrameRate(), TimeUnit.MILLISECONDS));
            }
            encoder.finishEncoding();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Both streams are closed by try-with-resources even when the copy fails.
     */
    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            ThreadUtils.copy(in, out);
        }
    }
}
