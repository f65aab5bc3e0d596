package unnamed;

/** The POI categories of a version 2 file: the root and each category by id. */
public interface LegacyElementProvider {
    LegacyTreeNode getElement() throws DecodeException;

    LegacyTreeNode getElementAt(int index) throws DecodeException;
}
