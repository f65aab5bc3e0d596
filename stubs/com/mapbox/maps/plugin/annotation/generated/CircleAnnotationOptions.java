// Plain stand-in for the Mapbox Maps SDK v10 (not served): annotations kept as objects (nothing is drawn). CircleAnnotationOptions, a circle to add.
package com.mapbox.maps.plugin.annotation.generated;

import com.mapbox.geojson.Point;

public class CircleAnnotationOptions {
    private Point point;
    private int circleColor;
    private double circleRadius = 5.0;

    public CircleAnnotationOptions withPoint(Point point) {
        this.point = point;
        return this;
    }

    public CircleAnnotationOptions withCircleColor(int color) {
        this.circleColor = color;
        return this;
    }

    public CircleAnnotationOptions withCircleRadius(double radius) {
        this.circleRadius = radius;
        return this;
    }

    public Point getPoint() {
        return point;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public double getCircleRadius() {
        return circleRadius;
    }
}
