/*
 * MPAndroidChart data set that additionally reports an integer index.
 */
package unnamed;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

public interface IndexedDataSet extends IDataSet {

    int getIndex();
}
