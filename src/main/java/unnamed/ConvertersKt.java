package unnamed;

public abstract class ConvertersKt {

    /**
     * Wraps the input so consecutive equal emissions are dropped.
     */
    public static final qg2 wrapQualified(qg2 SpatialEntity) {
        return DistinctFlowKt.distinctUntilChanged(SpatialEntity);
    }

    public static final qg2 wrapHolder(BlockFunction function) {
        return FlowFactory.create(function);
    }
}
