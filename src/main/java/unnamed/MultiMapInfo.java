package unnamed;

import java.util.ArrayList;

/**
 * A map made of several maps (layers), each shown over the one before.
 */
public interface MultiMapInfo {

    /** The layer maps (MapSource), bottom first. */
    ArrayList getTracks();

    /** Zoom range of each layer ("low-high"), comma-terminated, or null when none is set. */
    String joinRanges();
}
