/*
 * Draws the GPS position cursor on a map canvas in two passes: pass 1 draws optional distance
 * rings and an accuracy circle, and pass 2 draws a rotated cursor bitmap with an optional heading
 * line. setPintate(true) registers locationListener on the event bus. Each location update stores
 * latitude and longitude and calls updateMap, which projects them to screen pixels with the
 * current map layer and zoom level. The second pass reads the bitmaps and half sizes that
 * setCompassMode fills in.
 */
package com.obdera.oruxmaps.misviews.pintables;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.List;

import unnamed.CompassStore;
import unnamed.GpsListener;
import unnamed.Waypoint;
import unnamed.GpsTracker;
import unnamed.LocationUpdate;
import unnamed.MapLayer;
import unnamed.Pintable;
import unnamed.ProfileUtils;
import unnamed.Projection;
import unnamed.ScreenMath;

public class VistaCursorGps extends AppCompatImageView implements Pintable {

    /**
     * Gates both drawing and updateMap; only setPintate changes it.
     */
    public boolean enabled = false;
    public MapLayer mapLayer;
    /**
     * Three animation frames indexed by compassMode; modes with a single image put the same bitmap
     * in every slot.
     */
    public final Bitmap[] compassBitmaps = new Bitmap[3];
    public float heading;
    public int compassMode;
    /**
     * Ground meters per screen pixel, used to turn GPS accuracy in meters into accuracyPixels; it
     * stays 0 until setMetrosPixel or updateMap sets it.
     */
    public float metersPerPixel;
    public int bitmapHalfWidth;
    public int bitmapHalfHeight;
    /**
     * Projected pixel position of the fix; drawLayer subtracts the canvas offsets from it.
     */
    public final int[] screenPosition = new int[]{0, 0};
    public final double[] geoPosition = new double[]{0, 0};
    public int zoomLevel;
    public boolean hasPosition, showHeadingLine, showAccuracyCircle, drawDistanceCircles;
    public float accuracyPixels;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint headingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint accuracyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float textSize = 10 * Aplicacion.instance.settings.density;
    /**
     * drawLayer reads index 0 as the distance label of the outer ring and index 1 as that ring's
     * radius in pixels.
     */
    public final float[] pixelPosition = new float[]{0, 0};

    public VistaCursorGps(Context context) {
        super(context);
        initPaints();
    }

