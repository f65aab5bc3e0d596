/*
 * Layout that reports each positive size to one registered SizeObserver, which it holds through a
 * WeakReference so the layout does not keep the observer alive.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

public class RelativeLayoutObservado extends RelativeLayout {

    public RelativeLayoutObservado(Context context) {
        super(context);
    }

    public WeakReference<SizeObserver> observador;

    @Override
    public synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero or negative sizes are not reported, and an observer that has been collected is
        // skipped.
        if(w<=0 || h<=0) return;
        if(observador!=null) {
            SizeObserver so=observador.get();
            if(so!=null) {
                so.onResized();
            }
        }
    }

    public interface SizeObserver {
        void onResized();
    }

    /**
     * Only one observer is kept; each call replaces the previous one.
     */
    public void setObservador(SizeObserver listener) {
        this.observador=new WeakReference<SizeObserver>(listener);
    }

    public RelativeLayoutObservado(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutObservado(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
