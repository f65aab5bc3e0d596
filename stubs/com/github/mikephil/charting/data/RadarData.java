// Small working replacement for MPAndroidChart v3 (not served): RadarData, the polygons of a RadarChart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Highlight;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RadarData extends ChartData<RadarDataSet> {
    public RadarData() {
        super();
    }

    public RadarData(RadarDataSet... dataSets) {
        super(new ArrayList<>(Arrays.asList(dataSets)));
    }

    public RadarData(List<RadarDataSet> dataSets) {
        super(dataSets);
    }

    /** A radar highlight's x is the spoke index. */
    @Override
    public Entry getEntryForHighlight(Highlight highlight) {
        RadarDataSet set = getDataSetByIndex(highlight.getDataSetIndex());
        int i = (int) highlight.getX();
        return set == null || i < 0 || i >= set.getEntryCount() ? null : set.getEntryForIndex(i);
    }

    public int getMaxEntryCount() {
        int max = 0;
        for (RadarDataSet set : mDataSets) max = Math.max(max, set.getEntryCount());
        return max;
    }
}
