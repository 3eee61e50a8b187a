/*
 * Defines the common shape of the overflow strategies, and builds and persists them. create maps
 * an OverflowStrategy value to one of three subclasses. Serializer writes any strategy as an
 * object holding its name plus a data object written by the subclass, then rebuilds it by matching
 * the name and handing the data to deserializeData. Subclasses supply frame counts, the file list,
 * recording handling and their own data, while the base keeps the Android Context and a file field
 * it never assigns itself.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.List;

/**
 * Parent class for OverflowStrategy implementations.
 * Actual implementations: HighlightOverflowStrategy, LatestOverflowStrategy, TimelapseOverflowStrategy
 */
abstract class BaseOverflowStrategy {
    static BaseOverflowStrategy create(Context context, OverflowStrategy type) {
        switch (type) {
            case HIGHLIGHT:
                return new HighlightOverflowStrategy(context);
            case TIMELAPSE:
                return new TimelapseOverflowStrategy(context);
            case LATEST:
                return new LatestOverflowStrategy(context);
            // Any enum value without its own case lands here and gets the latest strategy.
            default:
                Tracer.warn("Invalid overflow strategy given, using latest instead");
                return new LatestOverflowStrategy(context);
        }
    }

    /**
     * Keeps the Android Context because every strategy constructor takes one and deserialize must
     * build a new strategy.
     */
    static class Serializer implements com.google.gson.JsonSerializer<BaseOverflowStrategy>, com.google.gson.JsonDeserializer<BaseOverflowStrategy> {
        private final Context context;

        public Serializer(Context context) {
            this.context = context;
        }

        @Override
        public com.google.gson.JsonElement serialize(BaseOverflowStrategy src, java.lang.reflect.Type typeOfSrc, com.google.gson.JsonSerializationContext context) {
            com.google.gson.JsonObject jsonObject = new com.google.gson.JsonObject();
            jsonObject.addProperty("name", src.getName());
            // Here context is Gson's serialization context parameter, which shadows the Android
            // Context field; the subclass uses it for its own data.
            jsonObject.add("data", src.serializeData(context));
            return jsonObject;
        }

        @Override
        public BaseOverflowStrategy deserialize(com.google.gson.JsonElement json, java.lang.reflect.Type typeOfT, com.google.gson.JsonDeserializationContext context) {
            com.google.gson.JsonObject jsonObject = json.getAsJsonObject();
            String name = jsonObject.get("name").getAsString();
            com.google.gson.JsonObject data = jsonObject.getAsJsonObject("data");
            BaseOverflowStrategy strategy;
            if (name.equals(OverflowStrategy.LATEST.toString())) {
                strategy = new LatestOverflowStrategy(this.context);
            } else if (name.equals(OverflowStrategy.HIGHLIGHT.toString())) {
                strategy = new HighlightOverflowStrategy(this.context);
            } else {
                strategy = new TimelapseOverflowStrategy(this.context);
            }
            // The strategy is built with default state first, then its saved data is replayed into
            // it.
            strategy.deserializeData(data);
            return strategy;
        }
    }

    protected File file;
    protected final Context context;

    protected BaseOverflowStrategy(Context context) {
        this.context = context;
    }

    abstract int getFrameCount(boolean processingLocked);

    abstract int getTotalFrames();

    @NonNull
    File getFile() {
        return file;
    }

    abstract com.google.gson.JsonObject serializeData(com.google.gson.JsonSerializationContext context);

    abstract String getName();

    abstract void applyRecording(GifRecorder recording);

    abstract void finish();

    @NonNull
    abstract List<File> getFiles();

    abstract void deserializeData(com.google.gson.JsonObject data);

    /**
     * Default for strategies that keep no score: logs a warning and reports 0.
     */
    int getRecordingScore() {
        Tracer.warn("getRecordingScore called for recording not using the highlightoverflow strategy (was %s)", getName());
        return 0;
    }

    void registerScoreChange(int delta) {
        Tracer.warn("RegisterScoreChange was called incorrectly, the current recording does not use the highlight overflow strategy (was %s)", getName());
    }
}
