package unnamed;

/**
 * A chart data set that also reports its position through getIndex.
 */
public interface IndexedItem2 extends ChartDataSet {

    int getIndex();
}
