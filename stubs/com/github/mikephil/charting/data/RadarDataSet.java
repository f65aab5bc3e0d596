// Small working replacement for MPAndroidChart v3 (not served): RadarDataSet, one polygon of a radar chart.
package com.github.mikephil.charting.data;

import java.util.List;

public class RadarDataSet extends DataSet<RadarEntry> {
    public RadarDataSet(List<RadarEntry> yVals, String label) {
        super(yVals, label);
    }
}
