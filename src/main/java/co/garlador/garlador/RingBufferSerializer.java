/*
 * Gson writer for RingBuffer; no reading side is defined here.
 */
package co.garlador.garlador;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Serializes a RingBuffer into a JSON array of its serialized elements.
 */
class RingBufferSerializer implements JsonSerializer<RingBuffer> {
    @Override
    public JsonElement serialize(RingBuffer src, Type typeOfSrc, JsonSerializationContext context) {
        JsonArray array = new JsonArray();
        // Each item is serialized by its runtime class, in the buffer's iteration order; a null
        // item becomes JSON null.
        for (Object item : src) array.add(context.serialize(item));
        return array;
    }
}
