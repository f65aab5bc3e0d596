/*
 * Behaves as a plain ScrollView: onSizeChanged only calls ScrollView's implementation. setObserver
 * stores nothing, and getObserver returns null whatever was passed to it.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewObservable extends ScrollView {

    public abstract static class ScrollObserver{
    }

    public ScrollViewObservable(Context context) {
        super(context);
    }

    public ScrollViewObservable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewObservable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Always null, even after setObserver.
     */
    public ScrollObserver getObserver(){
        return null;
    }

    public void setObserver(ScrollObserver observer){
    }

}
