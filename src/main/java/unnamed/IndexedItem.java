package unnamed;

/**
 * An item that reports its position in a list (LabeledIndex).
 */
public interface IndexedItem {
    int getIndex();
}
