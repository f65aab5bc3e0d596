// Small working replacement for MPAndroidChart v3 (not served): LineData, the line data sets of a LineChart.
// The app's copy of the library names the in-between classes EntryDataSet and BaseLayer, so LineData extends those.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

import unnamed.EntryDataSet;

public class LineData extends EntryDataSet {
    public LineData() {
        super();
    }

    public LineData(ILineDataSet... dataSets) {
        super(new ArrayList<>(java.util.Arrays.asList(dataSets)));
    }

    public LineData(List<ILineDataSet> dataSets) {
        super(dataSets);
    }
}
