/*
 * Chart data provider that also supplies MPAndroidChart candle data.
 */
package unnamed;

import com.github.mikephil.charting.data.CandleData;

public interface CandleDataSource extends ChartDataProvider {
    CandleData getCandleData();
}
