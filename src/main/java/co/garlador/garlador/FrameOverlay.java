/*
 * Draws an overlay image over the last frame of a recording. Subclasses only supply openStream,
 * made through the drawable or asset factory. applyToFile reads the frame through the frame codec,
 * applyLastFrameOverlay stretches the decoded overlay onto a mutable copy, and the result is
 * written beside the frame. Each failing step falls back to the unmodified frame or bitmap.
 * Serializer stores the concrete overlay's fields and rebuilds an overlay from whichever of
 * filePath or drawableResource is present.
 */
package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import androidx.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

abstract class FrameOverlay implements JsonPropertyWriter {

    static FrameOverlay fromDrawable(int drawableResource) {
        return new DrawableFrameOverlay(drawableResource);
    }

    static FrameOverlay fromAsset(String filePath) {
        return new AssetFrameOverlay(filePath);
    }

    abstract InputStream openStream(Context context) throws IOException;

    @NonNull
    File applyToFile(Context context, File frame) {
        // The overlaid last frame is stored as "-1" next to the original frame
        File overlayFrame = new File(frame.getParentFile(), "-1");
        FrameCodec codec = Components.getInstance().frameCodec();
        Bitmap frameBitmap = codec.readFrame(frame.getAbsolutePath(), null, new Frame(0, 0));

        if (frameBitmap == null) {
            Tracer.error("Failed to read last frame, unable to apply last frame overlay.");
            return frame;
        }

        Bitmap completeFrameBitmap = applyLastFrameOverlay(context, frameBitmap);
        boolean didSucceed = codec.writeFrame(completeFrameBitmap, overlayFrame);
        // completeFrameBitmap is either the overlaid copy or, when overlaying failed, frameBitmap
        // itself; either way it is recycled after the write.
        completeFrameBitmap.recycle();
        // If writing fails the original frame file is handed back, so the caller still gets a
        // frame, just without the overlay.
        return didSucceed ? overlayFrame : frame;
    }

    @NonNull
    Bitmap applyLastFrameOverlay(@NonNull Context context, @NonNull Bitmap bitmap) {
        try {
            Tracer.beginOperation("add-last-frame-overlay");
            // The copy is mutable because a Canvas can only draw into a mutable bitmap, and the
            // caller's bitmap stays untouched.
            Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            try (InputStream inputStream = openStream(context)) {
                drawLastFrame(copy, inputStream);
            }
            return copy;
        } catch (IOException e) {
            Tracer.warn("Failed to add last frame overlay: %s", e);
            Tracer.reportError(e);
        } catch (RuntimeException e) {
            Tracer.reportError(e);
        } finally {
            Tracer.endOperation();
        }
        // Reached only after an exception. The unmodified input bitmap is returned, and endOperation
        // has already run in finally.
        return bitmap;
    }

    private void drawLastFrame(Bitmap frame, InputStream inputStream) {
        Bitmap overlay = BitmapFactory.decodeStream(inputStream, null, null);
        if (overlay == null) {
            Tracer.warn("Last frame overlay could not be decoded, skipping");
            Tracer.addTag("lastFrameOverlayError", "decode-unsuccessful");
            return;
        }
        Tracer.addTag("frameHeight", frame.getHeight());
        Tracer.addTag("frameWidth", frame.getWidth());
        Tracer.addTag("lastFrameOverlayHeight", overlay.getHeight());
        Tracer.addTag("lastFrameOverlayWidth", overlay.getWidth());
        // Stretched to the exact frame size, ignoring aspect ratio: a 100x50 overlay on a 400x400
        // frame becomes 400x400. Filtering is off, so pixels are not smoothed.
        Bitmap scaledOverlay = Bitmap.createScaledBitmap(overlay, frame.getWidth(), frame.getHeight(), false);
        // With the identity matrix the scaled overlay is drawn at the origin, covering the whole
        // frame.
        new Canvas(frame).drawBitmap(scaledOverlay, identityMatrix, null);
    }

    private static final transient Matrix identityMatrix = new Matrix();

    @Override
    public String toString() {
        if (this instanceof DrawableFrameOverlay) {
            return "lastFrameOverlayDrawable=" + ((DrawableFrameOverlay) this).drawableResource;
        } else if (this instanceof AssetFrameOverlay) {
            return "lastFrameOverlayAsset=" + ((AssetFrameOverlay) this).filePath;
        }
        return "lastFrameOverlay=unknown";
    }

    static class Serializer implements JsonSerializer<FrameOverlay>, JsonDeserializer<FrameOverlay> {
        @Override
        public JsonElement serialize(FrameOverlay src, Type type, JsonSerializationContext context) {
            if (src instanceof DrawableFrameOverlay) {
                // Serializing under the concrete class writes that class's own fields, giving the
                // filePath or drawableResource key that deserialize looks for.
                return context.serialize(src, DrawableFrameOverlay.class);
            } else if (src instanceof AssetFrameOverlay) {
                return context.serialize(src, AssetFrameOverlay.class);
            } else {
                return null;
            }
        }
        @Override
        public FrameOverlay deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            JsonObject jsonObject = json.getAsJsonObject();
            JsonElement asset = jsonObject.get("filePath");
            // filePath is checked first, so an object with both keys becomes an asset overlay; one
            // with neither gives null.
            if (asset != null) {
                return FrameOverlay.fromAsset(asset.getAsString());
            } else {
                JsonElement drawable = jsonObject.get("drawableResource");
                if (drawable != null) {
                    return FrameOverlay.fromDrawable(drawable.getAsInt());
                } else {
                    return null;
                }
            }
        }
    }
}
