/*
 * Builds and shows a sort dialog: one radio button per sortable column inside a RadioGroup, plus
 * ascending and descending buttons kept mutually exclusive by their own listeners. Checking a
 * column relabels the direction buttons with that column's texts from subColumns, and OK reports
 * the checked column and the descending state to a SortListener. The static helpers hold the
 * bodies of those listeners.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public abstract class SorterDialogs {

    public interface SortListener {

        void onSortSelected(int column, boolean descending);

    }

    public static void syncSortLabels(RadioButton ascending, String[][] columns, RadioButton descending, CompoundButton compound, boolean checked) {
        if (checked) {
            // The tag is the column index set by showSortDialog; row 0 of columns holds ascending
            // labels and row 1 holds descending ones.
            int column = ((int) compound.getTag());
            ascending.setText(columns[0][column]);
            descending.setText(columns[1][column]);
            // The label length may change, so both buttons are remeasured.
            ascending.requestLayout();
            descending.requestLayout();
        }
    }

    public static void uncheckAsc(RadioButton ascending, CompoundButton buttonView, boolean isCkecked) {
        // Only a check acts, so unchecking the other button does not bounce back into this
        // listener.
        if (isCkecked) ascending.setChecked(false);
    }

    public static void uncheckDesc(RadioButton descending, CompoundButton buttonView, boolean isCkecked) {
        if (isCkecked) descending.setChecked(false);
    }

    public static void onSortConfirmed(RadioButton[] rbs, SortListener sortListener, RadioButton descending, DialogInterface dialogInterface, int which) {

        int selectedColumn = -1;
        for (int i = 0; i < rbs.length; i++)
            if (rbs[i].isChecked()) selectedColumn = i;

        sortListener.onSortSelected(selectedColumn, descending.isChecked());
    }

    public static void showSortDialog(Activity activity, String title, String[] columns, String[][] subColumns, int sortColumn, boolean descending, SorterDialogs.SortListener sortListener) {
        View layout = View.inflate(activity, R.layout.sorter, null);

        int i;
        RadioGroup rg = layout.findViewById(R.id.rg);
        RadioButton rb_desc = layout.findViewById(R.id.rb_desc);
        RadioButton rb_asc = layout.findViewById(R.id.rb_asc);
        // The last entry of columns gets no button, so four titles give three buttons.
        RadioButton[] rbs = new RadioButton[columns.length - 1];

        // Padding of 12 density-independent pixels, converted with the screen density.
        int dp6 = (int) (12 * Aplicacion.instance.settings.density);
        for (i = 0; i < rbs.length; i++) {
            rbs[i] = new RadioButton(activity);
            rbs[i].setPadding(dp6, dp6, dp6, dp6);
            rbs[i].setText(columns[i]);
            rbs[i].setTag(i);
            rg.addView(rbs[i]);
            // This button is checked before its listener is attached, so the direction labels are
            // set here directly rather than through syncSortLabels.
            if (sortColumn == i) {
                rbs[i].setChecked(true);
                rb_asc.setText(subColumns[0][i]);
                rb_desc.setText(subColumns[1][i]);
            }
            rbs[i].setOnCheckedChangeListener((compoundButton, checked) -> {
                syncSortLabels(rb_asc, subColumns, rb_desc, compoundButton, checked);
            });
        }
        // Set before the direction listeners exist, so this initial check triggers neither helper.
        if (descending) rb_desc.setChecked(true);
        else rb_asc.setChecked(true);
        rb_desc.setOnCheckedChangeListener((buttonView, isCkecked) -> {
            uncheckAsc(rb_asc, buttonView, isCkecked);
        });
        rb_asc.setOnCheckedChangeListener((buttonView, isCkecked) -> {
            uncheckDesc(rb_desc, buttonView, isCkecked);
        });
        DialogFactory dialogWrapper2 = new DialogFactory.Builder(activity)
                .setCustomView(layout).setTitle(title)
                .setConfirmButtonRes(R.string.ok, (dialogInterface, i1) -> {
                    onSortConfirmed(rbs, sortListener, rb_desc, dialogInterface, i1);
                })
                .setCancelButtonRes(R.string.cancel, null)
                .create();
        dialogWrapper2.show();
    }

}
