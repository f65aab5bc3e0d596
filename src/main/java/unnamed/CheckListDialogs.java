/*
 * Shows a themed alert dialog holding a list of labels with checkboxes and reports the chosen
 * states back through Callback2. The caller's boolean array is the shared state. createItems
 * copies it into CheckItem objects, and the toggle, select-all, select-none and invert handlers
 * each update both the CheckItem and the same array index so the two stay in step. ListAdapter
 * draws each CheckItem into a recycled row, and the confirm button passes the mutated array to the
 * callback before closing the dialog.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.List;

public abstract class CheckListDialogs {

    /**
     * Builds one CheckItem per label, taking its checked state from the same index of
     * checkedItems. checkedItems must be at least as long as items, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static List createItems(String[] items, boolean[] checkedItems) {
        List content = new ArrayList();
        for (int i = 0; i < items.length; i++) {
            String item = items[i];
            CheckItem checkItem = new CheckItem();
            checkItem.setChecked2(checkedItems[i]);
            checkItem.setLabel(item);
            content.add(checkItem);
        }
        return content;
    }


    /**
     * Flips the tapped row. The CheckBox in the clicked view is updated directly, without
     * notifying the adapter, and the same position in checkedItems is written so confirmSelection
     * sees the change. This relies on list positions matching array indexes, which createItems
     * sets up.
     */
    public static void onItemToggled(boolean[] checkedItems, AdapterView parent, View view, int position, long id) {
        CheckItem item = (CheckItem) parent.getAdapter().getItem(position);
        CheckBox cb = view.findViewById(R.id.list_view_item_checkbox);
        if (item.isChecked()) {
            cb.setChecked(false);
            item.setChecked2(false);
            checkedItems[position] = false;
        } else {
            cb.setChecked(true);
            item.setChecked2(true);
            checkedItems[position] = true;
        }
    }

    /**
     * Marks every item and array entry checked; notifyDataSetChanged then makes the adapter rebind
     * the visible rows from the CheckItems.
     */
    public static void selectAll(List content, boolean[] checkedItems,ListAdapter adapter, View v){
        for (int i = 0, t = content.size(); i < t; i++) {
            CheckItem item = (CheckItem) content.get(i);
            item.setChecked2(true);
            checkedItems[i] = true;
        }
        adapter.notifyDataSetChanged();
    }

    public static void selectNone(List content, boolean[] checkedItems,ListAdapter adapter, View v){
        for (int i = 0, t = content.size(); i < t; i++) {
            CheckItem item = (CheckItem) content.get(i);
            item.setChecked2(false);
            checkedItems[i] = false;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Inverts each entry based on its current CheckItem state and keeps checkedItems equal to it;
     * e.g. [true,false,false] becomes [false,true,true].
     */
    public static void selectInverse(List content, boolean[] checkedItems,ListAdapter adapter, View v){
        for (int i = 0, t = content.size(); i < t; i++) {
            CheckItem item = (CheckItem) content.get(i);
            if (item.isChecked()) {
                item.setChecked2(false);
                checkedItems[i] = false;
            } else {
                item.setChecked2(true);
                checkedItems[i] = true;
            }
        }
        adapter.notifyDataSetChanged();
    }

    public static void dismissDialog(AlertDialog dialog, View v){
        dialog.dismiss();
    }
    /**
     * Hands the callback the original labels and the array the handlers have been mutating, then
     * closes the dialog; the callback runs before dismiss.
     */
    public static void confirmSelection(Callback2 callback, String[] labels, boolean[] checkedItems, AlertDialog dialog, View v){
        callback.onConfirm(labels, checkedItems);
        dialog.dismiss();
    }

    /**
     * Assembles and shows the dialog. checkedItems is edited in place while the dialog is open, so
     * the caller's array holds the user's choices even when the dialog is cancelled rather than
     * confirmed.
     */
    public static void showCheckListDialog(Context mContext, String title, final String[] labels, final boolean[] checkedItems, boolean canceledOnTouchOutside, boolean cancelAble, final Callback2 callback) {
        final View contentView = View.inflate(mContext, R.layout.activity_list_view_with_checkbox, null);
        ListView listView = contentView.findViewById(R.id.list_view_with_checkbox);
        final List content = createItems(labels, checkedItems);
        final ListAdapter adapter = new ListAdapter(mContext, content);
        adapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
        // The row and button handlers all capture the same content list, checkedItems array and
        // adapter, so every one of them works on the same shared state.
        listView.setOnItemClickListener((parent, view, position, id) -> onItemToggled(checkedItems, parent, view, position, id));
        Button all = contentView.findViewById(R.id.list_select_all);
        all.setOnClickListener(v -> selectAll( content,  checkedItems, adapter,  v));
        Button none = contentView.findViewById(R.id.list_select_none);
        none.setOnClickListener(v -> selectNone( content,  checkedItems, adapter, v));
        Button inverse = contentView.findViewById(R.id.list_select_reverse);
        inverse.setOnClickListener(v -> selectInverse( content,  checkedItems, adapter, v));
        ViewGroup customDialogContainerView = (ViewGroup) View.inflate(mContext, R.layout.dialog_container4, null);
        // The container background and, further down, the dialog style both follow the app's
        // lightTheme setting.
        customDialogContainerView.setBackgroundResource(Aplicacion.instance.settings.lightTheme ? R.drawable.shape_dialoglight : R.drawable.shape_dialogdark);
        ViewGroup containerData = customDialogContainerView.findViewById(R.id.container);
        containerData.addView(contentView);

        if (title != null) {
            TextView titleView = customDialogContainerView.findViewById(R.id.title_text);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }

        Button cancelButton = customDialogContainerView.findViewById(R.id.cancel_button);
        cancelButton.setVisibility(View.VISIBLE);

        int theme = Aplicacion.instance.settings.lightTheme ? R.style.alert_dialog_light: R.style.alert_dialog_dark;
        AlertDialog dialog = new AlertDialog.Builder(mContext, theme).setView(customDialogContainerView).create();
        // The cancel listener is attached only after create(), because it needs the dialog
        // instance in order to dismiss it.
        cancelButton.setOnClickListener(v -> dismissDialog(dialog, v));
        View confirmButton = customDialogContainerView.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(v -> confirmSelection(callback, labels, checkedItems, dialog,v));
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setCancelable(cancelAble);
        dialog.show();
        // The width is adjusted after show(), using the display size read from the window manager.
        DisplayMetrics oMetrics=new DisplayMetrics();
        WindowManager oWMan=(WindowManager)Aplicacion.instance.getSystemService(Context.WINDOW_SERVICE);
        oWMan.getDefaultDisplay().getMetrics(oMetrics);
        WindowManager.LayoutParams oParams = new WindowManager.LayoutParams();
        oParams.copyFrom(dialog.getWindow().getAttributes());
        // The base width of 320 pixels is scaled by dialogWidthScale. If the result exceeds the
        // screen width, 90% of the screen is used instead; e.g. scale 4 gives 1280, which becomes
        // 972 on a 1080-pixel-wide screen.
        oParams.width=(int)(320f*Aplicacion.instance.settings.dialogWidthScale);
        if(oParams.width>oMetrics.widthPixels) oParams.width=(int)(0.9f*oMetrics.widthPixels);
        dialog.getWindow().setAttributes(oParams);
    }


    /**
     * Model for one row: a label and its checked flag, mutated by the selection handlers and read
     * by ListAdapter.getView.
     */
    public static class CheckItem {

        public String label = "";
        public boolean checked = false;

        public String getLabel() {
            return label;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked2(boolean checked) {
            this.checked = checked;
        }

        public void setLabel(String label) {
            this.label = label;
        }

    }


    /**
     * Holds the row's CheckBox and TextView in the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CheckBox checkBox;
        public TextView textView;

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public CheckBox getCheckBox() {
            return checkBox;
        }

        public TextView getTextView() {
            return textView;
        }

        public void setCheckBox(CheckBox checkBox) {
            this.checkBox = checkBox;
        }

        public void setTextView(TextView textView) {
            this.textView = textView;
        }
    }

    /**
     * Adapter over the shared CheckItem list; each item's id is simply its position.
     */
    public static class ListAdapter extends BaseAdapter {

        public final List items;
        public final Context context;

        public ListAdapter(final Context context, final List items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            // A null list gives zero rows, and getItem then returns null.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(final int position) {
            return (items != null ? items.get(position) : null);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            final View v;
            final ViewHolder vh;
            // Reuses a recycled row together with the ViewHolder cached in its tag; otherwise it
            // inflates a new row and stores a fresh holder in the tag.
            if (convertView != null) {
                v = convertView;
                vh = (ViewHolder) v.getTag();
            } else {
                v = View.inflate(context, R.layout.activity_list_view_with_checkbox_item, null);
                CheckBox checkBox = v.findViewById(R.id.list_view_item_checkbox);
                TextView textView = v.findViewById(R.id.list_view_item_text);
                vh = new ViewHolder(v);
                vh.setCheckBox(checkBox);
                vh.setTextView(textView);
                v.setTag(vh);
            }
            // Each bind sets both the checkbox state and the label from the CheckItem, so a
            // recycled row never keeps the state of the item it showed before.
            CheckItem item = (CheckItem) items.get(position);
            vh.getCheckBox().setChecked(item.isChecked());
            vh.getTextView().setText(item.getLabel());
            return v;
        }
    }

    /**
     * Receives the labels and their final checked states when the user confirms.
     */
    public interface Callback2 {
        void onConfirm(String[] items, boolean[] checkedItems);
    }

}
