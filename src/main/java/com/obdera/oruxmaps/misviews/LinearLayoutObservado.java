/*
 * A LinearLayout that reports every positive size change to one SizeObserver. The observer is held
 * through a WeakReference, so the layout does not keep it alive; once it is collected,
 * notifications stop without error.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class LinearLayoutObservado extends LinearLayout {

    /**
     * Null until setObservador is first called.
     */
    public WeakReference<SizeObserver> observer;

    public LinearLayoutObservado(Context context) {
        super(context);
    }

    public LinearLayoutObservado(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutObservado(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size with either dimension zero is not reported.
        if (w > 0 && h > 0) {
            if(observer!=null){
                SizeObserver obs = observer.get();
                if(obs!=null) {
                    obs.onSizeChanged2(w, h);
                }
            }
        }
    }

    /**
     * Replaces any earlier observer; passing null leaves a reference whose get returns null, so no
     * callbacks follow.
     */
    public void setObservador(SizeObserver object) {
        this.observer = new WeakReference<SizeObserver>(object);
    }


    public interface SizeObserver{
        public void onSizeChanged2(int w, int h);
    }
}
