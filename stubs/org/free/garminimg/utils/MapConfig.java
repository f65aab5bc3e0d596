// Garmin .img reader (org.free.garminimg): small working replacement; how maps are drawn.
package org.free.garminimg.utils;

/**
 * Drawing options: background, tile size, which names are shown, detail shift (-1 draws one step
 * more detailed), antialiasing and the smallest point-of-interest level shown.
 */
public class MapConfig {
    public boolean transparentBackground;
    public int tileSize = 256;
    public boolean showPointLabel = true;
    public boolean showLineLabel = true;
    public boolean showPolygonLabel = true;
    public int detailLevel;
    public boolean antialiasing = true;
    public int poiThreshold;

    public void setTransparentBackground(boolean transparentBackground) {
        this.transparentBackground = transparentBackground;
    }

    public boolean isTransparentBackground() {
        return transparentBackground;
    }

    public void setTileSize(int tileSize) {
        this.tileSize = tileSize;
    }

    public int getTileSize() {
        return tileSize;
    }

    public void setShowPointLabel(boolean show) {
        showPointLabel = show;
    }

    public boolean isShowPointLabel() {
        return showPointLabel;
    }

    public void setShowLineLabel(boolean show) {
        showLineLabel = show;
    }

    public boolean isShowLineLabel() {
        return showLineLabel;
    }

    public void setShowPolygonLabel(boolean show) {
        showPolygonLabel = show;
    }

    public boolean isShowPolygonLabel() {
        return showPolygonLabel;
    }

    public void setDetailLevel(int detailLevel) {
        this.detailLevel = detailLevel;
    }

    public int getDetailLevel() {
        return detailLevel;
    }

    public void wantAntialiasing(boolean antialiasing) {
        this.antialiasing = antialiasing;
    }

    public boolean isAntialiasing() {
        return antialiasing;
    }

    public void setPoiThreshold(int poiThreshold) {
        this.poiThreshold = poiThreshold;
    }

    public int getPoiThreshold() {
        return poiThreshold;
    }
}
