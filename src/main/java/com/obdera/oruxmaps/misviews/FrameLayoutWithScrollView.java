/*
 * A horizontal scroll view that passes each new scroll position, along with its own last known
 * width, to an optional listener, and that can replace the maximum horizontal overscroll distance.
 * When it changes to a new nonzero size, it compares itself with its first child's measured size
 * and shows or hides two indicator views, which it finds by id through its grandparent. That
 * grandparent must be a ViewGroup that contains both ids, or the lookups fail.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.obdera.oruxmapsIGN.R;

public class FrameLayoutWithScrollView extends HorizontalScrollView {
    public interface ScrollListener
    {
        public void onScrolled(int x, int total);
    }
    public int viewWidth;
    public int overScrollValue;
    public ScrollListener listener;

    @Override
    public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY)
    {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        // viewWidth is only set in onSizeChanged, so scrolls reported before the first size change
        // pass 0 as total.
        if (listener!=null)listener.onScrolled(l, viewWidth);
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public void onSizeChanged(int w, int h, int ow, int oh)
    {
        super.onSizeChanged(w, h, ow, oh);
        // The width is stored before the zero-size and unchanged-size returns, so viewWidth
        // follows every size change, including those that skip the indicator update.
        this.viewWidth=w;
        if ((w==0)||(h==0)) return;
        if ((w==ow)&&(h==oh)) return;

        View localView = this.getChildAt(0);
        if (localView==null) return;

        // The indicators show whenever the child is measured taller or wider than this view,
        // meaning the content does not fit on either axis. For example, a 400 px wide view holding
        // a child measured at 900 px wide shows both.
        if (h < localView.getMeasuredHeight() || w < localView.getMeasuredWidth()) {
        	// scroll indicators
        	((ViewGroup)this.getParent().getParent()).findViewById(R.id.Iv_001).setVisibility(VISIBLE);
        	((ViewGroup)this.getParent().getParent()).findViewById(R.id.Iv_002).setVisibility(VISIBLE);        	
        }
        else 
        {
        	((ViewGroup)this.getParent().getParent()).findViewById(R.id.Iv_001).setVisibility(INVISIBLE);
        	((ViewGroup)this.getParent().getParent()).findViewById(R.id.Iv_002).setVisibility(INVISIBLE);
        }
    }
    public FrameLayoutWithScrollView(Context context)
    {
        super(context);
    }
    public FrameLayoutWithScrollView(Context context, AttributeSet set)
    {
          super(context, set);
    }
    public FrameLayoutWithScrollView(Context context, AttributeSet set, int defStyle)
    {
            super(context, set, defStyle);
    } 
    public void setOverScrollValue(int value)
    {
    	this.overScrollValue=value;
    }
    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
    {
    	// A stored value of 0 means no override, and the caller's maxOverScrollX is passed through
    	// unchanged; any other value, such as 40 from setOverScrollValue(40), replaces it.
    	int overcroll=(this.overScrollValue!=0)?this.overScrollValue:maxOverScrollX;
    	
    	return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, overcroll, maxOverScrollY, isTouchEvent);
    }
    public void setListener(ScrollListener listener2)
    {
    	this.listener=listener2;
    }
}
