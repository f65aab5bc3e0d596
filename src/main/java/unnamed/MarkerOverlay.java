/*
 * Draws waypoint markers, plus a track's maximum-speed, minimum-altitude and maximum-altitude
 * points, onto a map canvas for subclasses that supply the marker icon. init must run first, since
 * it decodes the bitmaps and creates the paints. loadPreferences, updatePaintColors and
 * setZoomLevel then configure those paints from app settings and profile preferences. setXYMap
 * stores the map origin and bearing, and the draw methods place each marker at its pixel offset
 * from that origin, rotated by the bearing. Elevation and ruler visibility are kept as two flags
 * that the update methods toggle.
 */
package unnamed;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.List;

public abstract class MarkerOverlay extends AbstractMapOverlay {
    /**
     * Starts at 1. setZoomLevel updates it together with the stroke widths that are divided by it.
     */
    public float zoomLevel;
    public boolean elevationHidden;
    public boolean rulerHidden;
    public boolean drawing;
    public int mode;
    public float labelSize;
    public Bitmap maxSpeedIcon;
    public Bitmap minAltIcon;
    public Bitmap maxAltIcon;
    public int maxAltOffsetX;
    public int maxAltOffsetY;
    public boolean labelsEnabled;
    public float labelOffsetY;
    public Paint textPaint;
    public Paint textStrokePaint;
    public float bearing;
    public double latitude;
    public double longitude;
    public Bitmap markerIcon;
    public Bitmap clusterIcon;
    public Paint clusterTextPaint;
    public Paint altTextPaint;
    public Paint altStrokePaint;
    public Paint circlePaint;
    public int waypointColor;
    public int centerColor;
    public int markerHalfWidth;
    public int clusterOffset;
    public int mapX;
    public int mapY;
    /**
     * Resource id of the bitmap that init decodes as the simple waypoint icon.
     */
    public abstract int getMarkerIconResId();

    /**
     * Elevation and ruler start hidden, and labels start enabled.
     */
    public MarkerOverlay() {
        super();
        this.rulerHidden = true;
        this.elevationHidden = true;
        this.labelsEnabled = true;
        this.zoomLevel = 1.f;
    }

    @Override
    public void init() {
        // Label sizes follow screen density: 12 and 4.5 units times density.
        this.labelSize = Aplicacion.instance.settings.density * 12.0f;
        this.labelOffsetY = Aplicacion.instance.settings.density * 4.5f;
        Resources res = Aplicacion.instance.getResources();
        this.markerIcon = BitmapFactory.decodeResource(res, this.getMarkerIconResId());
        this.maxSpeedIcon = BitmapFactory.decodeResource(res, R.drawable.max_speed_r);
        this.minAltIcon = BitmapFactory.decodeResource(res, R.drawable.min_alt_r);
        this.maxAltIcon = BitmapFactory.decodeResource(res, R.drawable.max_alt_r);
        this.clusterIcon = BitmapFactory.decodeResource(res, R.drawable.circle_o3);
        // Negative half sizes act as offsets that center a bitmap on the marker point.
        // markerHalfWidth serves both axes of the simple icon.
        this.markerHalfWidth = this.markerIcon.getWidth() / 2;
        this.maxAltOffsetX = -this.maxAltIcon.getWidth() / 2;
        this.maxAltOffsetY = -this.maxAltIcon.getHeight() / 2;
        this.clusterOffset = -this.clusterIcon.getHeight() / 2;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG. Each label has a fill paint and a stroke paint that is
        // drawn first, so the fill sits on top of the outline.
        this.textPaint = new Paint(1);
        this.textStrokePaint = new Paint(1);
        this.textStrokePaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.altTextPaint = new Paint(1);
        this.altStrokePaint = new Paint(1);
        this.altStrokePaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.altTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.circlePaint = new DashPaint();
        this.clusterTextPaint = new Paint(1);
        this.clusterTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // -1 is opaque white as an ARGB int.
        this.clusterTextPaint.setColor(-1);
        this.clusterTextPaint.setTextSize(this.labelSize);
    }

