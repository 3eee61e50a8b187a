package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;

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

/** Encodes a recording as one media type, then hands a copy over for upload. */
final class MediaEncoder {
    private final MediaType type;

    private MediaEncoder(MediaType type) {
        this.type = type;
    }

    static MediaEncoder stillImageEncoder() {
        return new MediaEncoder(MediaType.PNG);
    }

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
        final File file = type.getFile(context, recording.getId(), recording.getMediaId());
        List<File> frames = recording.getFrames(0);
        if (type != MediaType.PNG || frames.isEmpty() || !writePng(frames.get(frames.size() - 1), file)) {
            Tracer.warn("Unable to encode %s", type);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (barrier != null) {
                        barrier.await();
                    }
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
        Bitmap bitmap = Components.getInstance().frameCodec().readFrame(frame.getAbsolutePath(), null, new Frame(0, 0));
        if (bitmap == null) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    private static void copy(File from, File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
