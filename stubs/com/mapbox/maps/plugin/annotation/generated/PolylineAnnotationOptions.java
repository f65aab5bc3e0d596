// Plain stand-in for the Mapbox Maps SDK v10 (not served): annotations kept as objects (nothing is drawn). PolylineAnnotationOptions, a line to add.
package com.mapbox.maps.plugin.annotation.generated;

import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;

import java.util.List;

public class PolylineAnnotationOptions {
    private LineString geometry;
    private int lineColor;
    private double lineWidth = 1.0;

    public PolylineAnnotationOptions withGeometry(LineString geometry) {
        this.geometry = geometry;
        return this;
    }

    public PolylineAnnotationOptions withPoints(List<Point> points) {
        this.geometry = LineString.fromLngLats(points);
        return this;
    }

    public PolylineAnnotationOptions withLineColor(int color) {
        this.lineColor = color;
        return this;
    }

    public PolylineAnnotationOptions withLineWidth(double width) {
        this.lineWidth = width;
        return this;
    }

    public LineString getGeometry() {
        return geometry;
    }

    public int getLineColor() {
        return lineColor;
    }

    public double getLineWidth() {
        return lineWidth;
    }
}
