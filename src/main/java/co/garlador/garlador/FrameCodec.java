package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Reads and writes recorded frames, stored as PNG files named by frame number. */
final class FrameCodec {
    /**
     * Decodes a frame into options.inBitmap when it fits, and leaves the result there for reuse.
     * frame gets the frame's size. Null when the file cannot be decoded.
     */
    Bitmap readFrame(String path, BitmapFactory.Options options, Frame frame) {
        Bitmap bitmap;
        if (options == null) {
            bitmap = BitmapFactory.decodeFile(path);
        } else {
            options.inMutable = true;
            try {
                bitmap = BitmapFactory.decodeFile(path, options);
            } catch (IllegalArgumentException e) {
                options.inBitmap = null;
                bitmap = BitmapFactory.decodeFile(path, options);
            }
            options.inBitmap = bitmap;
        }
        if (bitmap != null) {
            frame.width = bitmap.getWidth();
            frame.height = bitmap.getHeight();
        }
        return bitmap;
    }

    boolean writeFrame(Bitmap bitmap, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Tracer.warn("Failed to write frame %s: %s", file, e);
            return false;
        }
    }
}
