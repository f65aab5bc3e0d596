package unnamed;

import java.io.Serializable;

/**
 * An OSM account, as named in element attributes (uid and user).
 */
public class OsmUser implements Serializable {
    public final long id;
    public final String name;

    public OsmUser(long id, String name) {
        this.id = id;
        this.name = name;
    }
}
