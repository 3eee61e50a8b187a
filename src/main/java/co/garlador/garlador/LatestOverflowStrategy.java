/*
 * Trims a recording to its maximum by dropping the frame dropIndex names, the oldest here;
 * subclasses change only that choice.
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.io.File;
import java.util.List;

/** Keeps the latest frames. */
class LatestOverflowStrategy extends BaseOverflowStrategy {
    protected GifRecorder recording;

    LatestOverflowStrategy(Context context) {
        super(context);
    }

    @Override
    void applyRecording(GifRecorder recording) {
        this.recording = recording;
        // Points the inherited file field at the recording's folder; nextFrameFile also creates
        // that folder.
        this.file = recording.nextFrameFile().getParentFile();
        // Loops until the count is within maxFrames, so a reloaded recording far over the limit is
        // trimmed in one call.
        while (recording.getNumberOfFrames() > recording.getMaxFrames()) {
            recording.removeFrame(dropIndex());
        }
    }

    /** The frame to drop while there are too many. */
    int dropIndex() {
        return 0;
    }

    @Override
    int getFrameCount(boolean processingLocked) {
        return recording == null ? 0 : recording.getNumberOfFrames();
    }

    @Override
    int getTotalFrames() {
        return recording == null ? 0 : recording.getTotalFrames();
    }

    @Override
    List<File> getFiles() {
        // Needs applyRecording first; unlike the counts, it does not check recording for null.
        return recording.getFrames(0);
    }

    @Override
    void finish() {
    }

    @Override
    String getName() {
        return OverflowStrategy.LATEST.toString();
    }

    @Override
    JsonObject serializeData(JsonSerializationContext context) {
        return new JsonObject();
    }

    @Override
    void deserializeData(JsonObject data) {
    }
}
