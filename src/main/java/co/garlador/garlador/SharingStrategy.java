package co.garlador.garlador;

import androidx.annotation.Keep;

/** What a share leads with: the link (media beside it), or the media. */
@Keep
public enum SharingStrategy {
    LINK,
    MEDIA
}
