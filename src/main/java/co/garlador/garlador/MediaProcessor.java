package co.garlador.garlador;

import java.io.File;

/** Where encoded media goes. */
final class MediaProcessor {
    interface Listener {
        /** file holds the media of share, ready for upload. */
        void onMediaReady(File file, Share share);
    }
}
