// Small working replacement for MPAndroidChart v3 (not served): IBarDataSet, bar data read by BarChart.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet extends IDataSet<BarEntry> {
}
