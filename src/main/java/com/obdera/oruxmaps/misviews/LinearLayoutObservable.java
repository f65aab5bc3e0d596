/*
 * A linear layout that forwards its size changes to at most one observer, which it holds through a
 * weak reference so that the layout does not keep it alive. setObservador replaces the observer,
 * and clearObserver drops it.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class LinearLayoutObservable extends LinearLayout {

	public interface SizeObserver
	{
		void onSizeChanged2(int w, int h);
	}
	
	public WeakReference observer;
	public LinearLayoutObservable(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public LinearLayoutObservable(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinearLayoutObservable(Context context) {
		super(context);
	}

	public void clearObserver()
	{
		observer=null;
	}
	
	@Override
	public synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// This returns only when both dimensions are zero or negative, so a 0×200 size still
		// notifies the observer.
		if ((w<=0)&&(h<=0)) return;
		if (observer!=null) {
			SizeObserver observer2=(SizeObserver)observer.get();
			// get() returns null once the observer has been collected, and in that case the call
			// is skipped.
			if (observer2!=null) observer2.onSizeChanged2(w, h);
		}
	}

	public void setObservador(SizeObserver observer)
	{
		this.observer=new WeakReference(observer);
	}
}
