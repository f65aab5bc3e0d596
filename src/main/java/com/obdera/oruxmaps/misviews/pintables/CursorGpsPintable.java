/*
 * Draws the GPS position cursor as a map overlay in two passes: the trail and accuracy circle
 * below other overlays, then the heading line, viewer line or arrow and the cursor bitmap above
 * them. A location listener stores latitude, longitude and accuracy, and refreshPosition projects
 * them into map pixels through the tile projection of the current zoom level. setDrawing(true)
 * registers that listener, loadItems supplies the map and zoom, and reset loads colours and
 * switches from the profile. draw reads compassBitmaps and the half sizes, so setCompassMode must
 * run before the second pass.
 */
package com.obdera.oruxmaps.misviews.pintables;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.List;

import unnamed.GpsTracker;
import unnamed.IconLoader;
import unnamed.Listener;
import unnamed.LocationEvent;
import unnamed.MapGeometry;
import unnamed.MapOverlay;
import unnamed.MapSource;
import unnamed.PathRenderer;
import unnamed.ProfileUtils;

/**
 * CursorGpsPintable is the map overlay that draws the current GPS position cursor, its
 * accuracy circle and its direction lines.
 */
public class CursorGpsPintable extends AppCompatImageView implements MapOverlay {

    /**
     * Three animation frames, chosen by frameIndex; mode 0 and custom icons put the same bitmap in
     * all three slots.
     */
    public final Bitmap[] compassBitmaps = new Bitmap[3];

    /**
     * Advances on each location event and wraps modulo 3, for example 2 becomes 0.
     */
    public int frameIndex;

    public boolean trackMadeGood;
    public boolean dashboardViewer;
    public boolean viewerLine;
    public boolean positionValid;

    public Paint viewAnglePaint;
    public Paint directionPaint;
    public Paint dashboardPaint;

    public boolean drawing;
    /**
     * Read from the circ_pos preference and passed unchanged to the trail renderer in the first
     * pass.
     */
    public int circlePosition;

    public float viewAngle;
    public float direction;

    /**
     * Accuracy radius in pixels, rescaled whenever refreshPosition changes metersPerPixel.
     */
    public float radius;
    public float metersPerPixel;
    public float mapZoom;
    public int zoomLevel;

    public int halfWidth;
    public int halfHeight;

    public boolean paintGps;

    /**
     * Map pixel coordinates of the fix, written by latLonToPixel; draw subtracts the origin to get
     * canvas coordinates.
     */
    public final int[] screenOffset = {0, 0};
    public final double[] gpsLatLon = {0.0, 0.0};

    public final Paint accuracyFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint trackOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint accuracyStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final PathRenderer gpsTrailRenderer = new PathRenderer();

    public Path arrowPath;

    public MapSource map;

    /**
     * Scratch point shared by gpsTrailRenderer.setOrigin and gpsTrailRenderer.draw.
     */
    public final float[] tmpPoint = {0f, 0f};

    public boolean followEnabled = true;

    public final Listener locationListener = new Listener() {
        @Override
        public void onEvent(LocationEvent event){
            // Accuracy is divided by the current scale, so 20 m at 2 m/px gives a 10 px radius.
            gpsLatLon[0] = event.location.getLatitude();
            gpsLatLon[1] = event.location.getLongitude();
            // radius (accuracy) meters to pixels
           radius = event.location.getAccuracy() / metersPerPixel;

            // The fix is projected only when a map is loaded and zoomLevel indexes map.tiles.
            // Otherwise only the coordinates are stored, and loadItems projects them later.
            if (map != null && zoomLevel >= 0 && zoomLevel < map.tiles.length) {
                refreshPosition();
            }
            frameIndex = (frameIndex + 1) % 3;
        }
    };

    public CursorGpsPintable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public CursorGpsPintable(Context context) {
        super(context);
        initPaints();
    }

    public CursorGpsPintable(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        // The view never draws through onDraw; all drawing comes through the overlay draw method
        // with its layer argument.
        setWillNotDraw(true);
        accuracyFillPaint.setARGB(40, 44, 88, 104);
        accuracyFillPaint.setStyle(Paint.Style.FILL);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackOutlinePaint.setStyle(Paint.Style.STROKE);
        accuracyStrokePaint.setARGB(80, 44, 88, 104);
        accuracyStrokePaint.setStyle(Paint.Style.STROKE);
        accuracyStrokePaint.setStrokeWidth(2f * Aplicacion.instance.settings.density);

        // pixel density for dp conversions
        float dens = getResources().getDisplayMetrics().density;

        // Triangle with its tip at the position, opening along negative y (up) 72 dp long and 48
        // dp wide. At density 2 its far corners are at (-48,-144) and (48,-144).
        arrowPath = new Path();
        arrowPath.moveTo(0, 0);
        arrowPath.lineTo(0 - 24 * dens, 0 - 72 * dens);
        arrowPath.lineTo(0 + 24 * dens, 0 - 72 * dens);
        arrowPath.lineTo(0, 0);

        // The view-angle fill colour comes from the profile, with a translucent yellow as the
        // default.
        int color = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getInt("view_angle", Color.argb(90, 255, 255, 0));
        viewAnglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        directionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashboardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashboardPaint.setStrokeWidth(4f * Aplicacion.instance.settings.density);
        dashboardPaint.setColor(Color.WHITE);
        viewAnglePaint.setColor(color);
        directionPaint.setStyle(Paint.Style.STROKE);
        directionPaint.setARGB(255, 255, 140, 0);
        directionPaint.setStrokeWidth(2f * Aplicacion.instance.settings.density);
    }

