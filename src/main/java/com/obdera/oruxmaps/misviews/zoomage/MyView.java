/*
 * Declares an abstract zoomable image view that carries a list of image markers: subclasses must
 * let callers add, remove by identifier, replace, list and clear markers, report the image's pixel
 * width and height and a two-value center, and set the largest zoom. The three constructors only
 * pass their arguments to the image view superclass.
 */
package com.obdera.oruxmaps.misviews.zoomage;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

import unnamed.ImageMarker;

public abstract class MyView extends AppCompatImageView {
    public MyView(Context context) {
        super(context);
    }

    public MyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public abstract void addOverlay(ImageMarker overlay);

    public abstract boolean removeOverlay(Object identifier);

    public abstract void clearOverlays();

    public abstract float[] getXYCenter();

    public abstract int getImageHeight();

    public abstract int getImageWidth();

    public abstract void setMaxScale(float maxScale);

    public abstract void setOverlays(ArrayList<ImageMarker> overlays);

    public abstract List<ImageMarker> getOverlays();

}
