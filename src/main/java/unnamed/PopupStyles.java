/*
 * Styles a popup TextView in one of two looks, legacy or Material 2, and exposes each look as a
 * ConfigurationListener. Both set minimum sizes, FrameLayout placement, a background, a single
 * middle-ellipsized line, the inverse primary text color and a pixel text size. They differ in
 * dimensions, gravity, background and elevation.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public abstract class PopupStyles {
    public static void applyLegacyStyle(TextView view) {
        Resources res = view.getResources();
        // One dimension sets both the minimum width and height, so the popup is at least square.
        int minSize = res.getDimensionPixelSize(R.dimen.afs_popup_min_size);
        view.setMinimumWidth(minSize);
        view.setMinimumHeight(minSize);
        // The cast requires the view's parent to have given it FrameLayout.LayoutParams; any other
        // kind throws ClassCastException.
        FrameLayout.LayoutParams l =
                (FrameLayout.LayoutParams) view.getLayoutParams();
        l.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        l.setMarginEnd(res
                .getDimensionPixelOffset(R.dimen.afs_popup_margin_end));
        // Setting the params back after changing them makes the view pick up the new gravity and
        // margin.
        view.setLayoutParams(l);

        Context ctx = view.getContext();
        // The tinted drawable is wrapped in WrappedDrawable before it is set.
        view.setBackground(new WrappedDrawable(ThemeUtils.getTintedDrawable(
                R.drawable.afs_popup_background, R.attr.colorControlActivated,
                ctx)));

        view.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        view.setTextColor(ThemeUtils.getThemeColor(
                android.R.attr.textColorPrimaryInverse, ctx));
        // The size is already in pixels from getDimensionPixelSize, so COMPLEX_UNIT_PX keeps it
        // from being scaled a second time.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimensionPixelSize(R.dimen.afs_popup_text_size));
    }

    public static void applyMd2Style(TextView view) {
        Resources res = view.getResources();

        view.setMinimumWidth(res
                .getDimensionPixelSize(R.dimen.afs_md2_popup_min_width));
        view.setMinimumHeight(res
                .getDimensionPixelSize(R.dimen.afs_md2_popup_min_height));
        FrameLayout.LayoutParams l =
                (FrameLayout.LayoutParams) view.getLayoutParams();
        // Material 2 puts the popup at the top, centered horizontally, instead of at the right and
        // centered vertically.
        l.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        l.setMarginEnd(res.getDimensionPixelOffset(
                R.dimen.afs_md2_popup_margin_end));
        view.setLayoutParams(l);

        Context ctx = view.getContext();
        view.setBackground(new Md2PopupBackground(ctx));

        view.setElevation(
                res.getDimensionPixelOffset(R.dimen.afs_md2_popup_elevation));
        view.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setSingleLine(true);
        view.setTextColor(ThemeUtils.getThemeColor(
                android.R.attr.textColorPrimaryInverse, ctx));
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimensionPixelSize(R.dimen.afs_md2_popup_text_size));
    }

    public static void legacyListener(TextView view) {
        applyLegacyStyle(view);
    }

    public static void md2Listener(TextView view) {
        applyMd2Style(view);
    }

    /**
     * Each listener casts the view it receives, so it must be given a TextView.
     */
    public static ConfigurationListener legacyStyle =
            view -> legacyListener((TextView) view);

    public static ConfigurationListener md2Style =
            view -> md2Listener((TextView) view);
}
