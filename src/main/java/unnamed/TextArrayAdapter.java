package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter over a fixed array of labels, one text view per row.
 */
public class TextArrayAdapter extends ArrayAdapter<String> {
    public final String[] items;

    public TextArrayAdapter(Context context, String[] items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.items = items;
    }

    public String[] getItems() {
        return items;
    }
}
