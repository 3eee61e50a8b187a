package co.garlador.garlador;

import android.content.Context;

import java.io.File;

/** The media a recording is shared as. */
enum MediaType {
    PNG(".png"),
    GIF(".gif"),
    MP4(".mp4");

    final String extension;

    MediaType(String extension) {
        this.extension = extension;
    }

    /** Only still images are encoded so far (Bitmap.compress); GIF and MP4 have no encoder yet. */
    boolean isSupported(Context context) {
        return this == PNG;
    }

    /** The media file of a recording, beside its frames. */
    File getFile(Context context, String recordingId, String mediaId) {
        return new File(GifRecorder.getDirectory(context, recordingId), (mediaId == null ? "media" : mediaId) + extension);
    }
}
