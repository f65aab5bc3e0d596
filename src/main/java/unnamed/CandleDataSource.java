package unnamed;

public interface CandleDataSource extends ChartDataProvider {
    CandleData getCandleData();
}
