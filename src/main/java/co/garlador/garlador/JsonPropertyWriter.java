package co.garlador.garlador;

import com.google.gson.JsonObject;

/** A value that writes itself as properties named prefix + ".name". */
interface JsonPropertyWriter {
    void writeToJson(JsonObject json, String prefix);

    void appendToBuilder(StringBuilder sb, String prefix);
}
