package unnamed;

import java.io.Serializable;

/** Spatial index of objects by their bounds; zero-width or zero-height bounds are widened before use. */
public class GeoIndex implements Serializable {

	/**
	 * Starts at 1 and only shrinks, to the smallest positive width or height seen by insert.
	 */
	public double minSize = 1;
	public SpatialTree index = new SpatialTree();

	public GeoIndex() {
	}

	public void insert(Envelope itemEnv, Object item){
        updateMinSize(itemEnv);
        // The minimum is updated first, so the item's own extent can set how much it is widened.
        Envelope p1 = expandBounds(itemEnv, minSize);
        index.insert(p1, item);
    }

	public void search(Envelope searchEnv, ItemVisitor v){
	    index.query(searchEnv, v);
    }

	public boolean contains(Envelope itemEnv, Object item) {
		// Uses the current minSize and does not update it. A degenerate envelope matches only if
		// minSize is unchanged since its insert.
		Envelope p1 = expandBounds(itemEnv, minSize);
		return index.contains(p1, item);
	}

	public boolean remove(Envelope itemEnv, Object item) {
		// Widened as in contains, so the box reaches the node the item was stored in.
		Envelope p1 = expandBounds(itemEnv, minSize);
		return index.remove(p1, item);
	}

	public static Envelope expandBounds(Envelope bounds, double minSize) {
		// widen degenerate bounds so that they have a non-zero extent
		double minx = bounds.getMinX();
		double maxx = bounds.getMaxX();
		double miny = bounds.getMinY();
		double maxy = bounds.getMaxY();
		boolean isChanged = false;
		if (minx == maxx) {
			// maxx is computed from the unshifted maxx, so the result spans [x - m/2, x + m/2].
			// With x = 10 and m = 1 this gives 9.5..10.5.
			minx = minx - minSize / 2;
			maxx = maxx + minSize / 2;
			isChanged = true;
		}
		if (miny == maxy) {
			miny = miny - minSize / 2;
			maxy = maxy + minSize / 2;
			isChanged = true;
		}
		// When nothing was widened, the same instance is returned.
		return isChanged ? new Envelope(minx, maxx, miny, maxy) : bounds;
	}

	public final void updateMinSize(Envelope bounds) {
		// update the stored minimum size
		double width = bounds.getWidth();
		if (width < minSize && width > 0) {
			minSize = width;
		}
		double height = bounds.getHeight();
		if (height < minSize && height > 0) {
			minSize = height;
		}
	}
}
