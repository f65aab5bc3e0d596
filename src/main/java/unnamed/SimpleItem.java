package unnamed;

/**
 * Always reports itself as expired, and its handle is the item itself.
 */
public final class SimpleItem extends NonStackedDataSet implements Expirable {
    /**
     * Checks if the item is expired.
     *
     * @return Always true.
     */
    @Override
    public boolean isExpired() {
        return true;
    }

    /**
     * Gets the handle of the item.
     *
     * @return The SimpleItem itself.
     */
    @Override
    public SimpleItem getHandle() {
        return this;
    }

    /**
     * Returns a string representation of the item.
     *
     * @return A string representing the item.
     */
    @Override
    public String toString() {
        return super.toString();
    }
}
