/*
 * Extends the chart data provider contract with one getter returning a layer.
 */
package unnamed;

public interface BubbleDataProvider extends ChartDataProvider {

    AbstractBaseLayer getBubbleData();
}