    @Override
    public void loadPreferences() {
        // Needs init to have run, because it sets colors, sizes and strokes on the paints init
        // created. The default circle colors apply when the profile preferences lack those keys.
        final SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        this.updatePaintColors();
        this.circlePaint.setStrokeWidth(Aplicacion.instance.settings.circsWidth);
        this.waypointColor = prefs.getInt("circ_wpt", -525361553);
        this.centerColor = prefs.getInt("circ_cen_col", -530687560);
        this.textPaint.setTextSize(Aplicacion.instance.settings.labelTextSize);
        this.textStrokePaint.setTextSize(Aplicacion.instance.settings.labelTextSize);
        this.textStrokePaint.setStyle(Paint.Style.STROKE);
        // Outline paints use STROKE style, 2 units times density wide, to frame the fill text.
        this.textStrokePaint.setStrokeWidth(Aplicacion.instance.settings.density * 2.0f);
        this.altTextPaint.setTextSize(Aplicacion.instance.settings.density * 16.0f);
        this.altStrokePaint.setTextSize(Aplicacion.instance.settings.density * 16.0f);
        this.altStrokePaint.setStyle(Paint.Style.STROKE);
        this.altStrokePaint.setStrokeWidth(Aplicacion.instance.settings.density * 2.0f);
    }

    public boolean isElevationShown() {
        return !this.elevationHidden;
    }

    public boolean isRulerShown() {
        return !this.rulerHidden;
    }

    /**
     * Runs inside the 1/zoomLevel scale set by drawSpecialMarkers. The translate multiplies the
     * offset from the map origin by zoomLevel so the two cancel for position, and the rotation
     * turns icon and label about the marker point. All three special icons are centered with the
     * maximum-altitude icon's half size, and the name starts at that icon's lower-right corner.
     */
    public final void drawMarker(Canvas canvas, Waypoint waypoint, Bitmap icon, int mapX, int mapY, float bearing, float zoomLevel) {
        canvas.save();
        canvas.translate((float)(waypoint.pixelX - mapX) * zoomLevel, (float)(waypoint.pixelY - mapY) * zoomLevel);
        canvas.rotate(bearing);
        canvas.drawBitmap(icon, (float) this.maxAltOffsetX, (float) this.maxAltOffsetY, null);
        canvas.drawText(waypoint.getName(), (float)(-this.maxAltOffsetX), (float)(-this.maxAltOffsetY), this.textStrokePaint);
        canvas.drawText(waypoint.getName(), (float)(-this.maxAltOffsetX), (float)(-this.maxAltOffsetY), this.textPaint);
        canvas.restore();
    }

    public void drawSpecialMarkers(Track track, Canvas canvas, int mapX, int mapY, float bearing, float zoomLevel) {
        // The save and restore around the scale keep the 1/zoomLevel scale from affecting later
        // drawing on the canvas.
        canvas.save();
        final float scale = 1.0f / zoomLevel;
        canvas.scale(scale, scale);
        if (track.maxSpeedWaypoint != null) {
            this.drawMarker(canvas, track.maxSpeedWaypoint, this.maxSpeedIcon, mapX, mapY, bearing, zoomLevel);
        }
        if (track.minAltWaypoint != null) {
            this.drawMarker(canvas, track.minAltWaypoint, this.minAltIcon, mapX, mapY, bearing, zoomLevel);
        }
        if (track.maxAltWaypoint != null) {
            this.drawMarker(canvas, track.maxAltWaypoint, this.maxAltIcon, mapX, mapY, bearing, zoomLevel);
        }
        canvas.restore();
    }

