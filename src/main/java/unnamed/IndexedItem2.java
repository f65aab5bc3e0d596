package unnamed;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/**
 * A chart data set that also reports its position through getIndex.
 */
public interface IndexedItem2 extends IDataSet {

    int getIndex();
}
