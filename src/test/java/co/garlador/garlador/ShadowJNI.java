package co.garlador.garlador;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

import services.ServiceLocator;

/**
 * Stands in for the SDK's native capture library (a renderer, not rebuilt), listed in
 * robolectric.properties: the frame size is the game view's, and a captured frame is a blank frame
 * of that size, written to the file the capture names. Its other natives stay Robolectric's no-ops.
 */
@Implements(JNI.class)
public class ShadowJNI {
    @Implementation
    protected int[] getNativeSize() {
        View view = ServiceLocator.getInstance().getService(GLSurfaceView.class);
        return view == null ? new int[2] : new int[] {view.getWidth(), view.getHeight()};
    }

    /** The byte count in the low 32 bits, no timings; 0 while there is no frame size. */
    @Implementation
    protected long captureFrameNative(String recipe, int captureHash, JNI.PixelFormat pixelFormat, boolean trackMetrics) {
        int[] size = getNativeSize();
        File frame = new File(recipe);
        return size[0] > 0 && size[1] > 0 && new FrameCodec().writeFrame(
                Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888), frame) ? frame.length() : 0;
    }
}