    @Override
    public void draw(Canvas canvas, int layer, int originX, int originY, int screenCenterX, int screenCenterY, float mapAngle, float mapScale) {

        // Nothing is drawn until setDrawing(true) has run and a fix has been projected.
        if (drawing && positionValid) {

            // layer 1: below the map overlays, layer 2: above them
            if (layer == 1) {

                if (followEnabled && Aplicacion.instance.settings.arrowEnabled) {
                    // The trail is drawn only while following is on and the arrow setting is
                    // enabled.
                    gpsTrailRenderer.draw(screenOffset[0] - originX, screenOffset[1] - originY, tmpPoint, canvas, mapZoom, mapAngle, circlePosition, mapScale, true);
                }

                if (paintGps) {
                    canvas.save();
                    canvas.translate(screenOffset[0] - originX, screenOffset[1] - originY);
                    canvas.drawCircle(0, 0, radius, accuracyFillPaint);
                    canvas.drawCircle(0, 0, radius, accuracyStrokePaint);
                    canvas.restore();
                }
            }
            else if (layer == 2) {

                canvas.save();
                canvas.translate(screenOffset[0] - originX, screenOffset[1] - originY);
                // Undoing the map scale keeps the cursor and lines the same size on screen; with
                // mapScale 2 everything is drawn at half scale, cancelling the zoom.
                canvas.scale(1/mapScale, 1/mapScale);
                // This rotation points the negative y axis along the heading, taking the map's own
                // rotation into account.
                canvas.rotate(mapAngle - direction);

                // Three canvas heights, for example -2400 for an 800 px canvas, so the line
                // reaches past every edge at any angle.
                float trackLen = -3 * canvas.getHeight();

                if (trackMadeGood) {
                    canvas.drawLine(0, 0, 0, trackLen, trackOutlinePaint);
                    canvas.drawLine(0, 0, 0, trackLen, trackPaint);
                }

                if (viewerLine || dashboardViewer) {
                    canvas.rotate(direction - viewAngle);
                    if (viewerLine) {
                        canvas.drawLine(0, 0, 0, trackLen, dashboardPaint);
                        canvas.drawLine(0, 0, 0, trackLen, directionPaint);
                    }
                    if (dashboardViewer) {
                        canvas.drawPath(arrowPath, viewAnglePaint);
                        canvas.drawPath(arrowPath, directionPaint);
                    }
                    canvas.rotate(viewAngle - direction);
                }

                // The half sizes centre the frame on the position.
                canvas.drawBitmap(compassBitmaps[frameIndex], -halfWidth, -halfHeight, null);
                canvas.restore();
            }
        }
    }

    @Override
    public int getPriority() {
        // Fixed priority, also used by comparePriority.
        return 1100;
    }

    @Override
    public void reset() {
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        trackMadeGood = prefs.getBoolean("trackmadegood", false);

        int trackColor = prefs.getInt("tmg_col", Color.BLUE);
        // The width is stored as a string; a value that is not a number makes parseFloat throw
        // NumberFormatException.
        float trackWidth = Float.parseFloat(prefs.getString("grueso_tmg", "4"));
        trackPaint.setColor(trackColor);
        trackPaint.setStrokeWidth(trackWidth * Aplicacion.instance.settings.density);

        trackOutlinePaint.setColor(Color.WHITE);
        // The outline is 1.5 times the track width and drawn under it. With width 4 and density 2
        // the track is 8 px and the outline 12 px, leaving 2 px of white on each side.
        trackOutlinePaint.setStrokeWidth(trackWidth * 1.5f * Aplicacion.instance.settings.density);

        circlePosition = prefs.getInt("circ_pos", 0xe08d2828);

        dashboardViewer = prefs.getBoolean("dashboard_viewer", false);
        // The two options are exclusive: with both preferences on, only viewerLine is set; with
        // only dashboard_viewer on, only dashboardViewer is set.
        viewerLine = dashboardViewer && prefs.getBoolean("viewer_line", false);
        dashboardViewer = dashboardViewer && !viewerLine;
    }

