/*
 * Child node whose items can be read as a whole list or one at a time by position.
 */
package unnamed;

import java.util.List;

public interface LeafNode extends ChildNode {
    List getItems();
    IndexEntry getItem(int position);
}
