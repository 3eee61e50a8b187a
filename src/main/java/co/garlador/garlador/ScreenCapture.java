package co.garlador.garlador;

import android.graphics.Rect;
import android.view.View;

import java.io.File;

/**
 * A way of capturing the screen into frame files. recipe is the path of the frame file to write.
 */
abstract class ScreenCapture {
    private int width;
    private int height;
    private boolean prepared;

    /** Drops what earlier captures left. */
    void reset() {
    }

    protected abstract void prepare(View view) throws CaptureException;

    /** Makes the frame file's folder; subclasses write the frame. */
    boolean captureFrame(View view, Rect bounds, String recipe, int captureHash) {
        File parent = new File(recipe).getParentFile();
        return parent != null && (parent.isDirectory() || parent.mkdirs());
    }

    /** Called once the game has rendered a frame, before it is captured. */
    void onPreCapture() {
    }

    abstract String getGlVersion();

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        prepared = true;
    }

    boolean isPrepared() {
        return prepared;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
