package unnamed;

import java.util.List;

/**
 * Builds an ItemSource2 from a list and its parent node.
 */
public interface ItemFactory {
	ItemSource2 createItem(List list, NodeParent nodeParent);
}
