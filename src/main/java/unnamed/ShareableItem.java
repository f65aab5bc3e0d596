package unnamed;

import android.graphics.Bitmap;

public class ShareableItem {
    public double latitude;
    public double longitude;
    public double altitude;
    public double accuracy;
    public double speed;
    public double heading;
    public int zoom = 45;
    public ShareState state;
    public long timestamp;
    public String key;
    public String title;
    public String description;
    public Bitmap thumbnail;
    public boolean selected;
    public int order = -1;
    public int index = -1;
    /** Climb and distance of the shared track, in metres. */
    public double ascent;
    public double distance;
    /** Battery percent and network type reported by the device; -1 when not reported. */
    public int batteryLevel = -1;
    public int networkState = -1;
    /** Waypoint type whose icon stands for the item when it has no thumbnail. */
    public int icon;

    /**
     * Equality depends only on key; an item with a null key equals nothing, itself included.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ShareableItem && key != null && key.equals(((ShareableItem) obj).key))
            return true;
        return false;
    }

    @Override
    public int hashCode() {
        // Throws NullPointerException when key is null, so keyless items cannot go into hash-based
        // collections.
        return key.hashCode();
    }

    public enum ShareState {
        COMPARTIDOS,
        DESEADOS
    }
}
