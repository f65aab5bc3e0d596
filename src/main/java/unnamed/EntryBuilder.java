/*
 * Builds a TrackPair from a list and an int.
 */
package unnamed;

import java.util.List;

public interface EntryBuilder {
    TrackPair build(List list, int i);
}
