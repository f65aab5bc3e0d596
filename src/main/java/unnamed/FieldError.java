/*
 * Pairs a field's key with its display label and formats the required-field message, naming the
 * label or, when it is null, the key.
 */
package unnamed;

import android.content.Context;

import com.obdera.oruxmapsIGN.R;

/**
 * A required field left empty.
 */
public class FieldError {
    public final String key;
    public final String label;

    public FieldError(String key, String label) {
        this.key = key;
        this.label = label;
    }

    public String getKey() {
        return key;
    }

    public String getMessage(Context context) {
        return context.getString(R.string.field_required, label != null ? label : key);
    }
}
