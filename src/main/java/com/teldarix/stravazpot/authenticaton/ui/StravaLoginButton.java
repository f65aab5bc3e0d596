package com.teldarix.stravazpot.authenticaton.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The "connect" button; its click is set by the screen that shows it.
 */
public class StravaLoginButton extends AppCompatButton {

    public StravaLoginButton(Context context) {
        super(context);
    }

    public StravaLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StravaLoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
