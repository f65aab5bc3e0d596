package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of map sources that loads itself (load()) and keeps them also as a tree for the pickers:
 * items and root are replaced together when a load ends.
 */
public abstract class ItemAdapter2 {
    public List items = new ArrayList();
    public TreeNode2 root;

    public abstract void load();

    public synchronized List getItems() {
        return items;
    }
}
