// Small working replacement for MaterialShowcaseView (not served): ShowcaseConfig, shared looks of a sequence's items.
package uk.co.deanwild.materialshowcaseview;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 * Keeps the shared looks of a showcase sequence as plain fields with defaults: zero delay, the
 * mask colour parsed from DEFAULT_MASK_COLOUR, white texts, bold dismiss text, fade 300, no
 * drawing over the navigation bar.
 */
public class ShowcaseConfig {
    public static final String DEFAULT_MASK_COLOUR = "#dd335075";

    private long delay = 0;
    private int maskColor = Color.parseColor(DEFAULT_MASK_COLOUR);
    private int contentTextColor = Color.WHITE;
    private int dismissTextColor = Color.WHITE;
    private int titleTextColor = Color.WHITE;
    private Typeface dismissTextStyle = Typeface.DEFAULT_BOLD;
    private long fadeDuration = 300;
    private boolean renderOverNav = false;

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public int getMaskColor() {
        return maskColor;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public int getContentTextColor() {
        return contentTextColor;
    }

    public void setContentTextColor(int contentTextColor) {
        this.contentTextColor = contentTextColor;
    }

    public int getDismissTextColor() {
        return dismissTextColor;
    }

    public void setDismissTextColor(int dismissTextColor) {
        this.dismissTextColor = dismissTextColor;
    }

    public int getTitleTextColor() {
        return titleTextColor;
    }

    public void setTitleTextColor(int titleTextColor) {
        this.titleTextColor = titleTextColor;
    }

    public Typeface getDismissTextStyle() {
        return dismissTextStyle;
    }

    public void setDismissTextStyle(Typeface dismissTextStyle) {
        this.dismissTextStyle = dismissTextStyle;
    }

    public long getFadeDuration() {
        return fadeDuration;
    }

    public void setFadeDuration(long fadeDuration) {
        this.fadeDuration = fadeDuration;
    }

    public boolean getRenderOverNavigationBar() {
        return renderOverNav;
    }

    public void setRenderOverNavigationBar(boolean renderOverNav) {
        this.renderOverNav = renderOverNav;
    }
}
