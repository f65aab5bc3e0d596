/*
 * Builds and shows themed list dialogs with optional negative and positive buttons. The nested
 * Builder collects the title, items, listeners and cancelability. Its create() turns them into a
 * platform AlertDialog, using the light or dark style from the app settings, and records which
 * buttons were added. Callers then call styleAndShow. It shows the dialog before restyling it,
 * because the window decor and the dialog buttons exist only once the dialog has been shown.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public class AlertDialogWrapper {
    public final AlertDialog dialog;
    /**
     * Set by Builder.create when the matching button was added. styleAndShow styles only buttons
     * whose flag is set, since getButton returns null for a button that was never added.
     */
    public boolean negativeVisible;
    public boolean positiveVisible;

    public AlertDialogWrapper(AlertDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Runs on each layout change of the dialog's list, and only the changed view's current height
     * is checked. When that height exceeds maxHeight, the shared params take that height and are
     * reapplied to the window, so the dialog stops growing past the cap.
     */
    public final void limitHeight(int maxHeight, WindowManager.LayoutParams params, View decorView,
                             int left, int top, int right, int bottom,
                             int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (decorView.getHeight() > maxHeight) {
            params.height = maxHeight;
            dialog.getWindow().setAttributes(params);
        }
    }

    public void styleAndShow() {
        dialog.show();
        int bgResource = Aplicacion.instance.settings.lightTheme ? R.drawable.shape_dialoglight : R.drawable.shape_dialogdark;
        dialog.getWindow().getDecorView().setBackgroundResource(bgResource);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) Aplicacion.instance.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Starts from a copy of the current window attributes so only width and height change. The
        // same object is captured by the layout listener below.
        params.copyFrom(dialog.getWindow().getAttributes());

        // Sets the width to 320 dp in pixels, falling back to 90% of the screen width when that is
        // wider than the screen. For example, density 3 gives 960 px, which becomes 648 px on a
        // 720 px screen.
        params.width = (int) (320 * Aplicacion.instance.settings.density);
        if (params.width > metrics.widthPixels) {
            params.width = (int) (0.9f * metrics.widthPixels);
        }
        // Caps the height at 80% of the screen height, for example 1024 px on a 1280 px screen.
        // limitHeight enforces the cap only when the list lays out.
        int maxHeight = (int) (0.8f * metrics.heightPixels);
        dialog.getListView().addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                limitHeight(maxHeight, params, v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
        dialog.getWindow().setAttributes(params);

        if (negativeVisible) {
            Button negButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negButton.setTextColor(Aplicacion.instance.settings.buttonTextColor);
            negButton.setBackgroundResource(R.drawable.selector_red_button_padding);
            // Each button gets weight 1. When both are shown, each has width 0 so the row splits
            // evenly; a lone button fills the row. Button height is 56 dp.
            negButton.setLayoutParams(new LinearLayout.LayoutParams(
                    positiveVisible ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (56 * Aplicacion.instance.settings.density), 1));
        }

        if (positiveVisible) {
            Button posButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            posButton.setTextColor(Aplicacion.instance.settings.buttonTextColor);
            posButton.setBackgroundResource(R.drawable.selector_red_button_padding);
            posButton.setLayoutParams(new LinearLayout.LayoutParams(
                    negativeVisible ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (56 * Aplicacion.instance.settings.density), 1));
        }
    }

    public static class Builder {
        public DialogInterface.OnClickListener itemClickListener;
        public CharSequence[] items;
        public boolean hasNegative;
        public boolean hasPositive;
        public String negativeText;
        public DialogInterface.OnClickListener negativeListener;
        public String positiveText;
        public DialogInterface.OnClickListener positiveListener;
        public String title;
        public DialogInterface.OnCancelListener cancelListener;
        public boolean cancelable = true;
        public Context context;
        /**
         * -1 means no preselected row.
         */
        public int checkedItem = -1;
        public DialogInterface.OnDismissListener dismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public AlertDialogWrapper create() {
            int themeRes = Aplicacion.instance.settings.lightTheme ? R.style.alert_dialog_light : R.style.alert_dialog_dark;
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context, themeRes);
            // A checked index within range makes the list single-choice with that row preselected.
            // Any other value, including the default -1, gives a plain list that reports taps to
            // itemClickListener.
            if (checkedItem >= 0 && checkedItem < items.length) {
                alertBuilder.setSingleChoiceItems(items, checkedItem, itemClickListener);
            } else {
                alertBuilder.setItems(items, itemClickListener);
            }
            alertBuilder.setOnDismissListener(dismissListener);
            alertBuilder.setTitle(title);
            if (hasNegative) {
                alertBuilder.setNegativeButton(negativeText, negativeListener);
            }
            if (hasPositive) {
                alertBuilder.setPositiveButton(positiveText, positiveListener);
            }
            alertBuilder.setOnCancelListener(cancelListener);
            alertBuilder.setCancelable(cancelable);
            AlertDialog dialog = alertBuilder.create();
            AlertDialogWrapper wrapper = new AlertDialogWrapper(dialog);
            // Copies the builder's button flags so styleAndShow knows which buttons exist.
            if (hasNegative) {
                wrapper.negativeVisible = true;
            }
            if (hasPositive) {
                wrapper.positiveVisible = true;
            }
            return wrapper;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setItems(int arrayResId, DialogInterface.OnClickListener listener) {
            itemClickListener = listener;
            // Resolves the string-array resource right away with the builder's context, replacing
            // any items set earlier.
            items = context.getResources().getStringArray(arrayResId);
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            itemClickListener = listener;
            this.items = items;
            return this;
        }

        /**
         * Marks the negative button present and resolves its label now. Calling this again
         * replaces the label and the listener.
         */
        public Builder setNegativeButton(int textResId, DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            hasNegative = true;
            negativeText = context.getString(textResId);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public Builder setCheckedItem(int which) {
            checkedItem = which;
            return this;
        }

        public Builder setPositiveButton(int textResId, DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            hasPositive = true;
            positiveText = context.getString(textResId);
            return this;
        }

        public Builder setTitleRes(int titleResId) {
            title = context.getString(titleResId);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }
    }
}
