package unnamed;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A waypoint (row of the pois table): position, name, type, folder and its media, plus what the
 * map needs to draw it (projected pixel, icon, visibility, zoom range).
 */
public class Waypoint extends PixelPoint implements Trackable {

    /**
     * Where a marker comes from, which decides how the map and the info panel treat it.
     */
    public enum OVERLAY {
        NONE, NORMAL, EDITABLE, TRACK, TRACK2, OVERLAY, OSM_NODE, OSM_NODE_SEARCH, POLYGON, CLUSTER, RULER
    }

    /**
     * Largest icon size, in pixels, that type icons are scaled to.
     */
    public static final int iconWidth = (int) (Track.DEFAULT_ICON_SIZE * Aplicacion.instance.settings.density);
    public static final int iconHeight = iconWidth;

    public long id = -1;
    public long trackId = -1;
    public Track track;
    public TrackPath trackPath;
    public Date date;
    public int type;
    public String name;
    public String description;
    public String extra;
    public String folder;
    public OVERLAY markerType = OVERLAY.NORMAL;
    public boolean visible = true;
    public String city;
    public String country;
    public String user;
    public long serverId = -1;
    public int maxZoom = 25;
    public int minZoom = 0;
    public float pointX = 0.5f;
    public float pointY = 0f;
    public boolean axisX;
    public boolean axisY;
    public long[] linkedTrackIds = new long[0];
    public String symbol;
    public String typeLabel;
    public float iconScale = 1f;
    public String label;
    public int color;
    public long groupId = -1;
    public float opacity = 1f;
    /**
     * Rotation of the marker on the map, in degrees.
     */
    public float rotation;
    public double hashKey;
    public String speechText;
    public double proximityDistance;
    /**
     * Distance from the waypoint to the route being followed; negative when it is not on it.
     */
    public double distanceToRoute = -1;
    public PositionState position;
    /**
     * What a cluster marker stands for (a ClusterItem).
     */
    public Object payload;
    public Bitmap bitmap;
    /**
     * Offset of the anchor point inside bitmap, and where the label goes, in bitmap pixels.
     */
    public int iconOffsetX;
    public int iconOffsetY;
    public int labelX;
    public int labelY;
    public List overlays;
    /**
     * A no-go marker's circle: radius in metres, radius in pixels, and the point on the circle.
     */
    public double[] params;

    public Waypoint(Track track, int pixelX, int pixelY, double longitude, double latitude, float altitude, Date date,
                    int type, String name, String description) {
        super(pixelX, pixelY, longitude, latitude, altitude);
        this.track = track;
        this.date = date;
        this.type = type;
        this.name = name == null ? "" : name;
        this.description = description == null ? "" : description;
    }

    public Waypoint(Track track, int pixelX, int pixelY, double longitude, double latitude, float altitude, Date date,
                    int type, String name, String description, String extra) {
        this(track, pixelX, pixelY, longitude, latitude, altitude, date, type, name, description);
        this.extra = extra;
    }

    public void setRadius(double radius, double pixels, double lat, double lon) {
        params = new double[]{radius, pixels, lat, lon};
    }

    public double[] getParams() {
        return params;
    }

    public static WptTypeRegistry getTypeRegistry() {
        return RegistryHolder.REGISTRY;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    /**
     * Renames the waypoint and stores the change when it is stored already; the result says
     * whether it was.
     */
    @Override
    public boolean isUsable(String newName) {
        setName(newName);
        if (id > -1) {
            TrackRepository.updateAsync(this);
        }
        return id > -1;
    }

    @Override
    public double[] getCenter() {
        return new double[]{latitude, longitude};
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    /**
     * The waypoint's time in milliseconds, 0 when it has no date.
     */
    public long getTime() {
        return date == null ? 0 : date.getTime();
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Size of the marker icon, in pixels.
     */
    public int getIconSize() {
        return Math.round(iconWidth * iconScale);
    }

    public String getTypeName() {
        return getTypeRegistry().getTypeById(type).name;
    }

    /**
     * Whether a new unnamed waypoint of this type gets a numbered name. Start, end and turn
     * markers (the types with their own direction icons) do not.
     */
    public static boolean hasDefaultName(int type) {
        return getTypeRegistry().getIconRes(type) == 0;
    }

    /**
     * Sets the marker bitmap, scaled by iconScale when asked, and places the anchor at
     * (pointX, pointY) of it, pointY counted from the bottom; the label goes right of the icon.
     */
    public void setBitmap(Bitmap bitmap, boolean scale) {
        if (bitmap != null && scale && iconScale != 1f) {
            int w = Math.max(1, Math.round(bitmap.getWidth() * iconScale));
            int h = Math.max(1, Math.round(bitmap.getHeight() * iconScale));
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }
        this.bitmap = bitmap;
        if (bitmap != null) {
            iconOffsetX = Math.round(bitmap.getWidth() * pointX);
            iconOffsetY = Math.round(bitmap.getHeight() * (1f - pointY));
            labelX = bitmap.getWidth();
            labelY = bitmap.getHeight() / 2;
        }
    }

    /**
     * Builds the marker bitmap from the icon of the waypoint type.
     */
    public void createIcon(boolean scale) {
        WaypointIcon icon = getTypeRegistry().getTypeById(type);
        setBitmap(icon == null ? null : icon.getBitmap(), scale);
    }

    public List<MediaOpener> getOverlays() {
        return overlays == null ? Collections.emptyList() : overlays;
    }

    /**
     * An empty list is stored as null, as on Track and TrackPath.
     */
    public void setOverlays(List list) {
        overlays = list == null || list.isEmpty() ? null : new ArrayList(list);
    }

    @Override
    public void addOverlay(MediaOpener overlay) {
        if (overlays == null) {
            overlays = new ArrayList();
        }
        overlays.add(overlay);
    }

    /**
     * Hit test for a click: vp carries the clicked map pixel in tileWidth/tileHeight, the view
     * scale (as invScale) and rotation. The click hits when it falls on the drawn icon, or within
     * half the default icon size of the point when there is no icon yet.
     */
    public boolean isVisibleIn(MapOverlay.ViewParams vp) {
        if (!visible) {
            return false;
        }
        float dx = (vp.tileWidth - pixelX) / vp.invScale;
        float dy = (vp.tileHeight - pixelY) / vp.invScale;
        float x = dx * vp.cosRotation + dy * vp.sinRotation;
        float y = -dx * vp.sinRotation + dy * vp.cosRotation;
        if (bitmap == null) {
            double r = Track.DEFAULT_ICON_SIZE / 2;
            return x * x + y * y <= r * r;
        }
        return x >= -iconOffsetX && x <= bitmap.getWidth() - iconOffsetX
                && y >= -iconOffsetY && y <= bitmap.getHeight() - iconOffsetY;
    }

    @Override
    public Waypoint clone() {
        Waypoint copy = (Waypoint) super.clone();
        copy.overlays = overlays == null ? null : new ArrayList(overlays);
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }

    private static final class RegistryHolder {
        static final WptTypeRegistry REGISTRY = new WptTypeRegistry();
    }
}
