package unnamed;

public class NonStackedDataSet extends kotlinx.coroutines.internal.LockFreeLinkedListNode {

    /**
     * Always reports not removed. Everything else is inherited.
     */
    @Override
    public boolean isRemoved() {
        return false;
    }

}
