// Plain stand-in for the Mapbox Maps SDK v10 (not served): Value, a JSON-like value (null, boolean, number,
// string, list or map).
package com.mapbox.bindgen;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Value {
    private final Object contents;

    public Value(String value) {
        contents = value;
    }

    public Value(long value) {
        contents = value;
    }

    public Value(double value) {
        contents = value;
    }

    public Value(boolean value) {
        contents = value;
    }

    public Value(List<Value> value) {
        contents = value;
    }

    public Value(HashMap<String, Value> value) {
        contents = value;
    }

    protected Value(Object value, boolean raw) {
        contents = value;
    }

    public static Value nullValue() {
        return new Value(null, true);
    }

    public static Value valueOf(String value) {
        return new Value(value);
    }

    public static Value valueOf(long value) {
        return new Value(value);
    }

    public static Value valueOf(double value) {
        return new Value(value);
    }

    public static Value valueOf(boolean value) {
        return new Value(value);
    }

    public Object getContents() {
        return contents;
    }

    /** The value as JSON text. */
    public String toJson() {
        return toJson(contents);
    }

    private static String toJson(Object o) {
        if (o == null) return "null";
        if (o instanceof Value) return ((Value) o).toJson();
        // Strings escape only backslashes and double quotes, so a newline or other control
        // character is written raw and the text is not valid JSON; the SDK's toJson returns valid
        // JSON text.
        if (o instanceof String) return "\"" + ((String) o).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        if (o instanceof List) {
            StringBuilder sb = new StringBuilder("[");
            for (Object item : (List<?>) o) {
                if (sb.length() > 1) sb.append(',');
                sb.append(toJson(item));
            }
            return sb.append(']').toString();
        }
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(toJson(String.valueOf(e.getKey()))).append(':').append(toJson(e.getValue()));
            }
            return sb.append('}').toString();
        }
        return String.valueOf(o);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
