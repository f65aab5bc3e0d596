package unnamed;

/** The category filter of the version 2 reader; the categories are the same objects. */
public class DefaultLegacyFilter extends DefaultFilter implements LegacyFilter {
    @Override
    public void write(LegacyTreeNode category) {
        write((PoiCategory) category);
    }
}