    public VistaCursorGps(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public VistaCursorGps(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public final void initPaints() {
        // The view's own onDraw is skipped; all drawing goes through drawLayer on a canvas
        // supplied by the caller.
        setWillNotDraw(true);

        circlePaint.setStyle(Paint.Style.STROKE);

        fillPaint.setARGB(40, 44, 88, 104);
        fillPaint.setStyle(Paint.Style.FILL);

        headingPaint.setStyle(Paint.Style.STROKE);

        accuracyPaint.setARGB(80, 44, 88, 104);
        accuracyPaint.setStyle(Paint.Style.STROKE);
        accuracyPaint.setStrokeWidth(2 *Aplicacion.instance.settings.density);

        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize);
    }

    /**
     * Each update replaces the stored position, then advances the frame index so successive fixes
     * animate the cursor.
     */
    public final GpsListener locationListener = new GpsListener() {
        @Override
        public void onLocationUpdate(LocationUpdate update) {
            geoPosition[0] = update.location.getLatitude();
            geoPosition[1] = update.location.getLongitude();
            // Example: 30 m accuracy at 2 m/px gives 15 px; updateMap then rescales it if the map
            // scale changed.
            accuracyPixels = update.location.getAccuracy() / metersPerPixel;
            // Passing the stored layer back means updateMap keeps the current layer and zoom.
            updateMap(mapLayer, zoomLevel);
            // cycles through the three cursor frames
            compassMode = (compassMode + 1) % 3;
        }
    };

    @Override
    public int getPrioridadPintado() {
        // Same constant as compareTo, so ordering against other layers stays consistent.
        return 1100;
    }

    @Override
    public void drawLayer(Canvas canvas, int modo,
                  int offx, int offy, int resancho, int resalto, float rotation,
                  float ratioPintado) {

        if (!enabled || !hasPosition)
            return;
        // Pass 1 holds everything drawn under the cursor; pass 2 draws the cursor itself.
        if (modo == 1) {

            canvas.save();
            // Moves the origin onto the cursor so every circle below is centred at 0,0.
            canvas.translate(screenPosition[0] - offx, screenPosition[1] - offy);
            if (drawDistanceCircles) {
                canvas.drawCircle(0, 0, pixelPosition[1], circlePaint);
                // Values of 1 or more print with no decimals, smaller ones with two: 3 prints "3",
                // 0.8 prints "0.80", each followed by the unit.
                String distance = String.format(pixelPosition[0] >= 1 ? "%.0f %s" : "%.2f %s",
                        pixelPosition[0], Aplicacion.instance.settings.distanceUnit);
                canvas.drawText(distance, 0, pixelPosition[1] + textSize, textPaint);

                // The half ring gets its own label; with an outer value of 3, it prints "2"
                // because 1.5 rounds up.
                canvas.drawCircle(0, 0, pixelPosition[1] * .5f, circlePaint);
                distance = String.format(pixelPosition[0] / 2 >= 1 ? "%.0f %s" : "%.2f %s",
                        pixelPosition[0] / 2, Aplicacion.instance.settings.distanceUnit);
                canvas.drawText(distance, 0, pixelPosition[1] / 2 + textSize, textPaint);
                canvas.drawCircle(0, 0, pixelPosition[1] * .4f, circlePaint);
                canvas.drawCircle(0, 0, pixelPosition[1] * .3f, circlePaint);
                canvas.drawCircle(0, 0, pixelPosition[1] * .2f, circlePaint);
                canvas.drawCircle(0, 0, pixelPosition[1] * .1f, circlePaint);
            }

            if (showAccuracyCircle) {
                // Translucent fill first, then the stronger outline on top.
                canvas.drawCircle(0, 0, accuracyPixels, this.fillPaint);
                canvas.drawCircle(0, 0, accuracyPixels, this.accuracyPaint);
            }

            canvas.restore();

        } else if (modo == 2) {
            canvas.save();
            canvas.translate(screenPosition[0] - offx, screenPosition[1] - offy);
            // Turns the cursor by the map rotation minus the device heading.
            canvas.rotate(rotation - heading, 0, 0);
            // Undoes a canvas scale of ratioPintado, e.g. 2 gives 0.5, so the bitmap keeps its
            // pixel size.
            float is = 1 / ratioPintado;
            canvas.scale(is, is);
            canvas.drawBitmap(compassBitmaps[compassMode], -bitmapHalfWidth, -bitmapHalfHeight, null);
            if (showHeadingLine) {
                // Line from the cursor straight up in the rotated frame, as long as the canvas is
                // tall.
                canvas.drawLine(0, 0, 0, -canvas.getHeight(), headingPaint);
            }
            canvas.restore();
        }
    }

    @Override
    public void reloadPreferences() {
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        showHeadingLine = prefs.getBoolean("trackmadegood", false);
        int lineColor = prefs.getInt("tmg_col", Color.BLUE);
        // Stored as a string in dp; a non-numeric value makes Float.parseFloat throw.
        float widthDp = Float.parseFloat(prefs.getString("grueso_tmg", "4"));
        headingPaint.setColor(lineColor);
        headingPaint.setStrokeWidth(widthDp *Aplicacion.instance.settings.density);
        drawDistanceCircles = prefs.getBoolean("drawcircles", false);
        circlePaint.setColor(prefs.getInt("circ_pos", 0xb0afafaf));
        circlePaint.setStrokeWidth(Aplicacion.instance.settings.lineWidth);
    }

    @Override
    public void setNivelZoom(float zoom) {
        // Divides by the zoom factor: a line width of 4 at zoom 2 becomes 2.
        circlePaint.setStrokeWidth(Aplicacion.instance.settings.lineWidth / zoom);
    }

    @Override
    public List<Waypoint> filterLegs(final List<Waypoint> legs, Pintable.LegType type) { return legs; }

    @Override
    public void setXYMapa(Location loc, int[] out) { }

    @Override
    public int compareTo(Pintable pintable) {
        // Positive when the other layer has lower priority: against 1000 it returns 100.
        return 1100 - pintable.getPrioridadPintado();
    }

    public void setPintaGps(boolean pinta) {
        showAccuracyCircle = pinta;
    }

    @Override
    public void setPintate(boolean pinta) {

        // Enabling registers the listener; disabling unregisters it and hides the cursor until a
        // new updateMap.
        enabled = pinta;
        if (enabled) {
            Aplicacion.instance.eventBus.register(LocationUpdate.LOCATION_EVENT, locationListener);
            Location loc = GpsTracker.getInstance().getBestLastLocation(false);
            if (loc != null) {
                // Feeds the last known fix at once so the cursor can appear before the next GPS
                // event.
                locationListener.onLocationUpdate(new LocationUpdate(loc, 0.0, 0.0, 0L));
            }
        } else {
            Aplicacion.instance.eventBus.unregister(LocationUpdate.LOCATION_EVENT, locationListener);
            hasPosition = false;
        }

        // Heading is reset on both paths until setDireccion is called again.
        heading = 0.0f;
    }

    @Override
    public void updateMap(MapLayer newMapLayer, int newZoomLevel) {

        // A null layer keeps the current layer and zoom, which is how the listener refreshes the
        // position.
        if (newMapLayer != null) {
            this.mapLayer = newMapLayer;
            this.zoomLevel = newZoomLevel;
        }

        if (this.mapLayer == null || !enabled) return;

        Projection projection = this.mapLayer.levels[zoomLevel].projection();
        projection.toScreen(geoPosition[0], geoPosition[1], screenPosition);
        // keep the accuracy radius in meters when the scale changes
        final float pixelMeters = accuracyPixels * metersPerPixel;
        // Example: 20 px at 5 m/px is 100 m; if the new level gives 10 m/px, accuracyPixels
        // becomes 10.
        metersPerPixel = (float) this.mapLayer.levels[zoomLevel]
                .metersPerPixelAt(geoPosition[0], geoPosition[1]);
        accuracyPixels = pixelMeters / metersPerPixel;

        // Fills pixelPosition with the ring distance and radius used by pass 1.
        ScreenMath.project(projection, geoPosition[0], geoPosition[1], pixelPosition);
        hasPosition = true;
    }

    public boolean isTracking() {
        return enabled && hasPosition;
    }

    public void setMetrosPixel(float m) {
        metersPerPixel = m;
    }

    public void setDireccion(float h) {
        heading = h;
    }

    public void setCompassMode(final int mode) {
        // Mode 0 is one static image, mode 1 three built-in frames, and any other mode a single
        // image loaded from a file.
        if (mode == 0) {
            compassBitmaps[0] = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.drawable_centro_view);
            compassBitmaps[1] = compassBitmaps[0];
            compassBitmaps[2] = compassBitmaps[0];
        } else if (mode == 1) {
            compassBitmaps[0] = BitmapFactory.decodeResource(this.getResources(), R.drawable.drawable_aqui_s0);
            compassBitmaps[1] = BitmapFactory.decodeResource(this.getResources(), R.drawable.drawable_aqui_s1);
            compassBitmaps[2] = BitmapFactory.decodeResource(this.getResources(), R.drawable.drawable_aqui_s2);

        } else {
            final String path = CompassStore.pathFor(mode);
            if (path != null) {
                final File bitmapFile = new File(path);
                if (bitmapFile.exists()) {
                    compassBitmaps[0] = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
                    compassBitmaps[1] = compassBitmaps[0];
                    compassBitmaps[2] = compassBitmaps[0];

                }
            }
            // When slot 0 is still empty after the file attempt, falls back to the built-in frames
            // of mode 1.
            if (compassBitmaps[0] == null) setCompassMode(1);
        }

        // Taken from slot 0 so drawLayer can centre the bitmap on the origin.
        bitmapHalfHeight = (compassBitmaps[0].getHeight() / 2);
        bitmapHalfWidth = (compassBitmaps[0].getWidth() / 2);
    }

}
