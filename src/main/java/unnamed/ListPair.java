/*
 * Bundles two untyped List references in final fields, set once by the constructor.
 */
package unnamed;

import java.util.List;

public class ListPair {
    public final List primary;
    public final List secondary;

    public ListPair(List primaryList, List secondaryList) {
        this.primary = primaryList;
        this.secondary = secondaryList;
    }
}
