// Garmin .img reader (org.free.garminimg): small working replacement; draws map objects on a canvas.
package org.free.garminimg.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import org.free.garminimg.GarminContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects the objects of one picture and, at {@link #finish()}, draws areas, then lines (each set
 * by style priority), then points, then names. Names are drawn in the text colour on a halo of the
 * fill colour of their kind; a kind whose fill is 0 gets no names. Names that would overlap one
 * already drawn are left out.
 */
public class MapDrawer implements TransformedMapListener {

    static class Poly {
        final int type;
        final boolean polygon;
        final Path path = new Path();
        final float[] xs, ys;
        final int count;
        final String label;
        final int priority;

        Poly(int type, boolean polygon, float[] xs, float[] ys, int count, String label, int priority) {
            this.type = type;
            this.polygon = polygon;
            this.xs = xs;
            this.ys = ys;
            this.count = count;
            this.label = label;
            this.priority = priority;
            path.moveTo(xs[0], ys[0]);
            for (int i = 1; i < count; i++)
                path.lineTo(xs[i], ys[i]);
            if (polygon)
                path.close();
        }
    }

    static class Point {
        final int type, subType;
        final float x, y;
        final String label;

        Point(int type, int subType, float x, float y, String label) {
            this.type = type;
            this.subType = subType;
            this.x = x;
            this.y = y;
            this.label = label;
        }
    }

    public final MapConfig config;
    public final Canvas canvas;
    public final float textSize;
    public final int textColor;
    public final int pointLabelFill, lineLabelFill, polyLabelFill;
    public final List<Poly> polygons = new ArrayList<>();
    public final List<Poly> lines = new ArrayList<>();
    public final List<Point> points = new ArrayList<>();
    public final List<RectF> usedLabelAreas = new ArrayList<>();
    public final Paint fallbackFill = new Paint();
    public final Paint fallbackLine = new Paint();
    public final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapDrawer(MapConfig config, Canvas canvas, float typeSize, int textColor, int pointLabelFill, int lineLabelFill, int polyLabelFill) {
        this.config = config;
        this.canvas = canvas;
        this.textSize = typeSize * GarminContext.density * 1.5f;
        this.textColor = textColor;
        this.pointLabelFill = pointLabelFill;
        this.lineLabelFill = lineLabelFill;
        this.polyLabelFill = polyLabelFill;
        fallbackFill.setColor(0xffe0e0e0);
        fallbackLine.setStyle(Paint.Style.STROKE);
        fallbackLine.setColor(0xff808080);
        fallbackLine.setStrokeWidth(GarminContext.density);
        dot.setColor(0xff404040);
        text.setTextSize(textSize);
        text.setColor(textColor);
        halo.setTextSize(textSize);
        halo.setStyle(Paint.Style.STROKE);
        halo.setStrokeWidth(3 * GarminContext.density);
    }

    @Override
    public void addPoint(int type, int subType, float x, float y, String label) {
        ImgConstants.PointDescription d = ImgConstants.getPoint(type, subType);
        if (d != null && d.ignore)
            return;
        points.add(new Point(type, subType, x, y, label));
    }

    @Override
    public void addPoly(int type, boolean polygon, float[] xs, float[] ys, int count, String label) {
        if (polygon) {
            ImgConstants.PolygonDescription d = ImgConstants.getPolygon(type);
            if (d != null && d.ignore)
                return;
            polygons.add(new Poly(type, true, xs, ys, count, label, d != null ? d.priority : 2));
        } else {
            ImgConstants.PolylineDescription d = ImgConstants.getPolyline(type);
            if (d != null && d.ignore)
                return;
            lines.add(new Poly(type, false, xs, ys, count, label, d != null ? d.priority : type));
        }
    }

    @Override
    public void finish() {
        boolean aa = config.isAntialiasing();
        Collections.sort(polygons, (a, b) -> Integer.compare(a.priority, b.priority));
        for (Poly p : polygons) {
            ImgConstants.PolygonDescription d = ImgConstants.getPolygon(p.type);
            Paint paint = d != null ? d.paint : fallbackFill;
            paint.setAntiAlias(aa);
            canvas.drawPath(p.path, paint);
        }
        // Higher road classes have lower type numbers, so they are drawn last, on top.
        Collections.sort(lines, (a, b) -> Integer.compare(b.priority, a.priority));
        for (Poly p : lines) {
            ImgConstants.PolylineDescription d = ImgConstants.getPolyline(p.type);
            if (d != null && d.painter != null)
                d.painter.paint(canvas, p.path, aa);
            else
                canvas.drawPath(p.path, fallbackLine);
        }
        float radius = 2.5f * GarminContext.density;
        for (Point p : points) {
            ImgConstants.PointDescription d = ImgConstants.getPoint(p.type, p.subType);
            Bitmap image = d != null ? d.getImage() : null;
            if (image != null)
                canvas.drawBitmap(image, p.x - image.getWidth() / 2f, p.y - image.getHeight() / 2f, null);
            else
                canvas.drawCircle(p.x, p.y, radius, dot);
        }
        if (polyLabelFill != 0)
            for (Poly p : polygons)
                if (p.label != null)
                    drawLabel(p.label, center(p.xs, p.count), center(p.ys, p.count), polyLabelFill);
        if (lineLabelFill != 0)
            for (Poly p : lines)
                if (p.label != null)
                    drawLineLabel(p);
        if (pointLabelFill != 0)
            for (Point p : points)
                if (p.label != null)
                    drawLabel(p.label, p.x, p.y - radius - textSize / 2, pointLabelFill);
    }

    static float center(float[] v, int n) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            min = Math.min(min, v[i]);
            max = Math.max(max, v[i]);
        }
        return (min + max) / 2;
    }

    public boolean reserve(RectF area) {
        for (RectF used : usedLabelAreas)
            if (RectF.intersects(used, area))
                return false;
        usedLabelAreas.add(area);
        return true;
    }

    public void drawLabel(String label, float x, float y, int fill) {
        float w = text.measureText(label);
        RectF area = new RectF(x - w / 2, y - textSize / 2, x + w / 2, y + textSize / 2);
        if (!reserve(area))
            return;
        halo.setColor(fill);
        canvas.drawText(label, x - w / 2, y + textSize / 3, halo);
        canvas.drawText(label, x - w / 2, y + textSize / 3, text);
    }

    /** Writes the name along the line when the line is long enough, left to right. */
    public void drawLineLabel(Poly p) {
        float length = 0;
        for (int i = 1; i < p.count; i++)
            length += (float) Math.hypot(p.xs[i] - p.xs[i - 1], p.ys[i] - p.ys[i - 1]);
        float w = text.measureText(p.label);
        if (length < w * 1.2f)
            return;
        RectF area = new RectF(center(p.xs, p.count) - w / 2, center(p.ys, p.count) - textSize / 2,
                center(p.xs, p.count) + w / 2, center(p.ys, p.count) + textSize / 2);
        if (!reserve(area))
            return;
        Path path = p.path;
        if (p.xs[p.count - 1] < p.xs[0]) {
            path = new Path();
            path.moveTo(p.xs[p.count - 1], p.ys[p.count - 1]);
            for (int i = p.count - 2; i >= 0; i--)
                path.lineTo(p.xs[i], p.ys[i]);
        }
        float offset = (length - w) / 2;
        halo.setColor(lineLabelFill);
        canvas.drawTextOnPath(p.label, path, offset, textSize / 3, halo);
        canvas.drawTextOnPath(p.label, path, offset, textSize / 3, text);
    }
}
