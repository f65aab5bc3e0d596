package unnamed;

import com.obdera.oruxmapsIGN.R;

/**
 * Layouts of the form fields.
 */
public final class FormLayouts {
    public static final int form_labeled_element = R.layout.form_labeled_element;

    private FormLayouts() {
    }
}
