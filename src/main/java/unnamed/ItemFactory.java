package unnamed;

import java.util.List;

/**
 * Builds an LeafNode from a list and its parent node.
 */
public interface ItemFactory {
	LeafNode createItem(List list, NodeParent nodeParent);
}
