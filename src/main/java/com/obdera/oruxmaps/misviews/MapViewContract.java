/*
 * Declares what a map view must offer: taking tile image content and sizes, rotation, zoom and
 * cursor placement, pausing, resetting and recycling, and holding a sorted TreeSet of MapOverlay
 * items drawn over the map. Two nested listener interfaces let callers hear of size changes and of
 * a finished scroll computation.
 */
package com.obdera.oruxmaps.misviews;

import android.graphics.Rect;

import java.util.TreeSet;

import unnamed.MapOverlay;
import unnamed.TileManager;

/**
 * Contract implemented by the map views.
 */
public interface MapViewContract {
    /** interface to notify changes in view size */
    public interface ChangeSizeListener{
        /**
         * Called when the view's size has changed; the listener is registered through
         * setOnChangeSizeListener.
         */
        void onSizeChanged();
    }
    /** interface to execute action when finished computing scroll */
    public interface ComputedScrollListener{
        /**
         * Called once a scroll computation has finished; the listener is registered through
         * setCallWhenComputedScroll.
         */
        void onComputedScroll();
    }

    void setFiltering(boolean applyIt);

    void setViewSize(int maxWidth, int maxHeight);

    /**
     * Set new image content and sizes.
     */
    void drawMap(TileManager tileManager, int wSurface, int hSurface, int zoomedTileSize, int img[],
                 int halfw, int halfh, int maxTileSize, boolean isNewMaterial);

    /**
     * Set rotation to map image.
     */
    void setAngle(float degrees);

    void setPaused(boolean sleep);

    void setRotation(boolean rotation);

    /**
     * Overlays live in a TreeSet, so their order and uniqueness come from MapOverlay.compareTo,
     * and two overlays that compare as 0 count as one entry.
     */
    TreeSet<MapOverlay> getPintables();

    void removePintable(MapOverlay pintable);

    void clearPintables();

    void setImageZoom(float ratio);

    float getImageZoom();

    float getPixelsMapCursorToViewCenter();

    void setCursorRelativePosition(float relative);

    float getCursorRelativePosition();

    Rect getViewPortZoom();

    void pauseDrawing();

    void setCallWhenComputedScroll(ComputedScrollListener callWhenComputedScroll);

    void setOnChangeSizeListener(ChangeSizeListener l);

     int getHeight();

     int getWidth();

     /**
      * Replaces the whole overlay set, where addPintable and removePintable change one entry at a
      * time.
      */
     void setPintables(TreeSet<MapOverlay> pintables);

    void resetView();

    void setVisibility(int visible);

    void reset();

    void stopAnimation();

    void recycle();

    boolean isReady();

    void postInvalidate();

    void addPintable(MapOverlay pintable);
}
