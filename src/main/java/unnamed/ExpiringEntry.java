/*
 * Serializable holder pairing an OsmUser payload with a long expiryTime.
 */
package unnamed;

import java.io.Serializable;

public class ExpiringEntry implements Serializable {

    public long expiryTime;
    public OsmUser payload;
}
