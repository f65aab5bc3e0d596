package unnamed;

public abstract class ObservableFactory {
    /**
     * Passes both arguments straight to IndexEntryFactory.create.
     */
    public static IndexEntry of(Object o, ItemHolder itemHolder) {
        return new IndexEntry(o, itemHolder);
    }
}
