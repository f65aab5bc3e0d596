package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Shows a themed list dialog (AlertDialogWrapper) with a title. A tap on an entry calls the
 * listener with the entry's index and closes the dialog. The single-choice form marks the
 * current entry. The other names are the same calls under the names the screens use.
 */
public class ListDialogBuilder {

    public void show(Activity activity, DialogInterface.OnClickListener listener, CharSequence[] items, String title) {
        showSingleChoice(activity, listener, items, title, -1);
    }

    public void show(Activity activity, DialogInterface.OnClickListener listener, int arrayRes, String title) {
        show(activity, listener, activity.getResources().getStringArray(arrayRes), title);
    }

    /**
     * checked is the index of the marked entry; -1 (or any index outside the list) shows a plain
     * list.
     */
    public void showSingleChoice(Activity activity, DialogInterface.OnClickListener listener, CharSequence[] items, String title, int checked) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialogWrapper.Builder(activity)
                .setItems(items, (dialog, which) -> {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                    // A plain list closes by itself; a single-choice list stays open otherwise.
                    dialog.dismiss();
                })
                .setCheckedItem(checked)
                .setTitle(title)
                .create()
                .styleAndShow();
    }

    public void showSingleChoice(Activity activity, DialogInterface.OnClickListener listener, String title, int arrayRes, int checked) {
        showSingleChoice(activity, listener, activity.getResources().getStringArray(arrayRes), title, checked);
    }

    public void showItems(Activity activity, DialogInterface.OnClickListener listener, CharSequence[] items, String title) {
        show(activity, listener, items, title);
    }

    public void showList(Activity activity, DialogInterface.OnClickListener listener, CharSequence[] items, String title) {
        show(activity, listener, items, title);
    }

    public void showList(Activity activity, DialogInterface.OnClickListener listener, int arrayRes, String title) {
        show(activity, listener, arrayRes, title);
    }

    public void showWithItems(Activity activity, DialogInterface.OnClickListener listener, CharSequence[] items, String title) {
        show(activity, listener, items, title);
    }

    public void showArrayResource(Activity activity, DialogInterface.OnClickListener listener, int arrayRes, String title) {
        show(activity, listener, arrayRes, title);
    }

    public void showFromArray(Activity activity, DialogInterface.OnClickListener listener, int arrayRes, String title) {
        show(activity, listener, arrayRes, title);
    }

    public void showFromResource(Activity activity, DialogInterface.OnClickListener listener, int arrayRes, String title) {
        show(activity, listener, arrayRes, title);
    }

    public void showResourceList(Activity activity, DialogInterface.OnClickListener listener, int arrayRes, String title) {
        show(activity, listener, arrayRes, title);
    }

    public void showWithResource(Activity activity, DialogInterface.OnClickListener listener, int arrayRes, String title) {
        show(activity, listener, arrayRes, title);
    }
}
