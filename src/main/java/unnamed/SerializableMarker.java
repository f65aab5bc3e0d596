package unnamed;

import java.io.Serializable;

/** Interface for marker classes that are serializable. */
public interface SerializableMarker extends Serializable {
}
