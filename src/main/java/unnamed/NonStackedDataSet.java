package unnamed;

public class NonStackedDataSet extends AbstractTask {

    /**
     * Always reports not stacked. Everything else is inherited.
     */
    @Override
    public boolean isStacked() {
        return false;
    }

}
