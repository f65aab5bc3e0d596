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

/**
 * Gson adapter for a track's extras Bundle: a JSON object of its String, boolean and number
 * values (and nested bundles). Numbers written with a fraction come back as double, the others as
 * int, or long when they do not fit.
 */
public class BundleTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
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
                    Object v = bundle.get(key);
                    out.name(key);
                    if (v == null) out.nullValue();
                    else if (v instanceof Bundle) write(out, (Bundle) v);
                    else if (v instanceof Boolean) out.value((Boolean) v);
                    else if (v instanceof Double || v instanceof Float) out.value(((Number) v).doubleValue());
                    else if (v instanceof Number) out.value(((Number) v).longValue());
                    else out.value(v.toString());
                }
                out.endObject();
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
                    switch (in.peek()) {
                        case BEGIN_OBJECT:
                            bundle.putBundle(key, read(in));
                            break;
                        case BOOLEAN:
                            bundle.putBoolean(key, in.nextBoolean());
                            break;
                        case NUMBER: {
                            String n = in.nextString();
                            if (n.contains(".") || n.contains("e") || n.contains("E")) {
                                bundle.putDouble(key, Double.parseDouble(n));
                            } else {
                                long l = Long.parseLong(n);
                                if (l == (int) l) bundle.putInt(key, (int) l);
                                else bundle.putLong(key, l);
                            }
                            break;
                        }
                        case NULL:
                            in.nextNull();
                            bundle.putString(key, null);
                            break;
                        case STRING:
                            bundle.putString(key, in.nextString());
                            break;
                        default:
                            in.skipValue();
                    }
                }
                in.endObject();
                return bundle;
            }
        };
    }
}
