package com.obdera.oruxmaps.misviews;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The map screen's drawer layout leaves touches on the views it is given to those views. */
@RunWith(RobolectricTestRunner.class)
public class AllowChildInterceptTouchEventDrawerLayoutTest {

    @Test
    public void belowABarTouchesOnAGivenViewAreLeftToItAndOthersAreNot() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        root.setPadding(0, 100, 0, 0);   // the drawer layout sits below a bar 100 px high
        AllowChildInterceptTouchEventDrawerLayout drawer = new AllowChildInterceptTouchEventDrawerLayout(activity);
        FrameLayout content = new FrameLayout(activity);
        View chart = new View(activity);   // the top 100 px of the content
        content.addView(chart, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        drawer.addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        drawer.addView(new View(activity), new DrawerLayout.LayoutParams(100, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        root.addView(drawer);
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        drawer.openDrawer(GravityCompat.START, false);
        drawer.computeScroll();
        drawer.setInterceptTouchEventChildId(true, chart);

        // with the drawer open a tap on the content closes it, except on the chart
        long t = SystemClock.uptimeMillis();
        assertFalse(drawer.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 50, 0)));
        assertTrue(drawer.onInterceptTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 150, 0)));
    }
}
