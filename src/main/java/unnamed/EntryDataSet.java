/*
 * Abstract BaseLayer subtype whose constructors only forward to BaseLayer.
 */
package unnamed;

import java.util.List;

public abstract class EntryDataSet extends BaseLayer {
    public EntryDataSet() {}

    public EntryDataSet(List list) {
        super(list);
    }
}
