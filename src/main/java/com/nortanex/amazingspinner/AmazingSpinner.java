/*
 * Turns an auto-complete text field into a non-editable drop-down selector whose font can be set
 * from layout XML. The constructor creates the empty items map and then runs initAttributes with
 * the same default style it passed to the superclass. That method loads the font from the
 * AmazingSpinner styleable attributes and installs the touch handling that opens the list.
 */
package com.nortanex.amazingspinner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import java.util.LinkedHashMap;
import java.util.Map;

import com.obdera.oruxmapsIGN.R;

public final class AmazingSpinner extends AppCompatAutoCompleteTextView {
    public Map items;

    public AmazingSpinner(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet, R.style.Base_Widget_AppCompat_Spinner_Underlined);
        this.items = (Map)(new LinkedHashMap());
        this.initAttributes(paramAttributeSet, R.style.Base_Widget_AppCompat_Spinner_Underlined);
    }

    /**
     * Reads the styleable attributes, applies the font, then switches off editing. The attribute
     * value is read before recycle() at the end, because the TypedArray must not be used once it
     * is recycled.
     */
    public final void initAttributes(AttributeSet paramAttributeSet, int defStyle) {
        TypedArray typedArray = this.getContext().obtainStyledAttributes(paramAttributeSet, R.styleable.AmazingSpinner, defStyle, 0);
        String fontType = typedArray.getString(R.styleable.AmazingSpinner_mFontType);
        try {
            if (fontType != null) {
                // The attribute names a file under the assets "fonts/" folder. If loading it
                // throws, the field keeps its default typeface.
                Typeface typeface = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/" + fontType);
                this.setTypeface(typeface);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // behaves as a spinner: not editable, opens the drop down on touch
        this.setFocusable(false);
        this.setFocusableInTouchMode(false);
        // Input type 0 (TYPE_NULL) keeps the soft keyboard from opening, so the text can only
        // change through a choice in the drop down.
        this.setInputType(0);
        this.setOnTouchListener(new OnTouchListener() {
            public final boolean onTouch(View it, MotionEvent event) {
                // Every event other than ACTION_UP returns true, so press and move events are
                // consumed. Only the release opens the list and reports a click, which happens
                // once per tap.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    AmazingSpinner.this.showDropDown();
                    return it.performClick();
                }
                return true;
            }
        });

        typedArray.recycle();
    }
}
