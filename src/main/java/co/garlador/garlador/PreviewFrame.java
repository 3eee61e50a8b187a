package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * Class holding a single preview frame
 */
@Keep
public final class PreviewFrame {
    /**
     * The path to the image file for this frame.
     */
    @NonNull
    public final String path;

    /**
     * Time in milliseconds that this frame is to be held.
     */
    public final int delayMs;

    /**
     * Immutable pair of an image path and how long to show it, in milliseconds.
     */
    PreviewFrame(@NonNull String path, int delayMs) {
        this.path = path;
        this.delayMs = delayMs;
    }
}
