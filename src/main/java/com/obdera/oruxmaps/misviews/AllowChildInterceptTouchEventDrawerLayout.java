package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.ArrayUtils;

/**
 * Drawerlayout that allow touchevent on childs
 */
public class AllowChildInterceptTouchEventDrawerLayout extends DrawerLayout {
    public AllowChildInterceptTouchEventDrawerLayout(Context context) {
        super(context);
    }

    public AllowChildInterceptTouchEventDrawerLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }


    public boolean childTouchFiltering;
    public final List<View> childViews = new ArrayList<>();
    public final Rect visibleRect = new Rect();
    public final int[] windowLocation = new int[2];

    /**
     * Passing false empties the list, so no child is exempt until this is called again with true.
     */
    public void setInterceptTouchEventChildId(boolean status, View... id) {
        this.childTouchFiltering = status;
        childViews.clear();
        if (status) {
            childViews.addAll(ArrayUtils.toList(id));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A touch inside the visible rectangle of any registered child is never intercepted, so
        // that child keeps the gesture; any other touch follows the normal drawer rules. The
        // rectangle is in window coordinates, so the touch is moved there from this layout's.
        if (childTouchFiltering) {
            getLocationInWindow(windowLocation);
            for (View childView : childViews) {
                childView.getGlobalVisibleRect(visibleRect);
                if (visibleRect.contains((int) ev.getX() + windowLocation[0], (int) ev.getY() + windowLocation[1])) {
                    return false;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
