/*
 * Node with four child links, a root reference, a payload value, a depth and flags. getChild maps
 * indexes 0 to 3 onto left, middle, right and last and returns that child's value, giving null for
 * a missing child or any other index. getValue reads the root's value rather than this node's own,
 * and isRoot compares the root by identity.
 */
package unnamed;

public abstract class TreeNode {

    public TreeNode left;
    public TreeNode middle;
    public TreeNode right;
    public TreeNode last;
    public TreeNode root;
    public Object value;
    public int depth;
    public int flags = 0;

    public boolean isRoot() {
        return this == root;
    }

    public Object getChild(int i) {
        switch (i) {
            case 0:
                TreeNode leftChild = left;
                return leftChild != null ? leftChild.value : null;
            case 1:
                TreeNode middleChild = middle;
                return middleChild != null ? middleChild.value : null;
            case 2:
                TreeNode rightChild = right;
                return rightChild != null ? rightChild.value : null;
            case 3:
                TreeNode lastChild = last;

                return lastChild != null ? lastChild.value : null;
            default:
                return null;
        }
    }

    public Object getValue() {
        return root.value;
    }
}
