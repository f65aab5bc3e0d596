package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Where downloaded map tiles are written (an MBTiles file, a map folder ...).
 */
public interface MapModel {

    /**
     * Starts loading the tiles of sections into the store; each tile is reported to listener.
     * Returns 0 when tiles were queued, otherwise an error code (1 no loader, 2 store not written,
     * 3 nothing to load).
     */
    int start(List<MapSection> sections, String attribution, String mapName, Callback2 listener, boolean onlyMissing);

    /** Stops loading and closes the store. */
    void close();

    /** Deletes what has been written. */
    void deleteFile();

    String getPath();

    /**
     * The tiles to load of one level (source.tiles[index]): one or more ranges of columns and
     * rows, both ends included, within minX..maxX, minY..maxY.
     */
    class MapSection {
        public final MapSource source;
        public final int index;
        public int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE;
        public int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        /** {x1, y1, x2, y2} of each range added. */
        public final ArrayList<int[]> ranges = new ArrayList<>();

        public MapSection(MapSource source, int index) {
            this.source = source;
            this.index = index;
        }

        public void addRange(int x1, int y1, int x2, int y2) {
            final int[] r = {Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2)};
            ranges.add(r);
            minX = Math.min(minX, r[0]);
            minY = Math.min(minY, r[1]);
            maxX = Math.max(maxX, r[2]);
            maxY = Math.max(maxY, r[3]);
        }

        /** Makes the section the one range x1..x2, y1..y2. */
        public void setBounds(int x1, int y1, int x2, int y2) {
            ranges.clear();
            minX = minY = Integer.MAX_VALUE;
            maxX = maxY = Integer.MIN_VALUE;
            addRange(x1, y1, x2, y2);
        }
    }

    /** Hears how a download goes. */
    interface Callback2 {

        enum Status2 {OK, FAIL}

        /** One tile has been stored (OK) or could not be (FAIL). */
        void onStatus(Status2 status, MapModel sender);

        /** Every tile has been handled (0), or the download ended with an error code. */
        default void onComplete(int result) {
        }
    }
}
