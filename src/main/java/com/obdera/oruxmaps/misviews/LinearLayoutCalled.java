/*
 * A ScrollView that calls a ResizeListener's onResized each time its width changes to a new
 * positive value; height-only changes notify nothing. The listener is taken from the public call
 * field at the moment of each change.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class LinearLayoutCalled extends ScrollView {

    public ResizeListener call;

    public LinearLayoutCalled(Context context) {
        super(context);
    }

    public LinearLayoutCalled(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutCalled(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero width, as before the first layout, never triggers a notification.
        if (w <= 0) return;
        // only notify during width changes.
        if (w != oldw)
            if (call != null)
                call.onResized();
    }

    public void setCall(ResizeListener call) {
        // the listener is not stored
    }

    public ResizeListener getCall() {
        return call;
    }

    /**
     * call onResized when width changes.
     */
    public abstract static class ResizeListener {
        /**
         * Gets no sizes; a listener must query the view for them.
         */
        public abstract void onResized();
    }

}
