/*
 * Builds themed dialogs on an AndroidX AlertDialog and wraps the result for showing and sizing.
 * Builder gathers a title, a body view, an icon, up to three buttons with their listeners, and
 * cancel and dismiss callbacks through chained setters. buildDialog inflates a container layout,
 * puts the body into it, shows only the requested buttons and wires each one to a handler that
 * calls its listener and then dismisses. create() wraps that dialog in a DialogFactory that
 * carries the width flag. show() displays it and, unless the width is fixed, resizes the window;
 * background and dialog style both follow the application's light-theme setting.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public class DialogFactory {
    public final AlertDialog dialog;
    /**
     * When false, show() overrides the window width after showing; when true, the dialog keeps the
     * width its own layout and style give it.
     */
    public boolean fixedWidth;

    public DialogFactory(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void setFixedWidth(boolean fixed) {
        this.fixedWidth = fixed;
    }

    public View findView(int viewId) {
        return dialog.findViewById(viewId);
    }

    public Window getWindow() {
        return dialog.getWindow();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    /**
     * Returns this so the call can be chained, unlike setCancelable.
     */
    public DialogFactory setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return this;
    }

    public void show() {
        dialog.show();
        // The window attributes are changed only after dialog.show(), on the window of the dialog
        // that is now showing.
        if (!fixedWidth) {
            final DisplayMetrics displaymetrics = new DisplayMetrics();
            final WindowManager wm = (WindowManager) Aplicacion.instance.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displaymetrics);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            // Copying the current attributes first means only the width changes; every other
            // window setting is kept.
            lp.copyFrom(dialog.getWindow().getAttributes());
            // The target is 320 density-independent pixels, capped at 90% of the screen when it
            // would not fit. For example, with density 2.0 the target is 640 px, and on a display
            // 600 px wide it drops to 540 px.
            lp.width = (int) (320 * Aplicacion.instance.settings.density);
            if (lp.width > displaymetrics.widthPixels) {
                lp.width = (int) (displaymetrics.widthPixels * .9f);
            }
            dialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * Holds the dialog options as public fields set by chained setters. Nothing is inflated until
     * buildDialog or create runs, so setter order matters only where two setters write the same
     * field: setCustomMessage and setCustomView both replace customView.
     */
    public static class Builder {
        public final Context context;
        public String title;
        public View customView;
        /**
         * -1 marks that no layout resource was given.
         */
        public int layoutResId = -1;
        /**
         * 0 means no icon; buildDialog then skips setIcon.
         */
        public int iconResId;
        public boolean hasCancelButton;
        public DialogInterface.OnClickListener cancelButtonListener;
        public String cancelButtonText;
        public DialogInterface.OnDismissListener dismissListener;
        public DialogInterface.OnCancelListener cancelCallback;
        public boolean hasConfirmButton;
        public boolean hasNeutralButton;
        public DialogInterface.OnClickListener confirmListener;
        public DialogInterface.OnClickListener neutralButtonListener;
        public String confirmButtonText;
        public String neutralButtonText;
        public Drawable iconDrawable;
        public boolean fixedWidth;
        /**
         * Defaults to true and is applied to the dialog itself after AlertDialog.Builder.create.
         */
        public boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public DialogFactory create() {
            // buildDialog has to run before fixedWidth is read, because it may force the flag to
            // true when all three buttons are present.
            final AlertDialog dialog = buildDialog();
            final DialogFactory factory = new DialogFactory(dialog);
            factory.setFixedWidth(fixedWidth);
            return factory;
        }

        public Builder setFixedWidth(boolean fixedWidth) {
            this.fixedWidth = fixedWidth;
            return this;
        }

        public AlertDialog buildDialog() {
            // Inflated without a parent and handed over through setView, so this container, rather
            // than AlertDialog's own button bar, holds the title, body and buttons.
            ViewGroup container = (ViewGroup) View.inflate(context, R.layout.dialog_container4, null);
            container.setBackgroundResource(Aplicacion.instance.settings.lightTheme ? R.drawable.shape_dialoglight : R.drawable.shape_dialogdark);

            // A view from setCustomView or setCustomMessage takes precedence over layoutResId. A
            // dialog with neither shows only its title and buttons.
            if (customView == null && layoutResId != -1) {
                customView = View.inflate(context, layoutResId, null);
            }
            if (customView != null) {
                ((ViewGroup) container.findViewById(R.id.container)).addView(customView);
            }

            int alertDialogStyle = Aplicacion.instance.settings.lightTheme ? R.style.alert_dialog_light : R.style.alert_dialog_dark;
            AlertDialog.Builder builder = new AlertDialog.Builder(context, alertDialogStyle).setView(container);
            builder.setOnCancelListener(cancelCallback);
            builder.setOnDismissListener(dismissListener);

            // With a null title, the title view keeps whatever visibility the layout gives it.
            if (title != null) {
                TextView titleTv = (TextView) container.findViewById(R.id.title_text);
                titleTv.setVisibility(View.VISIBLE);
                titleTv.setText(title);
            }

            if (iconResId != 0) {
                builder.setIcon(iconResId);
            }

            Button negativeButton = (Button) container.findViewById(R.id.cancel_button);
            // GONE rather than INVISIBLE, so hidden buttons take no space in the button row.
            negativeButton.setVisibility(hasCancelButton ? View.VISIBLE : View.GONE);

            Button neutralButton = (Button) container.findViewById(R.id.neutral_button);
            neutralButton.setVisibility(hasNeutralButton ? View.VISIBLE : View.GONE);

            Button positiveButton = (Button) container.findViewById(R.id.confirm_button);
            positiveButton.setVisibility(hasConfirmButton ? View.VISIBLE : View.GONE);

            // Cancelable is set on the created dialog, not on the builder.
            AlertDialog dialog = builder.create();
            dialog.setCancelable(cancelable);

            // Text and click handlers are set only for the buttons that were requested. Each
            // lambda captures this dialog, so the handler dismisses the right instance.
            if (hasConfirmButton) {
                positiveButton.setText(confirmButtonText);
                positiveButton.setOnClickListener(view -> onConfirmClick(dialog, view));
            }
            if (hasCancelButton) {
                negativeButton.setText(cancelButtonText);
                negativeButton.setOnClickListener(view -> onCancelClick(dialog, view));
            }
            if (hasNeutralButton) {
                neutralButton.setText(neutralButtonText);
                if (iconDrawable != null) {
                    // The drawable goes at the start edge at its intrinsic size; only the neutral
                    // button takes it.
                    neutralButton.setCompoundDrawablesRelativeWithIntrinsicBounds(iconDrawable, null, null, null);
                }
                neutralButton.setOnClickListener(view -> onNeutralClick(dialog, view));
            }

            // With all three buttons, the builder's own fixedWidth becomes true, so create()
            // passes it on and show() leaves the width alone. The flag stays set on this Builder
            // afterwards.
            if (hasConfirmButton && hasCancelButton && hasNeutralButton) {
                fixedWidth = true;
            }

            return dialog;
        }

        /**
         * The listener gets BUTTON_POSITIVE as its which argument, as standard AlertDialog
         * callbacks do. The dialog is dismissed after the listener returns, whether or not one was
         * set, so a listener cannot keep it open.
         */
        public final void onConfirmClick(AlertDialog dialog, View view) {
            if (confirmListener != null) {
                confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
            }
            dialog.dismiss();
        }

        /**
         * Same pattern as onConfirmClick, passing BUTTON_NEGATIVE and always dismissing.
         */
        public final void onCancelClick(AlertDialog dialog, View view) {
            if (cancelButtonListener != null) {
                cancelButtonListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
            dialog.dismiss();
        }

        /**
         * Same pattern again with BUTTON_NEUTRAL; the neutral button closes the dialog like the
         * others.
         */
        public final void onNeutralClick(AlertDialog dialog, View view) {
            if (neutralButtonListener != null) {
                neutralButtonListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
            }
            dialog.dismiss();
        }

        /******************************************************************/
        /*                             Setters                            */
        /******************************************************************/

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setIconRes(int iconResId) {
            this.iconResId = iconResId;
            return this;
        }

        public Builder setMessageRes(int messageRes) {
            // Resolves the string and delegates, so the message replaces any custom view set
            // earlier.
            return setCustomMessage(context.getString(messageRes));
        }

        public Builder setCustomMessage(String message) {
            // Inflates a fresh view and stores it as customView, overriding an earlier
            // setCustomView and any layoutResId; the cast needs the layout's root to be a
            // TextView.
            customView = View.inflate(context, R.layout.textview_j, null);
            TextView textView = ((TextView) customView);
            textView.setText(message);
            return this;
        }

        public Builder setCancelButtonRes(int buttonTextRes, DialogInterface.OnClickListener listener) {
            return setCancelButton(context.getString(buttonTextRes), listener);
        }

        /**
         * Also marks the button as present. Calling again replaces both text and listener, and a
         * null listener still gives a button that only dismisses.
         */
        public Builder setCancelButton(String buttonText, DialogInterface.OnClickListener listener) {
            this.cancelButtonListener = listener;
            this.cancelButtonText = buttonText;
            this.hasCancelButton = true;
            return this;
        }

        public Builder setNeutralButtonRes(int buttonTextRes, DialogInterface.OnClickListener listener) {
            return setNeutralButton(context.getString(buttonTextRes), listener);
        }

        /**
         * Same rules as setCancelButton, for the neutral button.
         */
        public Builder setNeutralButton(String buttonText, DialogInterface.OnClickListener listener) {
            this.neutralButtonListener = listener;
            this.neutralButtonText = buttonText;
            this.hasNeutralButton = true;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelCallback = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder setConfirmButtonRes(int buttonTextRes, DialogInterface.OnClickListener listener) {
            return setConfirmButton(context.getString(buttonTextRes), listener);
        }

        /**
         * Same rules as setCancelButton, for the confirm button.
         */
        public Builder setConfirmButton(String buttonText, DialogInterface.OnClickListener listener) {
            this.confirmListener = listener;
            this.confirmButtonText = buttonText;
            this.hasConfirmButton = true;
            return this;
        }

        public Builder setTitleRes(int titleRes) {
            return setTitle(context.getString(titleRes));
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setLayoutRes(int layoutResId) {
            // Used only if no custom view or message is set by the time the dialog is built.
            this.layoutResId = layoutResId;
            return this;
        }

        public Builder setCustomView(View customView) {
            // Replaces any message view; a later setCustomMessage would in turn replace this one.
            this.customView = customView;
            return this;
        }
    }
}
