/*
 * Builds and shows alert dialogs in two stages. DialogBuilder holds text, listeners and flags, and
 * its setters return the builder so calls can be chained. create() copies those values into a new
 * AlertBuilder and wraps it in a DialogWrapper. The wrapper forwards cancel, dismiss and show
 * calls to that AlertBuilder and can move its window to the bottom edge. A button is wired only if
 * its setter ran before create(), and a click runs the caller's listener and then closes the
 * dialog.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

public class DialogWrapper {
    /**
     * The wrapped dialog is public, so callers can reach AlertBuilder calls that the wrapper does
     * not forward.
     */
    public final AlertBuilder dialog;

    public DialogWrapper(AlertBuilder dialog) {
        this.dialog = dialog;
    }

    /**
     * Reads the window's current attributes, sets bottom gravity and writes them back. create()
     * passes FLAG_DIM_BEHIND to setWindowParams, and this method clears that flag so the content
     * behind the dialog is not dimmed.
     */
    public void showAtBottom() {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.BOTTOM;
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(attributes);
    }

    public void setCancelable(boolean cancelable) {
        this.dialog.setCancelable(cancelable);
    }

    public void setCanceledOnTouchOutside(boolean cancelable) {
        this.dialog.setCanceledOnTouchOutside(cancelable);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dialog.setOnDismissListener(listener);
    }

    public void show() {
        this.dialog.show();
    }

    public static class DialogBuilder {
        public Context context;
        public String title;
        public String message;
        public String negativeText;
        public DialogInterface.OnClickListener negativeListener;
        public String positiveText;
        public DialogInterface.OnClickListener positiveListener;
        public DialogInterface.OnCancelListener cancelListener;
        public DialogInterface.OnDismissListener dismissListener;

        /**
         * Only the button setters set these, and none of the setters clears them, so a requested
         * button stays requested for every later create().
         */
        public boolean hasPositiveButton;
        public boolean hasNegativeButton;
        public boolean canceledOnTouchOutsideFlag;
        public boolean fullWidth;
        /**
         * Dialogs are cancelable unless setCancelable(false) is called, and theme 0 is passed to
         * AlertBuilder as is when setTheme is not used.
         */
        public boolean cancelable = true;
        public int theme = 0;

        public DialogBuilder(Context context) {
            this.context = context;
        }

        /**
         * Text and flags are copied here, but button listeners are read from this builder at click
         * time. Reassigning positiveListener or negativeListener after create() therefore changes
         * what an existing dialog's buttons call. Each call builds a fresh AlertBuilder.
         */
        public DialogWrapper create() {
            AlertBuilder dialog = new AlertBuilder(context, theme);
            dialog.setTitle(title);
            dialog.setWindowParams(WindowManager.LayoutParams.FLAG_DIM_BEHIND, Gravity.START);
            dialog.setMessage(message);
            dialog.setShowPositive(hasPositiveButton);
            if (hasPositiveButton) {
                // The lambda captures this builder rather than the listener, which is why the
                // listener lookup happens inside onPositiveClicked.
                dialog.setPositiveButton(positiveText, clicked -> onPositiveClicked(dialog, clicked));
            }
            dialog.setShowNegative(hasNegativeButton);
            if (hasNegativeButton) {
                dialog.setNegativeButton(negativeText, clicked -> onNegativeClicked(dialog, clicked));
            }
            dialog.setFullWidth(fullWidth);
            dialog.setCancelOnOutside(canceledOnTouchOutsideFlag);
            dialog.setOnDismissListener(dismissListener);
            dialog.setCancelable(cancelable);
            dialog.setOnCancelListener(cancelListener);
            return new DialogWrapper(dialog);
        }

        /**
         * Calls the positive listener, if one is set, with the dialog and BUTTON_POSITIVE, then
         * closes the dialog whether or not a listener exists. If the listener throws, closeDialog
         * is not reached.
         */
        public final void onPositiveClicked(AlertBuilder dialog, AlertBuilder dialogInterface) {
            DialogInterface.OnClickListener l = this.positiveListener;
            if (l != null) l.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            dialog.closeDialog();
        }

        /**
         * Same steps as onPositiveClicked for the negative button, reporting BUTTON_NEGATIVE.
         */
        public final void onNegativeClicked(AlertBuilder dialog, AlertBuilder dialogInterface) {
            DialogInterface.OnClickListener l = this.negativeListener;
            if (l != null) l.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            dialog.closeDialog();
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogBuilder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutsideFlag = canceledOnTouchOutside;
            return this;
        }

        /**
         * Resource overloads resolve the string at once through context, so context must be
         * non-null when they run. The int and String overloads write the same field, so whichever
         * runs last wins.
         */
        public DialogBuilder setMessage(int resId) {
            this.message = context.getString(resId);
            return this;
        }

        public DialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * A null listener is still accepted: the button is shown, and a click only closes the
         * dialog.
         */
        public DialogBuilder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
            this.negativeListener = listener;
            this.hasNegativeButton = true;
            this.negativeText = context.getString(resId);
            return this;
        }

        public DialogBuilder setNegativeButton(String title, DialogInterface.OnClickListener listener) {
            this.negativeListener = listener;
            this.negativeText = title;
            this.hasNegativeButton = true;
            return this;
        }

        public DialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public DialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public DialogBuilder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            this.hasPositiveButton = true;
            this.positiveText = context.getString(resId);
            return this;
        }

        public DialogBuilder setPositiveButton(String title, DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            this.positiveText = title;
            this.hasPositiveButton = true;
            return this;
        }

        public DialogBuilder setTitle(int resId) {
            this.title = context.getString(resId);
            return this;
        }

        public DialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public DialogBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }
    }
}
