/*
 * Implements Clearable by walking every section of the held FormDocument and setting the value of
 * each ViewField in it to null.
 */
package unnamed;

import android.content.Context;

import java.util.Iterator;

public class OverlayCleaner implements Clearable {

    public final Context context;
    public final FormDocument manager;
    public OverlayCleaner(Context context, FormDocument manager) {
        this.context = context;
        this.manager  = manager;
    }

    @Override
    public void clear() {
        Iterator iterator = manager.getSections().iterator();
        while (iterator.hasNext()) {
            // The iterator is raw, so each item is cast to FormSection, and any other type in the
            // list throws ClassCastException.
            for (ViewField field : ((FormSection) iterator.next()).getElements()) {
                field.setValue(null);
            }
        }
    }
}