    @Override
    public void loadItems(MapSource map, int zoomLevel) {
        // A null map keeps the previous map and zoom level; zoomLevel changes only together with a
        // non-null map.
        if (map != null) {
            this.map = map;
            this.zoomLevel = zoomLevel;
        }
        if (this.map != null && drawing) {
            // zoomLevel is not range-checked here, so it must index this.map.tiles.
            MapGeometry proj = this.map.tiles[this.zoomLevel].getProjection();
            refreshPosition();
            this.gpsTrailRenderer.setOrigin(proj, gpsLatLon[0], gpsLatLon[1], tmpPoint);
        }
    }

    public void setFollowEnabled(boolean followEnabled) {
        this.followEnabled = followEnabled;
    }

    public boolean isDrawable() {
        return drawing && positionValid;
    }

    public final void refreshPosition() {
        // Requires a non-null map and a valid zoomLevel, as the listener checks before calling.
        MapGeometry matrix = map.tiles[zoomLevel].getProjection();
        matrix.latLonToPixel(gpsLatLon[0], gpsLatLon[1], screenOffset);
        // The radius goes back to meters at the old scale, then to pixels at the new one. For
        // example, 10 px at 2 m/px is 20 m, which becomes 5 px at 4 m/px.
        float tmpRadius = radius * metersPerPixel;
        metersPerPixel = (float) map.tiles[zoomLevel].computeDiagonal(gpsLatLon[0], gpsLatLon[1]);
        radius = tmpRadius / metersPerPixel;
        positionValid = true;
    }

    @Override
    public void setXYMap(Location mapCenter, int[] screenCenter, float zoomCenter) {
        // Only the zoom is kept; the centre location and screen centre are ignored.
        mapZoom = zoomCenter;
    }

    public void setViewAngle(float angle) {
        viewAngle = angle;
    }

    public void setDirection(float value) {
        direction = value;
    }

    public void setMetrosPixel(float metrosPixel) {
        metersPerPixel = metrosPixel;
    }

    @Override
    public void setDrawing(boolean state) {
        drawing = state;
        if (state) {
            // Feeding the best last location right away shows the cursor without waiting for the
            // next update.
            Aplicacion.instance.eventBus.addListener(LocationEvent.LOCATION_UPDATE,locationListener);
            Location loc = GpsTracker.getInstance().getBestLastLocation(false);
            if (loc != null){
                locationListener.onEvent(new LocationEvent(loc, 0d, 0d, 0l));
            }
        } else {
            Aplicacion.instance.eventBus.removeListener(LocationEvent.LOCATION_UPDATE,locationListener);
            // Clearing the flag hides the cursor until a new fix is projected after drawing is
            // re-enabled.
            positionValid = false;
        }
        // The heading is reset both when starting and when stopping.
        direction = 0;
    }

    public void setCompassMode(int modo) {
        // Mode 0 uses one bitmap, mode 1 uses three animation frames, and other modes load a
        // custom icon file, falling back to mode 1 when slot 0 is still null.
        if (modo == 0) {
            compassBitmaps[0] = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.drawable_centro_view);
            compassBitmaps[1] = compassBitmaps[0];
            compassBitmaps[2] = compassBitmaps[0];
        } else if (modo == 1) {
            compassBitmaps[0] = BitmapFactory.decodeResource(getResources(), R.drawable.drawable_aqui_s0);
            compassBitmaps[1] = BitmapFactory.decodeResource(getResources(), R.drawable.drawable_aqui_s1);
            compassBitmaps[2] = BitmapFactory.decodeResource(getResources(), R.drawable.drawable_aqui_s2);
        } else {
            String pathUrl = IconLoader.getCustomIconPath(modo);
            if (pathUrl != null) {
                File file = new File(pathUrl);
                if (file.exists()) {
                    compassBitmaps[0] = BitmapFactory.decodeFile(file.getAbsolutePath());
                    compassBitmaps[1] = compassBitmaps[0];
                    compassBitmaps[2] = compassBitmaps[0];
                }
            }
            // If an earlier call already filled slot 0, a failed custom load keeps that old bitmap
            // instead of falling back.
            if (compassBitmaps[0] == null) {
                setCompassMode(1);
            }
        }
        // Slot 0's size centres every frame.
        halfHeight = compassBitmaps[0].getHeight() / 2;
        halfWidth = compassBitmaps[0].getWidth() / 2;
    }

    public void release() {}

    @Override
    public void collectItems(final List items, MapOverlay.ViewParams mapProjection){}

    @Override
    public int compareTo(final Object another) {
        // Any argument that is not a MapOverlay throws ClassCastException.
        return comparePriority((MapOverlay) another);
    }

    public int comparePriority(MapOverlay h) {
        // Against priority 1200 this returns -100, so this overlay sorts first. Against 1000 it
        // returns 100, so it sorts after. Against 1100 it returns 0, and a TreeSet treats the pair
        // as one entry.
        return 1100 - h.getPriority();
    }

    public void setPaintGps(boolean paintGps) {
        this.paintGps = paintGps;
    }

    @Override
    public void setZoomLevel(float zoomScreen, boolean mover) {
        // Only the screen zoom reaches the trail renderer; the mover flag is ignored.
        gpsTrailRenderer.setZoom(zoomScreen);
    }
}
