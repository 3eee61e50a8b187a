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

    /** PNG and GIF are encoded here (MediaEncoder); no device gets an MP4 encoder from this SDK. */
    boolean isSupported(Context context) {
        return this != MP4;
    }

    /** The media file of a recording, beside its frames. */
    File getFile(Context context, String recordingId, String mediaId) {
        return new File(GifRecorder.getDirectory(context, recordingId), (mediaId == null ? "media" : mediaId) + extension);
    }
}
