/*
 * Gson adapter that turns a GifRecorder into a flat JSON object and rebuilds one from it.
 * serialize copies the recorder's config values and recording state into named properties.
 * deserialize feeds the config properties through RecordingConfig's setters, builds the
 * GifRecorder from that config, and then applies the values held on the recorder itself: frame
 * rate, media id, size and finish date. Both sides must use the same property names for a saved
 * recording to load.
 */
package co.garlador.garlador;

import android.graphics.Rect;

import androidx.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.bind.util.ISO8601Utils;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

class RecordingSerializer implements JsonSerializer<GifRecorder>, JsonDeserializer<GifRecorder> {

    @Nullable
    private Date parseDate(JsonObject jsonObject, String property) {
        // Returns null when the property is missing or its text is not ISO 8601, so an absent or
        // malformed finish date leaves the date unset instead of failing the whole load.
        JsonElement dateElement = jsonObject.get(property);
        if (dateElement == null) {
            return null;
        }

        String dateString = dateElement.getAsString();
        if (dateString == null) {
            return null;
        }

        try {
            return ISO8601Utils.parse(dateString, new ParsePosition(0));
        } catch (ParseException e) {
            Tracer.debug("Failed to parse recording date: ");
        }

        return null;
    }

    @Override
    public JsonElement serialize(
            GifRecorder recording, Type src, JsonSerializationContext jsonSerializationContext) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add(
                "overflowStrategy",
                jsonSerializationContext.serialize(recording.getOverflowStrategy(), BaseOverflowStrategy.class));
        jsonObject.add("cropRect", jsonSerializationContext.serialize(recording.getCropRect()));
        jsonObject.addProperty("identifier", recording.getId());
        jsonObject.addProperty("targetFrameRate", recording.getTargetFrameRate());
        jsonObject.addProperty("lastFrameDelay", recording.getLastFrameDelay());
        jsonObject.addProperty("targetPlaybackFrameRate", recording.getTargetPlaybackFrameRate());
        jsonObject.addProperty("maxFrames", recording.getMaxFrames());
        jsonObject.addProperty("width", recording.getWidth());
        jsonObject.addProperty("height", recording.getHeight());

        Date dateFinished = recording.getDateFinished();
        if (dateFinished != null) {
            // Only written when present; on load, parseDate then returns null for the missing key.
            jsonObject.addProperty("dateFinished", ISO8601Utils.format(dateFinished, true));
        }
        jsonObject.addProperty("peakLocation", recording.getPeakLocation());
        FrameOverlay lastFrameOverlay = recording.getLastFrameOverlay();
        if (lastFrameOverlay != null) {
            jsonObject.add("lastFrameOverlay", jsonSerializationContext.serialize(lastFrameOverlay));
        }
        jsonObject.addProperty("frameRate", recording.getFrameRate());
        // A null media id is stored as JSON null, which is why deserialize checks isJsonNull
        // before reading it.
        jsonObject.addProperty("mediaId", recording.getMediaId());

        return jsonObject;
    }

    @Override
    public GifRecorder deserialize(
            JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) {
        // Each key read with get(...) below must be present, since get returns null for an absent
        // key and the chained getAs call would then throw.
        JsonObject jsonObject = json.getAsJsonObject();

        RecordingConfig config = new RecordingConfig();

        BaseOverflowStrategy overflowStrategy = jsonDeserializationContext.deserialize(jsonObject.get("overflowStrategy"), BaseOverflowStrategy.class);
        Rect cropRect = jsonDeserializationContext.deserialize(jsonObject.get("cropRect"), Rect.class);

        // The setters clamp out-of-range values, so a stored frame rate of 0 loads as 1.
        // playbackFrameRate runs after frameRate, so the stored playback rate replaces the default
        // that frameRate derives from the target rate.
        config.setOverflowStrategy(overflowStrategy)
                .id(jsonObject.get("identifier").getAsString())
                .setCropRect(cropRect)
                .frameRate(jsonObject.get("targetFrameRate").getAsInt())
                .lastFrameDelay(jsonObject.get("lastFrameDelay").getAsInt())
                .maxFrames(jsonObject.get("maxFrames").getAsInt())
                .playbackFrameRate(jsonObject.get("targetPlaybackFrameRate").getAsInt())
                .peakLocation(jsonObject.get("peakLocation").getAsDouble());

        // The last frame overlay may be stored as an asset name, a drawable id or an overlay object
        if (jsonObject.has("lastFrameOverlayUrl")) {
            // The keys are checked in this order and only the first one present is used.
            config.lastFrameOverlayAsset(jsonObject.get("lastFrameOverlayUrl").getAsString());
        } else if (jsonObject.has("lastFrameOverlayImage")) {
            int lastFrameOverlayImage = jsonObject.get("lastFrameOverlayImage").getAsInt();
            // A stored drawable id of 0 is skipped and leaves no overlay set.
            if (lastFrameOverlayImage != 0) {
                config.lastFrameOverlay(lastFrameOverlayImage);
            }
        } else if (jsonObject.has("lastFrameOverlay")) {
            config.setLastFrameOverlay(jsonDeserializationContext.deserialize(jsonObject.get("lastFrameOverlay"), FrameOverlay.class));
        }

        GifRecorder recorder = new GifRecorder(config, false);
        // Applied after construction because it lives on the recorder rather than in the config,
        // separate from targetFrameRate.
        recorder.setFrameRate(jsonObject.get("frameRate").getAsInt());
        if (jsonObject.has("mediaId") && !jsonObject.get("mediaId").isJsonNull()) {
            recorder.setMediaId(jsonObject.get("mediaId").getAsString());
        }
        recorder.setSize(jsonObject.get("width").getAsInt(), jsonObject.get("height").getAsInt());

        recorder.setDateFinished(parseDate(jsonObject, "dateFinished"));

        return recorder;
    }
}
