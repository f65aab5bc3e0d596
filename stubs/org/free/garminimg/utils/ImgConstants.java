// Garmin .img reader (org.free.garminimg): small working replacement; how each Garmin object type is drawn (built-in styles, replaced by a TYP file's).
package org.free.garminimg.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.SparseArray;

import org.free.garminimg.GarminContext;

/**
 * Styles by type: points by (type << 8) + subtype, lines and areas by type. Each style has a
 * name, an "ignore" flag (not drawn), a draw priority (lower first) and label font style, day and
 * night label colours as a TYP file gives them.
 */
public final class ImgConstants {

    private ImgConstants() {
    }

    public static class PointDescription {
        public final int type;
        public final String name;
        public final int[][] bitmap;
        public final boolean ignore;
        public final boolean showLabel;
        public int priority;
        public final int fontStyle, dayColor, nightColor;
        public Bitmap image;

        public PointDescription(int type, String name, int[][] bitmap, boolean ignore, boolean showLabel, int priority, int fontStyle, int dayColor, int nightColor) {
            this.type = type;
            this.name = name;
            this.bitmap = bitmap;
            this.ignore = ignore;
            this.showLabel = showLabel;
            this.priority = priority;
            this.fontStyle = fontStyle;
            this.dayColor = dayColor;
            this.nightColor = nightColor;
        }

        /** The symbol as a bitmap, or null when the style has none. */
        public synchronized Bitmap getImage() {
            if (image == null && bitmap != null && bitmap.length > 0 && bitmap[0].length > 0) {
                int h = bitmap.length, w = bitmap[0].length;
                image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                for (int y = 0; y < h; y++)
                    image.setPixels(bitmap[y], 0, w, 0, y, w, 1);
            }
            return image;
        }
    }

    /** Draws a line along a path. */
    public interface PolylinePainter {
        void paint(Canvas canvas, Path path, boolean antialias);
    }

    public static class SimplePolylinePainter implements PolylinePainter {
        public final Paint paint;

        public SimplePolylinePainter(Paint paint) {
            this.paint = paint;
        }

        @Override
        public void paint(Canvas canvas, Path path, boolean antialias) {
            paint.setAntiAlias(antialias);
            canvas.drawPath(path, paint);
        }
    }

    /** A wider border line with the line on top. */
    public static class DoublePolylinePainter implements PolylinePainter {
        public final Paint border;
        public final Paint paint;

        public DoublePolylinePainter(Paint border, Paint paint) {
            this.border = border;
            this.paint = paint;
        }

        @Override
        public void paint(Canvas canvas, Path path, boolean antialias) {
            border.setAntiAlias(antialias);
            paint.setAntiAlias(antialias);
            float w = border.getStrokeWidth();
            border.setStrokeWidth(paint.getStrokeWidth() + 2 * w);
            canvas.drawPath(path, border);
            border.setStrokeWidth(w);
            canvas.drawPath(path, paint);
        }
    }

    /** A line as wide as the pattern bitmap, filled with the pattern. */
    public static class BitmapPolylinePainter implements PolylinePainter {
        public final Bitmap bitmap;
        public final Paint paint = new Paint();

        public BitmapPolylinePainter(Bitmap bitmap) {
            this.bitmap = bitmap;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(bitmap.getHeight());
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
        }

        @Override
        public void paint(Canvas canvas, Path path, boolean antialias) {
            paint.setAntiAlias(antialias);
            canvas.drawPath(path, paint);
        }
    }

    public static class PolylineDescription {
        public final int type;
        public final String name;
        public final boolean ignore;
        public final PolylinePainter painter;
        public int priority;
        public final int fontStyle, dayColor, nightColor;

        public PolylineDescription(int type, String name, boolean ignore, PolylinePainter painter, int priority, int fontStyle, int dayColor, int nightColor) {
            this.type = type;
            this.name = name;
            this.ignore = ignore;
            this.painter = painter;
            this.priority = priority;
            this.fontStyle = fontStyle;
            this.dayColor = dayColor;
            this.nightColor = nightColor;
        }
    }

    public static class PolygonDescription {
        public final int type;
        public final String name;
        public final boolean ignore;
        public final Paint paint;
        public int priority;
        public final int fontStyle, dayColor, nightColor;

        public PolygonDescription(int type, String name, boolean ignore, Paint paint, int priority, int fontStyle, int dayColor, int nightColor) {
            this.type = type;
            this.name = name;
            this.ignore = ignore;
            this.paint = paint;
            this.priority = priority;
            this.fontStyle = fontStyle;
            this.dayColor = dayColor;
            this.nightColor = nightColor;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }
    }

    public static SparseArray<PointDescription> pointTypes = new SparseArray<>();
    public static SparseArray<PolylineDescription> polylineTypes = new SparseArray<>();
    public static SparseArray<PolygonDescription> polygonTypes = new SparseArray<>();

    static {
        resetDescriptions();
    }

