/*
 * Stores a context, data source, dialog callback, item array, dropdown controller and button when
 * it is built, and on each click passes them all, plus the clicked view, to the static
 * DatumDialogs.onButtonClick. It holds no logic or state of its own beyond those final references.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.Button;

public final class DatumButtonClickListener implements View.OnClickListener {
    public final Context context;
    public final DataSources.Entry dataSource;
    public final DatumDialogs.Callback dialogHelper;
    public final Datum[] items;
    public final DropdownController selection;
    public final Button button;

    public DatumButtonClickListener(Context context, DataSources.Entry dataSource, DatumDialogs.Callback dialogHelper, Datum[] items, DropdownController selection, Button button) {
        this.context = context;
        this.dataSource = dataSource;
        this.dialogHelper = dialogHelper;
        this.items = items;
        this.selection = selection;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        DatumDialogs.onButtonClick(context, dataSource, dialogHelper, items, selection, button, view);
    }
}
