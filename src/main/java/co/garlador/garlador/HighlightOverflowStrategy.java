/*
 * Keeps the frames around the highest cumulative score, so the peak sits at the config's peak
 * location among the kept frames. Score changes move the peak, and dropIndex turns it into which
 * end of the list is trimmed.
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

/**
 * Keeps the frames around the moment of the highest score, so that it sits at the config's peak
 * location.
 */
final class HighlightOverflowStrategy extends LatestOverflowStrategy {
    private int score;
    private int peakScore;
    /** The total frame count when the peak score was reached. */
    private int peakFrame = -1;

    HighlightOverflowStrategy(Context context) {
        super(context);
    }

    @Override
    void registerScoreChange(int delta) {
        score += delta;
        // Only a strictly higher sum sets a peak; with no positive total peakFrame stays -1 and
        // the oldest frame is always dropped.
        if (score > peakScore && recording != null) {
            peakScore = score;
            peakFrame = recording.getTotalFrames();
        }
    }

    @Override
    int getRecordingScore() {
        return peakScore;
    }

    @Override
    int dropIndex() {
        // Frames kept after the peak: 50 max frames at peak location 0.6 gives 20. Until more than
        // 20 frames follow the peak the oldest is dropped, then the newest, so the window stops
        // moving.
        int after = (int) Math.round(recording.getMaxFrames() * (1 - recording.getPeakLocation()));
        boolean pastPeak = peakFrame >= 0 && recording.getTotalFrames() - peakFrame > after;
        return pastPeak ? recording.getNumberOfFrames() - 1 : 0;
    }

    @Override
    String getName() {
        return OverflowStrategy.HIGHLIGHT.toString();
    }

    @Override
    JsonObject serializeData(JsonSerializationContext context) {
        JsonObject data = new JsonObject();
        data.addProperty("score", score);
        data.addProperty("peakScore", peakScore);
        data.addProperty("peakFrame", peakFrame);
        return data;
    }

    @Override
    void deserializeData(JsonObject data) {
        score = data.get("score").getAsInt();
        peakScore = data.get("peakScore").getAsInt();
        peakFrame = data.get("peakFrame").getAsInt();
    }
}
