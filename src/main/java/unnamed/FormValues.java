package unnamed;

import java.util.HashMap;

/**
 * The values of a form's fields, by field key.
 */
public class FormValues extends HashMap<String, Object> {

    public Object getValue(String key) {
        return get(key);
    }

    public void setValue(String key, Object value) {
        put(key, value);
    }
}