    /** Back to the built-in styles. */
    public static synchronized void resetDescriptions() {
        pointTypes = new SparseArray<>();
        polylineTypes = new SparseArray<>();
        polygonTypes = new SparseArray<>();
        // Roads, from motorways down to alleys, then other lines.
        line(0x01, 0xffe05050, 4, true);
        line(0x02, 0xffe08040, 4, true);
        line(0x03, 0xfff0c040, 3, true);
        line(0x04, 0xfff0e080, 3, true);
        line(0x05, 0xffffffff, 3, true);
        line(0x06, 0xffffffff, 2, true);
        line(0x07, 0xffe0e0e0, 1, false);
        line(0x08, 0xffe08040, 2, false);
        line(0x09, 0xffe08040, 2, false);
        line(0x0a, 0xffb0a080, 1, false);
        line(0x0b, 0xffe08040, 2, false);
        line(0x0c, 0xffffffff, 2, true);
        line(0x14, 0xff505050, 2, false);
        line(0x15, 0xff4080c0, 1, false);
        line(0x16, 0xff806040, 1, false);
        line(0x18, 0xff60a0e0, 1, false);
        line(0x1a, 0xff4060c0, 1, false);
        line(0x1b, 0xff4060c0, 1, false);
        line(0x1c, 0xff909090, 1, false);
        line(0x1d, 0xffb0b0b0, 1, false);
        line(0x1e, 0xff804080, 2, false);
        line(0x1f, 0xff60a0e0, 2, false);
        for (int t = 0x20; t <= 0x25; t++)
            line(t, 0xffc0a080, t == 0x21 || t == 0x24 ? 1.5f : 1, false);
        line(0x26, 0xff80b0e0, 1, false);
        line(0x27, 0xff909090, 3, false);
        line(0x28, 0xff909090, 1, false);
        line(0x29, 0xff909090, 1, false);
        // Areas: background and sea first, then built-up land, green land, water, buildings.
        area(0x4a, 0, 0, true);
        area(0x4b, 0xfff8f4ec, 0, false);
        for (int t : new int[]{0x28, 0x29, 0x32})
            area(t, 0xffa0c8f0, 1, false);
        for (int t = 0x01; t <= 0x0d; t++)
            area(t, 0xffe8e0d8, 2, false);
        area(0x05, 0xffd8d8d8, 2, false);
        area(0x07, 0xffdcdcdc, 2, false);
        area(0x0e, 0xffc0c0c0, 2, false);
        for (int t : new int[]{0x14, 0x15, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x1e, 0x1f, 0x20})
            area(t, t == 0x1a ? 0xffd0d8c8 : 0xffc8e8b0, 3, false);
        for (int t : new int[]{0x4e, 0x4f, 0x50, 0x51, 0x52, 0x53})
            area(t, t == 0x50 ? 0xffb0d890 : 0xffd8e4c0, 3, false);
        for (int t = 0x3b; t <= 0x48; t++)
            area(t, 0xffa0c8f0, 4, false);
        area(0x4c, 0xffb0d0f0, 4, false);
        area(0x4d, 0xfff0f8ff, 4, false);
        area(0x13, 0xffc8b8a8, 5, false);
    }

    static void line(int type, int color, float width, boolean border) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setColor(color);
        p.setStrokeWidth(width * GarminContext.density);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        PolylinePainter painter;
        if (border) {
            Paint b = new Paint(p);
            b.setColor(0xff909090);
            b.setStrokeWidth(GarminContext.density);
            painter = new DoublePolylinePainter(b, p);
        } else {
            painter = new SimplePolylinePainter(p);
        }
        polylineTypes.put(type, new PolylineDescription(type, "", false, painter, type, 0, 0xff000000, 0xffffffff));
    }

    static void area(int type, int color, int priority, boolean ignore) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        polygonTypes.put(type, new PolygonDescription(type, "", ignore, p, priority, 0, 0xff000000, 0xffffffff));
    }

    /** Adds a TYP file's point styles over the current ones. */
    public static synchronized void setPointTypes(SparseArray<PointDescription> types) {
        for (int i = 0; i < types.size(); i++)
            pointTypes.put(types.keyAt(i), types.valueAt(i));
    }

    public static synchronized void setPolylineTypes(SparseArray<PolylineDescription> types) {
        for (int i = 0; i < types.size(); i++)
            polylineTypes.put(types.keyAt(i), types.valueAt(i));
    }

    public static synchronized void setPolygonTypes(SparseArray<PolygonDescription> types) {
        for (int i = 0; i < types.size(); i++)
            polygonTypes.put(types.keyAt(i), types.valueAt(i));
    }

    public static synchronized PointDescription getPoint(int type, int subType) {
        PointDescription d = pointTypes.get((type << 8) + subType);
        return d != null ? d : pointTypes.get(type << 8);
    }

    public static synchronized PolylineDescription getPolyline(int type) {
        return polylineTypes.get(type);
    }

    public static synchronized PolygonDescription getPolygon(int type) {
        return polygonTypes.get(type);
    }
}
