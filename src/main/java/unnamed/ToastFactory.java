/*
 * Builds the app's toasts and passes each one through queued, which records it as the last toast
 * made. When queuing is off, that earlier toast is cancelled first. Coloured toasts are a white
 * TextView on a filled, rounded background sized by screen density. Builder collects the queue
 * setting and writes it to the shared static flag only when apply is called.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Makes the app's toasts: plain ones and coloured ones for information, success, warning and
 * error. With the queue off (the app's setting, see Builder), a new toast cancels the one still
 * showing instead of waiting behind it.
 */
public final class ToastFactory {
    /**
     * These are ARGB values with full alpha, so the backgrounds are opaque.
     */
    public static final int INFO = 0xFF3F51B5, SUCCESS = 0xFF388E3C, WARNING = 0xFFFFA000, ERROR = 0xFFD32F2F;

    /**
     * Queuing is on by default, so toasts never cancel each other until a Builder applies false.
     */
    static boolean allowQueue = true;
    static Toast last;

    private ToastFactory() {
    }

    public static Toast plain(Context context, CharSequence text, int duration) {
        return queued(Toast.makeText(context, text, duration));
    }

    public static Toast info(Context context, CharSequence text, int duration) {
        return coloured(context, text, duration, INFO);
    }

    public static Toast success(Context context, CharSequence text, int duration) {
        return coloured(context, text, duration, SUCCESS);
    }

    public static Toast warning(Context context, CharSequence text, int duration) {
        return coloured(context, text, duration, WARNING);
    }

    public static Toast error(Context context, CharSequence text, int duration) {
        return coloured(context, text, duration, ERROR);
    }

    static Toast coloured(Context context, CharSequence text, int duration, int colour) {
        float density = context.getResources().getDisplayMetrics().density;
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        // Padding is 12 dp top and bottom and 24 dp at the sides. At density 2.0 that gives 24 px
        // and 48 px, and the cast drops any fractional pixel.
        int pad = (int) (12 * density);
        view.setPadding(pad * 2, pad, pad * 2, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(colour);
        background.setCornerRadius(24 * density);
        view.setBackground(background);
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(view);
        return queued(toast);
    }

    static synchronized Toast queued(Toast toast) {
        // Synchronized so that cancelling the previous toast and replacing last stay paired when
        // toasts are made from several threads.
        if (!allowQueue && last != null) last.cancel();
        last = toast;
        return toast;
    }

    /** The toast settings, applied all at once by apply(). */
    public static final class Builder {
        boolean queue = true;

        public static Builder getInstance() {
            return new Builder();
        }

        public Builder allowQueue(boolean allow) {
            queue = allow;
            return this;
        }

        public void apply() {
            // Only apply changes the shared flag. Toasts made afterwards follow it, and toasts
            // already made are unaffected.
            allowQueue = queue;
        }
    }
}
