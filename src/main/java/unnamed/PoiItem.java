/*
 * Builds a point of interest from an id, coordinates, a raw tag string and a category. It parses
 * the string into a sorted set of KeyValuePair tags and answers label and localized-name lookups
 * by scanning that set. Equality and hashing use the id alone.
 */
package unnamed;

import java.util.Set;
import java.util.TreeSet;

/** A point of interest read from a POI file; its data is "key=value" lines separated by '\r'. */
public class PoiItem implements MapElement, LegacyMapElement {
    public final long id;
    public final double latitude, longitude;
    /**
     * Ordered and deduplicated by KeyValuePair's own ordering.
     */
    public final Set<KeyValuePair> tags = new TreeSet<>();
    public final LinkedCategory category;

    public PoiItem(long id, double latitude, double longitude, String data, LinkedCategory category) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.category = category;
        if (data != null) {
            // For "name=Cafe\rname:de=Kaffee\r=x\rfoo", two tags are kept; "=x" has '=' at index 0
            // and "foo" has none, so both are skipped.
            for (String line : data.split("\r")) {
                if (line.indexOf('=') > 0) tags.add(new KeyValuePair(line));
            }
        }
    }

    @Override
    public LinkedCategory getNode() {
        return category;
    }

    /**
     * X is latitude and Y is longitude here.
     */
    @Override
    public double getX() {
        return latitude;
    }

    @Override
    public double getY() {
        return longitude;
    }

    public String getTag(String key) {
        // Linear scan in set order; the first tag with an equal key wins, and null means absent.
        for (KeyValuePair tag : tags) if (tag.key.equals(key)) return tag.value;
        return null;
    }

    @Override
    public String getLabel() {
        return getTag("name");
    }

    @Override
    public String getAttribute(String language) {
        // With language "de", "name:de" is tried first, then plain "name"; a null language goes
        // straight to "name".
        String name = language == null ? null : getTag("name:" + language);
        return name != null ? name : getTag("name");
    }

    @Override
    public Set<KeyValuePair> getNames() {
        return tags;
    }

    @Override
    public boolean equals(Object o) {
        // Two items with the same id are equal even when their tags, positions or categories
        // differ.
        return o instanceof PoiItem && ((PoiItem) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