    public void drawMarkers(List waypoints, Canvas canvas, int mapX, int mapY, float bearing, float zoomLevel) {
        canvas.save();
        final float scale = 1.0f / zoomLevel;
        canvas.scale(scale, scale);
        for (final Waypoint waypoint : (List<Waypoint>) waypoints) {
            // A waypoint is drawn only when it is visible and mapZoom lies within its minZoom to
            // maxZoom range. Waypoints with minZoom 0 also wait for settings.zmWp. Types 1000 to
            // 1099 are skipped while hideSpecialTypes is set, so type 1050 is hidden and 1100 is
            // shown.
            if (waypoint.isVisible() && this.mapZoom >= waypoint.minZoom && this.mapZoom <= waypoint.maxZoom) {
                if (this.mapZoom < Aplicacion.instance.settings.zmWp && waypoint.minZoom == 0) {
                    continue;
                }
                if (waypoint.type > 999 && waypoint.type < 1100 && Aplicacion.instance.settings.hideSpecialTypes) {
                    continue;
                }
                canvas.save();
                canvas.translate((waypoint.pixelX - mapX) * zoomLevel, (waypoint.pixelY - mapY) * zoomLevel);
                canvas.rotate(bearing);
                // When getParams returns an array, its entry 1 is the circle radius. The radius is
                // multiplied by zoomLevel to undo the canvas scale, as the position is.
                final double[] circle = waypoint.getParams();
                if (circle != null) {
                    canvas.drawCircle(0.0f, 0.0f, (float) circle[1] * zoomLevel, this.circlePaint);
                }
                // Clusters show the cluster icon centered on the point, with the name centered
                // horizontally labelOffsetY below the center, whatever the label settings are.
                if (waypoint.markerType == Waypoint.OVERLAY.CLUSTER) {
                    canvas.drawBitmap(this.clusterIcon, (float) this.clusterOffset, (float) this.clusterOffset, null);
                    final float textX = -this.clusterTextPaint.measureText(waypoint.getName()) / 2.0f;
                    canvas.drawText(waypoint.getName(), textX, this.labelOffsetY, this.clusterTextPaint);
                } else if (Aplicacion.instance.settings.simpleWaypointIcons) {
                    canvas.drawBitmap(this.markerIcon, (float)(-this.markerHalfWidth), (float)(-this.markerHalfWidth), null);
                    if (this.labelsEnabled && Aplicacion.instance.settings.appWptName && this.mapZoom >= Aplicacion.instance.settings.zmWpn) {
                        canvas.drawText(waypoint.getName(), (float) this.markerHalfWidth, (float) this.markerHalfWidth, this.textStrokePaint);
                        canvas.drawText(waypoint.getName(), (float) this.markerHalfWidth, (float) this.markerHalfWidth, this.textPaint);
                    }
                } else {
                    if (waypoint.bitmap == null) {
                        // The icon is built once and cached on the waypoint. The flag is false
                        // only for RecordingTrackOverlay.
                        waypoint.createIcon(!(this instanceof RecordingTrackOverlay));
                    }
                    canvas.drawBitmap(waypoint.bitmap, (float) (-waypoint.iconOffsetX), (float) (-waypoint.iconOffsetY), null);
                    // RULER markers always show their name; other waypoints follow the simple-icon
                    // label rules. The name is placed at the waypoint's own label position,
                    // measured from its icon offset.
                    if ((this.labelsEnabled && Aplicacion.instance.settings.appWptName && this.mapZoom >= Aplicacion.instance.settings.zmWpn) || waypoint.markerType == Waypoint.OVERLAY.RULER) {
                        canvas.drawText(waypoint.getName(), (float)(waypoint.labelX - waypoint.iconOffsetX), (float)(waypoint.labelY - waypoint.iconOffsetY), this.textStrokePaint);
                        canvas.drawText(waypoint.getName(), (float)(waypoint.labelX - waypoint.iconOffsetX), (float)(waypoint.labelY - waypoint.iconOffsetY), this.textPaint);
                    }
                }
                canvas.restore();
            }
        }
        canvas.restore();
    }

    public void updateElevationVisibility() {
        // Toggles the hidden flag, but forceHidden pins it to true. With forceHidden off, true
        // becomes false and back again; with it on, every call leaves elevation hidden.
        this.elevationHidden = (Aplicacion.instance.settings.forceHidden || !this.elevationHidden);
    }

    public void updateRulerVisibility() {
        // Same toggle rule, applied to the ruler.
        this.rulerHidden = (Aplicacion.instance.settings.forceHidden || !this.rulerHidden);
    }

    @Override
    public void setDrawing(boolean drawing) {
        this.drawing = drawing;
    }

    @Override
    public void setXYMap(Location location, int[] position, float bearing) {
        // position holds the map origin in pixels, which the draw methods subtract from each
        // waypoint's pixel position.
        this.mapX = position[0];
        this.mapY = position[1];
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.bearing = bearing;
    }

    @Override
    public void setZoomLevel(float zoomLevel, boolean update) {
        this.zoomLevel = zoomLevel;
        // Stroke widths are divided by zoomLevel, so with zoomLevel 2 a circsWidth of 4 becomes 2.
        this.circlePaint.setStrokeWidth(Aplicacion.instance.settings.circsWidth / zoomLevel);
        this.altStrokePaint.setStrokeWidth(Aplicacion.instance.settings.density * 2.0f / zoomLevel);
    }

    @Override
    public void updatePaintColors() {
        // Labels are white when whiteLabels is set and colorLetter otherwise. Both outline paints
        // take the contrast color of the label color, so this must run after init and again
        // whenever those settings change.
        this.textPaint.setColor(Aplicacion.instance.settings.whiteLabels ? -1 : Aplicacion.instance.settings.colorLetter);
        this.altTextPaint.setColor(Aplicacion.instance.settings.whiteLabels ? -1 : Aplicacion.instance.settings.colorLetter);
        this.textStrokePaint.setColor(ColorUtils2.contrastColor(this.textPaint.getColor()));
        this.altStrokePaint.setColor(ColorUtils2.contrastColor(this.textPaint.getColor()));
    }
}
