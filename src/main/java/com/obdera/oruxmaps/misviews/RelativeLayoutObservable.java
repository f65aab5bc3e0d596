/*
 * A RelativeLayout that passes its observer to ListenerChecks.check each time its size becomes
 * positive. setObservador holds the observer only through a weak reference, so the layout does not
 * keep the observer alive.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

import unnamed.ListenerChecks;

public class RelativeLayoutObservable extends RelativeLayout {

    public interface Observer{

    }

    public WeakReference observerRef;
    public RelativeLayoutObservable(Context context) {
        super(context);
    }

    public RelativeLayoutObservable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutObservable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w>0 && h >0 && observerRef != null) {
            // Once the observer has been collected, get() returns null, and that null is passed
            // on.
            ListenerChecks.check(observerRef.get());
        }
    }

    public void setObservador(Observer observador) {
        this.observerRef = new WeakReference(observador);
    }
}
