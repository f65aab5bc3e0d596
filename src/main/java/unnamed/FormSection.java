package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of form fields. It shares its value store with every field in it.
 */
public class FormSection extends ViewField {
    public final String title;
    public final List<ViewField> elements = new ArrayList<>();

    public FormSection(Context context, String title) {
        super(context, title == null ? "" : title);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public List<ViewField> getElements() {
        return elements;
    }

    public void addElement(ViewField element) {
        // ItemToForm gives null for item kinds it has no field for; those are left out.
        if (element == null)
            return;
        elements.add(element);
        if (getStore() != null)
            element.setStore(getStore());
    }

    @Override
    public void setStore(FormValues store) {
        super.setStore(store);
        for (ViewField element : elements)
            element.setStore(store);
    }

    /**
     * The section header: its title, or nothing when it has none.
     */
    @Override
    public View createView() {
        TextView header = new TextView(getContext());
        int pad = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        header.setPadding(pad, pad, pad, pad / 2);
        header.setTypeface(null, Typeface.BOLD);
        if (title == null || title.isEmpty())
            header.setVisibility(View.GONE);
        else
            header.setText(title);
        return header;
    }

    /**
     * Passes the error (or null, to clear) to every field.
     */
    @Override
    public void setValue(String value) {
        for (ViewField element : elements)
            element.setValue(value);
    }

    @Override
    public void refresh() {
        for (ViewField element : elements)
            element.refresh();
    }
}
