package unnamed;

/**
 * A map element as a data source hands it to a tile loader: its geometry, its tags (items), the
 * layer it belongs to and how many times that layer's levels are taken (multiplier).
 */
public class TileCanvas extends Contour {
    public final TagSet items = new TagSet();
    public int layer = 5;
    public int multiplier = 1;

    @Override
    public void reset() {
        super.reset();
        if (items != null) items.clear();
        layer = 5;
        multiplier = 1;
    }
}
