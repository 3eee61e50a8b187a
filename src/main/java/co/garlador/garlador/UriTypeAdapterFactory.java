package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class UriTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Returning null for any other type lets Gson fall through to its other adapters.
        if (type.getRawType() != Uri.class) return null;
        @SuppressWarnings("unchecked")
        TypeAdapter<T> uriTypeAdapter = (TypeAdapter<T>) new TypeAdapter<Uri>() {
            @Override
            public void write(JsonWriter out, Uri value) throws IOException {
                // A null Uri becomes JSON null, which nullSafe reads back as null. Otherwise the
                // string form is written, and read turns it back into a Uri with Uri.parse.
                if (value == null) out.nullValue();
                else out.value(value.toString());
            }
            @Override
            public Uri read(JsonReader in) throws IOException {
                return Uri.parse(in.nextString());
            }
        }.nullSafe();
        return uriTypeAdapter;
    }
}
