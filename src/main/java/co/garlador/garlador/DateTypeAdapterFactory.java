/*
 * Gson factory that handles only java.util.Date, writing dates as strings made by IsoDateFormat
 * and parsing them back with it.
 */
package co.garlador.garlador;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParsePosition;
import java.util.Date;

class DateTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<?> rawType = type.getRawType();
        // Gson takes null as "not handled here" and asks the next factory; the check is exact, so
        // subclasses of Date are not matched.
        if (rawType != Date.class) {
            return null;
        }
        // nullSafe reads JSON null, as write gives a null date, back as null.
        return (TypeAdapter<T>) new DateTypeAdapter().nullSafe();
    }

    private static class DateTypeAdapter extends TypeAdapter<Date> {
        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            if (value != null) {
                // A new IsoDateFormat is made for each write and read, so no formatter instance is
                // shared between calls.
                out.value(new IsoDateFormat().format(value));
            } else {
                out.nullValue();
            }
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            return new IsoDateFormat().parse(in.nextString(), new ParsePosition(0));
        }
    }
}
