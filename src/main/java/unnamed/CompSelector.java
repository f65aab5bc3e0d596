package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;

/**
 * Dialog listing the dashboard fields a component can show; the picked field goes to the
 * listener, a cancel lets it drop the pending choice.
 */
public abstract class CompSelector {

    public interface SelectionListener {
        void onComponentSelected(InfoPanel.DashboardField field);

        void clearPendingDrag();
    }

    /**
     * typeMask selects the fields by their typeMask bits (-1: every field); restricted fields and
     * the empty field are left out.
     */
    public static void show(final SelectionListener listener, Activity activity, long typeMask) {
        final ArrayList<InfoPanel.DashboardField> fields = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        for (InfoPanel.DashboardField field : InfoPanel.DashboardField.allFields()) {
            if (field.restricted || field == InfoPanel.DashboardField.NULO || (field.typeMask & typeMask) == 0) continue;
            fields.add(field);
            titles.add(activity.getString(field.titleRes));
        }
        new AlertDialog.Builder(activity)
                .setItems(titles.toArray(new String[0]), (dialog, which) -> listener.onComponentSelected(fields.get(which)))
                .setOnCancelListener(dialog -> listener.clearPendingDrag())
                .show();
    }
}
