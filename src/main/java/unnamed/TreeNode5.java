package unnamed;

import java.util.Collection;

/**
 * Node of a tree; the parent link is set separately from children.
 */
public interface TreeNode5 {
    TreeNode5 getParent();
    void setParent(TreeNode5 parent);
    Collection<TreeNode5> getChildren();
    String getTitle();
    int getDepth();
    Collection<TreeNode5> getDescendants();
}
