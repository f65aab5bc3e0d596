/*
 * Pairs a SpriteBatch built from a surface with a map from tile keys to TileBinding objects, each
 * tying the batch to a Region rectangle. Width and height are copied from the batch once, at
 * construction. reset clears the current region and sets the grid to start 1, step 1 and width
 * minus 2 entries, e.g. width 10 gives 8.
 */
package unnamed;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class TileEntry
        extends ListNode {
    public static final Logger LOG = LoggerFactory.getLogger(TileEntry.class);

    public final int width;
    public final int height;

    public static class Region extends ListNode {
        public int x;
        public int y;
        public int w;
        public int h;

        public Region(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        @Override
        public String toString() {
            // Formats as "x:y wxh", e.g. "3:4 16x16".
            return x + ":" + y + " " + w + "x" + h;
        }
    }

    public static class Grid extends ListNode {
        public int start;
        public int step;
        public int count;

        public Grid(int start, int step, int count) {
            this.start = start;
            this.step = step;
            this.count = count;
        }
    }

    public SpriteBatch batch;
    public Region region;
    public Grid grid;
    public HashMap tiles;

    public TileEntry(SizedSurface surface) {
        batch = new SpriteBatch(surface);
        width = batch.size;
        height = batch.height;
        tiles = new HashMap();
    }

    public void addTile(Object tile, Region region) {
        // A repeated key replaces the earlier binding.
        tiles.put(tile, new TileBinding(batch, region));
    }

    public void reset() {
        region = null;
        grid = new Grid(1, 1, width - 2);
    }

    public Map getTiles() {
        // Returns the live map, not a copy.
        return tiles;
    }

    public TileBinding getTile(Object key) {
        // Returns null for a key that was never added.
        return (TileBinding) tiles.get(key);
    }
}
