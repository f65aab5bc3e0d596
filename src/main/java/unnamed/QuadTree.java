/*
 * Quadtree whose nodes come from a subclass factory and are recycled through a free list. Each
 * node keeps its parent in root, its child slot 0 to 3 in depth, and a reference count in flags.
 * getOrCreateNode raises the count of every node on the path to a cell, and removeNode lowers them
 * again and recycles nodes that reach zero, so the two calls must be paired. getValue only reads
 * and never creates nodes.
 */
package unnamed;

public abstract class QuadTree {
	public TreeNode freeList;
	public final TreeNode root;
	
	public QuadTree(){
		root = createNode();
		// Slot -1 and a self parent mark the root, and removeNode stops its upward walk there.
		root.depth = -1;
		root.root = root;
	}
	
	public static void checkBounds(int x, int y, int s){
		if (x < 0 || x >= s || y < 0 || y >= s){
			throw new IllegalArgumentException("invalid position "+x+"/"+y+"/"+(s >> 1));
		}
	}
	
	// Descends to the cell, creating missing nodes (reusing freed ones first) and counting a reference on every node passed
	public TreeNode getOrCreateNode(int x, int y, int maxDepth){
		// A tree of maxDepth levels covers a grid of 2^maxDepth cells per side. maxDepth 3 gives
		// coordinates 0 to 7.
		int s = 1 << maxDepth;
		checkBounds(x,y,s);
		if (maxDepth == 0){
			return root;
		}
		TreeNode n = root;
		for (int depth = maxDepth - 1; depth >= 0; depth--){
			// Each level takes one bit of x as bit 0 and one bit of y as bit 1. For x=5, y=2 and
			// maxDepth 3 the slots are 1, 2 and 1.
			int subIndex = ((x >> depth) & 1) | (((y >> depth) & 1) << 1);
			n.flags++;
			TreeNode cn;
			switch (subIndex) {
			case 0:
				cn = n.left;
				break;
			case 1:
				cn = n.middle;
				break;
			case 2:
				cn = n.right;
				break;
			case 3:
				cn = n.last;
				break;
			default:
				cn = null;
				break;
			}
			if (cn == null){
				// Reuses the head of the free list, whose root field links to the next free node,
				// before creating a new node.
				cn = freeList;
				if (cn != null){
					freeList = cn.root;
				} else {
					cn = createNode();
				}
				cn.flags = 0;
				cn.depth = (byte)subIndex;
				cn.root = n;
				switch (subIndex) {
				case 0:
					n.left = cn;
					break;
				case 1:
					n.middle = cn;
					break;
				case 2:
					n.right = cn;
					break;
				case 3:
					n.last = cn;
					break;
				default:
					break;
				}
			}
			n = cn;
		}
		// The reached node is counted as well, so every node on the path gains one reference.
		n.flags++;
		return n;
	}
	
	public void clear(){
		root.value = null;
		root.left = root.middle = root.right = root.last = null;
	}
	
	public abstract void storeValue(Object value);
	
	public abstract TreeNode createNode();
	
	public Object getValue(int x, int y, int maxDepth){
		int s = 1 << maxDepth;
		checkBounds(x, y, s);
		if (maxDepth == 0){
			return root.value;
		}
		TreeNode n = root;
		for (int depth = maxDepth - 1; depth >= 0; depth--){
			// Same slot choice as getOrCreateNode. A missing child on the way means no value is
			// stored.
			int key = ((x >> depth) & 1) | (((y >> depth) & 1) << 1);
			switch (key){
			case 0:
				n = n.left;
				break;
			case 1:
				n = n.middle;
				break;
			case 2:
				n = n.right;
				break;
			case 3:
				n = n.last;
				break;
			}
			if (n == null){
				return null;
			}
			if (depth == 0){
				return n.value;
			}
		}
		return null;
	}
	
	// Walks up to the root, unlinking nodes whose reference count drops to zero into the free list
	public boolean removeNode(final TreeNode node){
		TreeNode n = node;
		TreeNode pn;
		while (n != root){
			if (n == null){
				throw new IllegalStateException("Item not in index");
			}
			pn = n.root;
			n.flags--;
			if (n.flags == 0){
				// The slot stored in depth says which parent link to clear.
				switch (n.depth){
				case 0:
					pn.left = null;
					break;
				case 1:
					pn.middle = null;
					break;
				case 2:
					pn.right = null;
					break;
				case 3:
					pn.last = null;
					break;
				}
				// A freed node's root field now links the free list instead of pointing at its
				// parent.
				n.root = freeList;
				freeList = n;
			}
			n = pn;
		}
		// The root is never unlinked; only its count drops.
		root.flags--;
		return true;
	}
}
