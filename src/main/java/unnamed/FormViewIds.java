package unnamed;

import com.obdera.oruxmapsIGN.R;

/**
 * View ids inside a labelled form field.
 */
public final class FormViewIds {
    public static final int field_label = R.id.field_label;
    public static final int field_container = R.id.field_container;
    public static final int field_error = R.id.field_error;

    private FormViewIds() {
    }
}
