package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of maps of one kind (offline files, online catalogue, WMS, WMTS, composite maps) and the
 * tree the map selector shows them in. load() rebuilds both; until then they are empty.
 */
public abstract class MapSourceList {

    public ArrayList items = new ArrayList();
    public MapTreeNode root;

    /** Reads the maps of this kind again (files, database, catalogues). */
    public abstract void load();

    public synchronized ArrayList getMaps() {
        return items;
    }

    public synchronized ArrayList getItems() {
        return items;
    }

    public synchronized MapTreeNode getRootNode() {
        return root;
    }

    public synchronized MapSource findById(long id) {
        for (Object o : getMaps()) {
            if (((MapSource) o).getTimestamp() == id) return (MapSource) o;
        }
        return null;
    }

    public synchronized MapSource findByCode(String code) {
        if (code == null) return null;
        for (Object o : getMaps()) {
            if (code.equals(((MapSource) o).getCode())) return (MapSource) o;
        }
        return null;
    }

    public synchronized MapSource findByPath(String path) {
        if (path == null) return null;
        for (Object o : getMaps()) {
            if (path.equals(((MapSource) o).getPath())) return (MapSource) o;
        }
        return null;
    }

    public synchronized String[] getCodes() {
        final ArrayList maps = getMaps();
        final String[] codes = new String[maps.size()];
        for (int i = 0; i < codes.length; i++) codes[i] = ((MapSource) maps.get(i)).getCode();
        return codes;
    }

    /** Adds a map just made (downloaded, calibrated) to the list and under the root of the tree. */
    public synchronized void addMap(MapSource map) {
        getMaps().add(map);
        final MapTreeNode top = getRootNode();
        if (top != null) {
            final MapTreeNode node = new MapTreeNode(top, new ArrayList(), map.getCode(), map.getLabel(), map, map.getPath());
            node.setLevel(top.getLevel() + 1);
            top.appendChild(node);
        }
    }

    /** Drops a map (already deleted from disk or database) from the list and the tree. */
    public synchronized void removeMap(MapSource map) {
        getMaps().remove(map);
        removeNode(getRootNode(), map);
    }

    private static boolean removeNode(MapTreeNode parent, MapSource map) {
        if (parent == null || parent.getChildren() == null) return false;
        for (Object o : new ArrayList((List) parent.getChildren())) {
            final MapTreeNode node = (MapTreeNode) o;
            if (node.getData() == map) {
                parent.removeChild(node);
                return true;
            }
            if (removeNode(node, map)) return true;
        }
        return false;
    }

    /** Builds the list again from scratch (after the user restored or cleared the maps of this kind). */
    public void clearAll() {
        load();
    }
}
