/*
 * A vertical scroll view that, on each size change with nonzero width and height, shows two
 * indicator views when its first child is measured larger than itself in either dimension, and
 * hides them otherwise. The views are looked up by id through the grandparent, which must be a
 * ViewGroup that contains them.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.obdera.oruxmapsIGN.R;

public class FrameLayoutWithScrollViewVertical extends ScrollView {
 
    @Override
    public void onSizeChanged(int w, int h, int ow, int oh)
    {
        super.onSizeChanged(w, h, ow, oh);
        // Unlike the horizontal variant, there is no check for an unchanged size, so every nonzero
        // call refreshes the indicators.
        if ((w==0)||(h==0)) return;
        View localView = this.getChildAt(0);
        if (localView==null) return;
        // For example, a view 300 px high with a child measured at 500 px high shows both
        // indicators.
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
    
    
    public FrameLayoutWithScrollViewVertical(Context context)
    {
        super(context);
    }
    public FrameLayoutWithScrollViewVertical(Context context, AttributeSet set)
    {
          super(context, set);
    }
    public FrameLayoutWithScrollViewVertical(Context context, AttributeSet set, int defStyle)
    {
            super(context, set, defStyle);
    } 
    
}
