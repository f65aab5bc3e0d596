/*
 * Gson calls create for each type it needs; for Bundle and its subclasses it gets an adapter. Its
 * write walks the bundle's keys, writing each value by its runtime type and recursing into nested
 * bundles. Its read rebuilds a Bundle from the JSON token types, recursing into nested objects.
 * Values of any other type are written as text, so they come back as strings.
 */
package unnamed;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Lets Gson write an android Bundle as a JSON object and read it back: strings, booleans, numbers,
 * string arrays and nested bundles. Whole numbers come back as int when they fit, else as long;
 * other numbers as double.
 */
public class BundleTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Returning null tells Gson that this factory does not handle the type, so Gson tries its
        // other factories.
        if (!Bundle.class.isAssignableFrom(type.getRawType())) return null;
        return (TypeAdapter<T>) new TypeAdapter<Bundle>() {
            @Override
            public void write(JsonWriter out, Bundle bundle) throws IOException {
                if (bundle == null) {
                    out.nullValue();
                    return;
                }
                out.beginObject();
                for (String key : bundle.keySet()) {
                    out.name(key);
                    // Keys are written in keySet order. A null value is written as JSON null and
                    // read back as a null string under the same key.
                    writeValue(out, bundle.get(key));
                }
                out.endObject();
            }

            // Types are checked in this order. Anything unmatched, such as an int array or a char,
            // is written as its String.valueOf text and is read back as a String.
            void writeValue(JsonWriter out, Object value) throws IOException {
                if (value == null) out.nullValue();
                else if (value instanceof Bundle) write(out, (Bundle) value);
                else if (value instanceof Boolean) out.value((Boolean) value);
                else if (value instanceof Number) out.value((Number) value);
                else if (value instanceof String[]) {
                    out.beginArray();
                    for (String s : (String[]) value) out.value(s);
                    out.endArray();
                } else out.value(String.valueOf(value));
            }

            @Override
            public Bundle read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                Bundle bundle = new Bundle();
                in.beginObject();
                while (in.hasNext()) {
                    String key = in.nextName();
                    // The token type chooses the put call. A JSON string, like any other remaining
                    // token, goes to putString.
                    switch (in.peek()) {
                        case BEGIN_OBJECT:
                            bundle.putBundle(key, read(in));
                            break;
                        case BEGIN_ARRAY:
                            // Array items are read with nextString, so numbers inside an array
                            // come back as their text, and the whole array becomes a String[].
                            ArrayList<String> list = new ArrayList<>();
                            in.beginArray();
                            while (in.hasNext()) list.add(in.nextString());
                            in.endArray();
                            bundle.putStringArray(key, list.toArray(new String[0]));
                            break;
                        case BOOLEAN:
                            bundle.putBoolean(key, in.nextBoolean());
                            break;
                        case NUMBER:
                            // Reading the literal text keeps whole numbers exact. "5" fits an int.
                            // "3000000000" parses as a long but changes when cast to int, so it
                            // stays a long. "2.5" fails Long.parseLong and becomes the double 2.5.
                            String number = in.nextString();
                            try {
                                long l = Long.parseLong(number);
                                if (l == (int) l) bundle.putInt(key, (int) l);
                                else bundle.putLong(key, l);
                            } catch (NumberFormatException e) {
                                bundle.putDouble(key, Double.parseDouble(number));
                            }
                            break;
                        case NULL:
                            in.nextNull();
                            bundle.putString(key, null);
                            break;
                        default:
                            bundle.putString(key, in.nextString());
                    }
                }
                in.endObject();
                return bundle;
            }
        };
    }
}
