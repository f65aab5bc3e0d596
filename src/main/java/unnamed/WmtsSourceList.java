/*
 * Loads the saved WMTS sources from the map database and turns each into an online map under one
 * root node at level 0, with each map as a level-1 leaf. Any exception while loading is swallowed,
 * so a failed load yields an empty list and a root with no children. The new list and root are
 * swapped in together.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The WMTS layers the user added (the wmts table of the map database), as maps under one
 * "WMTS" node.
 */
public class WmtsSourceList extends MapSourceList {

    @Override
    public void load() {
        final ArrayList<WmtsSource> sources = new ArrayList<>();
        final MapDatabase db = MapDatabase.getInstance();
        try {
            // The database is opened before loading and released in finally, whether or not
            // loading throws.
            db.getWritableDb();
            db.loadWmtsSources(sources);
        } catch (Exception ignored) {
        } finally {
            db.release();
        }
        final ArrayList maps = new ArrayList();
        final MapTreeNode wmtsRoot = new MapTreeNode(null, new ArrayList(), "WMTS", null, null, File.separator + "wmts");
        wmtsRoot.setLevel(0);
        for (WmtsSource source : sources) {
            final OnlineMapSource map = source.createMapSource(0, 0);
            // A source that gives no map, or a map whose tiles array is empty, is skipped, so it
            // appears neither in the list nor in the tree.
            if (map == null || map.tiles.length == 0) continue;
            maps.add(map);
            final MapTreeNode node = new MapTreeNode(wmtsRoot, Collections.emptyList(), map.getCode(), map.getLabel(), map, "");
            node.setLevel(1);
            wmtsRoot.addChild(node);
        }
        // Both fields are set in one block under this object's lock, so a reader holding the same
        // lock never sees the new list with the old tree.
        synchronized (this) {
            items = maps;
            root = wmtsRoot;
        }
    }
}
