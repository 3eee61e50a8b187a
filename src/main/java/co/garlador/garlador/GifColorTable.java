package co.garlador.garlador;

import androidx.annotation.Keep;

/** How GIF colours are chosen: DYNAMIC builds each frame's table from its own pixels. */
@Keep
public enum GifColorTable {
    DYNAMIC
}
