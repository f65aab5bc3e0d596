/*
 * Immutable key made of a zoom level, a DateTimeZone and an Instant, compared field by field so it
 * can key hash-based collections.
 */
package unnamed;

public class TileKey3 {
    public final int zoom;
    public final org.joda.time.DateTimeZone source;
    public final org.joda.time.Instant style;

    public TileKey3(org.joda.time.DateTimeZone source, org.joda.time.Instant style, int zoom) {
        this.source = source;
        this.style = style;
        this.zoom = zoom;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof TileKey3)) {
            return false;
        }
        TileKey3 other = (TileKey3) obj;
        if (style == null) {
            if (other.style != null) {
                return false;
            }
        } else if (!style.equals(other.style)) {
            return false;
        }
        if (zoom != other.zoom) {
            return false;
        }
        if (source == null) {
            if (other.source != null) {
                return false;
            }
        } else if (!source.equals(other.source)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((style == null) ? 0 : style.hashCode());
        result = prime * result + zoom;
        result = prime * result + ((source == null) ? 0 : source.hashCode());
        return result;
    }
}
