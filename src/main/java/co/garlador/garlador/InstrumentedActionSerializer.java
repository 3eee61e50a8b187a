/*
 * Turns an InstrumentedAction into one flat JSON object: four fixed fields, then each non-null
 * attribute under its own key.
 */
package co.garlador.garlador;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;

class InstrumentedActionSerializer implements JsonSerializer<InstrumentedAction> {
    @Override
    public JsonElement serialize(InstrumentedAction action, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();

        obj.addProperty("action", action.action);
        // Boxing as Double makes addProperty write a JSON number.
        obj.addProperty("timeTakenMs", Double.valueOf(action.timeTakenMs));
        obj.addProperty("thread", action.thread);
        obj.addProperty("frequencyClass", action.frequencyClass);

        for (Map.Entry<String, Object> entry : action.attributes.entrySet()) {
            Object value = entry.getValue();
            if (value == null) continue;

            // Values that can write themselves go first; Booleans and Numbers keep their JSON
            // type, and anything else is stored as its toString text. An attribute with the same
            // name as a fixed field, such as thread, replaces that field, since JsonObject keeps
            // one value per key.
            if (value instanceof JsonPropertyWriter) {
                ((JsonPropertyWriter) value).writeToJson(obj, entry.getKey());
            } else if (value instanceof Boolean) {
                obj.addProperty(entry.getKey(), (Boolean) value);
            } else if (value instanceof Number) {
                obj.addProperty(entry.getKey(), (Number) value);
            } else {
                obj.addProperty(entry.getKey(), value.toString());
            }
        }

        return obj;
    }
}
