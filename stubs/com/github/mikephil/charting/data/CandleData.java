// Small working replacement for MPAndroidChart v3 (not served): CandleData, the candle data sets of a CandleStickChart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

public class CandleData extends ChartData<IDataSet<CandleEntry>> {
    public CandleData() {
        super();
    }

    public CandleData(List<IDataSet<CandleEntry>> dataSets) {
        super(dataSets);
    }
}
