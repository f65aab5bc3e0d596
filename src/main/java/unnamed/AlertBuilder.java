/*
 * Builds its whole view tree in code in the constructor: a vertical column of icon, progress bar,
 * title and message, then a row of two buttons, styled light or dark from the app settings. Title
 * and message stay hidden until they are set with non-empty text. Each button click goes through
 * onButton, which runs the listener stored at click time or else dismisses. fullWidth takes effect
 * only in show, and setMax and setProgress turn the spinner into a bar.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

/**
 * Small alert dialog with a type icon (or a spinner for the progress type), a title, a message
 * and up to two buttons. The setters return the dialog so calls can be chained. A button
 * listener gets the dialog and must dismiss it itself; a button without listener just closes it.
 */
public class AlertBuilder extends AppCompatDialog {
    /**
     * TYPE_ERROR, TYPE_SUCCESS and TYPE_WARNING get an icon. TYPE_PROGRESS shows the progress bar
     * and hides the positive button. Any other value, TYPE_NORMAL included, gets neither.
     */
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_ERROR = 1;
    public static final int TYPE_SUCCESS = 2;
    public static final int TYPE_WARNING = 3;
    public static final int TYPE_PROGRESS = 6;

    public interface OnClickListener {
        void onClick(AlertBuilder dialog);
    }

    public final int type;
    public final TextView titleView;
    public final TextView messageView;
    public final ProgressBar progressBar;
    public final Button negativeButton;
    public final Button positiveButton;
    /**
     * Read at click time, so they can be set after construction; null makes the button only
     * dismiss.
     */
    public OnClickListener negativeListener;
    public OnClickListener positiveListener;
    /**
     * Read only in show, so it must be set before show to take effect.
     */
    public boolean fullWidth;

