package unnamed;

import java.util.Set;

/**
 * Returns the set found for the given menu.
 */
public interface Indexer {
    Set find(VtmThemeMenu menu);
}
