/*
 * Click listener that captures a tool panel, its button, colour arrays, label views and image
 * button when built, and passes them, plus the clicked view, to the static
 * ShapeToolPanel.chooseTool.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Binds one tool button's state at construction. Every click forwards these same references, plus
 * the clicked view, to ShapeToolPanel.chooseTool.
 */
public final class ButtonClickListener implements View.OnClickListener {

    public final ShapeToolPanel controller;
    public final AppCompatImageButton button;
    /**
     * The arrays are stored by reference, so later changes to colors or labels are seen by later
     * clicks.
     */
    public final int[] colors;
    public final ColorStateList colorStates;
    public final TextView textView;
    public final String[] labels;
    public final ImageButton imageButton;

    public ButtonClickListener(ShapeToolPanel controller, AppCompatImageButton button, int[] colors, ColorStateList colorStates, TextView textView, String[] labels, ImageButton imageButton) {
        this.controller = controller;
        this.button = button;
        this.colors = colors;
        this.colorStates = colorStates;
        this.textView = textView;
        this.labels = labels;
        this.imageButton = imageButton;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is passed alongside the stored button, so chooseTool gets both the
        // listener's own button and the actual event source.
        ShapeToolPanel.chooseTool(this.controller, this.button, this.colors, this.colorStates, this.textView, this.labels, this.imageButton, view);
    }
}
