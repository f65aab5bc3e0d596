package unnamed;

/** The categories a version 2 POI query keeps. */
public interface LegacyFilter {
    void write(LegacyTreeNode category);
}
