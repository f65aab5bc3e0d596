// Small working replacement for MPAndroidChart v3 (not served): IPieDataSet, slice data read by PieChart.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.PieEntry;

public interface IPieDataSet extends IDataSet<PieEntry> {
    float getSliceSpace();
}
