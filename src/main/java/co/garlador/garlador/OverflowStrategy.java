package co.garlador.garlador;

import androidx.annotation.Keep;

/** Which frames a recording keeps once it has its maximum: the latest, those around the highest score, or a spread. */
@Keep
public enum OverflowStrategy {
    LATEST,
    HIGHLIGHT,
    TIMELAPSE
}
