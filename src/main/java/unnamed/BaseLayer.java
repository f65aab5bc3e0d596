package unnamed;

import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

/**
 * The chart library's ChartData under the name the app's copied chart classes give it: the base
 * of EntryDataSet and of the other chart data types.
 */
public abstract class BaseLayer<T extends IDataSet<? extends Entry>> extends ChartData<T> {
    public BaseLayer() {
        super();
    }

    public BaseLayer(List<T> sets) {
        super(sets);
    }
}