    public AlertBuilder(Context context, int type) {
        // The theme and background follow lightTheme at construction; a later change of the
        // setting does not restyle a dialog already built.
        super(context, Aplicacion.instance.settings.lightTheme ? R.style.alert_dialog_light : R.style.alert_dialog_dark);
        this.type = type;
        // The window title bar is removed; titleView shows the title instead.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        // 16 dp in pixels: at density 2 this is 32 px, and the message gets half of it, 16 px,
        // above and below.
        int pad = (int) (16 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundResource(Aplicacion.instance.settings.lightTheme ? R.drawable.shape_dialoglight : R.drawable.shape_dialogdark);

        Drawable icon = typeIcon(type);
        if (icon != null) {
            ImageView iv = new ImageView(context);
            iv.setImageDrawable(icon);
            int size = (int) (48 * density);
            root.addView(iv, new LinearLayout.LayoutParams(size, size));
        }
        // The progress type shows a spinner; setMax switches it to a bar with a known maximum.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(type == TYPE_PROGRESS ? View.VISIBLE : View.GONE);
        root.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        titleView = new TextView(context);
        titleView.setTextSize(20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        titleView.setVisibility(View.GONE);
        root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        messageView = new TextView(context);
        messageView.setTextSize(16);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, pad / 2, 0, pad / 2);
        messageView.setVisibility(View.GONE);
        root.addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // The negative button is added first, so it sits left of the positive one.
        negativeButton = makeButton(context, buttons, density);
        negativeButton.setText(android.R.string.cancel);
        negativeButton.setVisibility(View.GONE);
        negativeButton.setOnClickListener(v -> onButton(negativeListener));
        positiveButton = makeButton(context, buttons, density);
        positiveButton.setText(android.R.string.ok);
        // Only the progress type starts without a button.
        positiveButton.setVisibility(type == TYPE_PROGRESS ? View.GONE : View.VISIBLE);
        positiveButton.setOnClickListener(v -> onButton(positiveListener));
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private static Button makeButton(Context context, LinearLayout parent, float density) {
        Button b = new Button(context);
        b.setTextColor(Aplicacion.instance.settings.buttonTextColor);
        b.setBackgroundResource(R.drawable.selector_red_button_padding);
        // Width 0 with weight 1 splits the row equally between the visible buttons; a GONE button
        // takes no space, so a lone button fills the row. Height is 48 dp, with 4 dp side margins
        // and an 8 dp top margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int) (48 * density), 1);
        lp.setMargins((int) (4 * density), (int) (8 * density), (int) (4 * density), 0);
        parent.addView(b, lp);
        return b;
    }

    private static Drawable typeIcon(int type) {
        switch (type) {
            case TYPE_ERROR:
                // Each icon is tinted with a fixed colour for its type.
                return IconUtil.tint(R.drawable.botones_ko, Color.rgb(0xF2, 0x74, 0x74));
            case TYPE_SUCCESS:
                return IconUtil.tint(R.drawable.botones_ok, Color.rgb(0xA5, 0xDC, 0x86));
            case TYPE_WARNING:
                return IconUtil.tint(android.R.drawable.ic_dialog_alert, Color.rgb(0xF8, 0xBB, 0x86));
            default:
                return null;
        }
    }

    private void onButton(OnClickListener listener) {
        if (listener != null) {
            // With a listener the dialog stays open unless the listener dismisses it.
            listener.onClick(this);
        } else {
            dismiss();
        }
    }

    @Override
    public void show() {
        super.show();
        // Applied after super.show(); the window then matches the parent's width and wraps its
        // content in height.
        if (fullWidth && getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * close, closeDialog and dismissAlert all just call dismiss.
     */
    public void close() {
        dismiss();
    }

    public void closeDialog() {
        dismiss();
    }

    public void dismissAlert() {
        dismiss();
    }

    /**
     * Fades the dialog out, then dismisses it.
     */
    public void dismissWithAnimation() {
        View content = getWindow() != null ? getWindow().getDecorView() : null;
        // Without a window, or when the dialog is not showing, there is nothing to fade, so it
        // dismisses at once.
        if (content == null || !isShowing()) {
            dismiss();
            return;
        }
        // The decor view fades to transparent over 150 ms, and dismiss runs when the animation
        // ends.
        content.animate().alpha(0f).setDuration(150).withEndAction(this::dismiss).start();
    }

    public AlertBuilder setTitle(String title) {
        titleView.setText(title);
        // Null or empty text hides the title row so it takes no space.
        titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
        return this;
    }

    public AlertBuilder setTitleText(String title) {
        return setTitle(title);
    }

    public AlertBuilder setMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
        return this;
    }

    public AlertBuilder setContentText(String message) {
        return setMessage(message);
    }

    /**
     * Emphasis makes the title larger and coloured as a warning.
     */
    public AlertBuilder setEmphasis(boolean emphasis) {
        titleView.setTextSize(emphasis ? 24 : 20);
        // Without emphasis the title takes the message's current colour, so the two match.
        titleView.setTextColor(emphasis ? Color.rgb(0xDD, 0x6B, 0x55) : messageView.getCurrentTextColor());
        return this;
    }

    public AlertBuilder setPositiveButton(String text, OnClickListener listener) {
        positiveButton.setText(text);
        positiveListener = listener;
        // Setting a button always makes it visible, even on the progress type; setShowPositive or
        // setShowNegative can hide it again.
        positiveButton.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertBuilder setConfirmButton(String text, OnClickListener listener) {
        return setPositiveButton(text, listener);
    }

    public AlertBuilder setNegativeButton(String text, OnClickListener listener) {
        negativeButton.setText(text);
        negativeListener = listener;
        negativeButton.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertBuilder setCancelButton(String text, OnClickListener listener) {
        return setNegativeButton(text, listener);
    }

    /**
     * Only visibility changes; the text and listener are kept.
     */
    public AlertBuilder setShowPositive(boolean show) {
        positiveButton.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public AlertBuilder setShowNegative(boolean show) {
        negativeButton.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * setNegativeEnabled, setShowCancel and showCancelButton all only show or hide the negative
     * button through setShowNegative.
     */
    public AlertBuilder setNegativeEnabled(boolean show) {
        return setShowNegative(show);
    }

    public AlertBuilder setShowCancel(boolean show) {
        return setShowNegative(show);
    }

    public AlertBuilder showCancelButton(boolean show) {
        return setShowNegative(show);
    }

    public AlertBuilder setCancelableOption(boolean cancelable) {
        // Decides whether the back key closes the dialog; setCancelOnOutside does the same for
        // touches outside it.
        setCancelable(cancelable);
        return this;
    }

    public AlertBuilder setCancelOnOutside(boolean cancel) {
        setCanceledOnTouchOutside(cancel);
        return this;
    }

    public AlertBuilder setFullWidth(boolean fullWidth) {
        this.fullWidth = fullWidth;
        return this;
    }

    /**
     * Adds the window flags (such as FLAG_DIM_BEHIND) and aligns the message text with the
     * given gravity.
     */
    public AlertBuilder setWindowParams(int windowFlags, int textGravity) {
        // Without a window the flags are skipped, but the message gravity is still set.
        if (getWindow() != null) {
            getWindow().addFlags(windowFlags);
        }
        messageView.setGravity(textGravity);
        return this;
    }

    public AlertBuilder setGravity(int windowFlags, int textGravity) {
        return setWindowParams(windowFlags, textGravity);
    }

    /**
     * setMax and setProgress both make the bar determinate: after setMax(200), setProgress(50)
     * fills a quarter. The bar is visible only for TYPE_PROGRESS.
     */
    public void setMax(int max) {
        progressBar.setIndeterminate(false);
        progressBar.setMax(max);
    }

    public void setProgress(int progress) {
        progressBar.setIndeterminate(false);
        progressBar.setProgress(progress);
    }
}
