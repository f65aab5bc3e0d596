/*
 * Node of a category tree. Each node adds itself to its parent's child list when it is created or
 * re-parented, and getDescendants walks the children to collect the whole subtree.
 */
package unnamed;

import java.util.Collection;
import java.util.HashSet;
import java.util.Stack;
import java.util.Vector;

public class CategoryNode implements PoiCategory {

	@Override
	public Collection getChildren() {
		return children;
	}

	@Override
	public PoiCategory getParent() {
		return parent;
	}

	public PoiCategory parent;
	public int level;
	public final Vector<CategoryNode> children;
	
    public final String title;
    
	public CategoryNode(String category, PoiCategory parent, int level)
	{ 
		this.title = category;
		this.parent = parent;
		this.level = level;
		children = new Vector<CategoryNode>(); 
		// The parent is cast to CategoryNode, so any other PoiCategory implementation throws
		// ClassCastException here.
		if (parent != null) {
			((CategoryNode)parent).addChild(this);
		}
	}

	/**
	 * Uses an explicit stack instead of recursion. The result excludes this node and, being a
	 * HashSet, has no order.
	 */
	@Override
	public Collection getDescendants()
	{
	   Collection<CategoryNode> desc = new HashSet<CategoryNode>();

	   Stack<CategoryNode> stack = new Stack<CategoryNode>();

	   stack.push(this); 

	   while(!stack.isEmpty()) 
	   {
	         for (CategoryNode cn: stack.pop().children) { 
	                desc.add(cn); 
	                stack.push(cn); 
	         } 
	   } 

	   return desc; 
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String toString() {
		return "DoubleLinked POICategory: ('" + title + "'," + level + ") @ " + Integer.toHexString(this.hashCode());
	}
	
	public final void addChild(CategoryNode childNode)
	{
		children.add(childNode); 
	}

	@Override
	public int getDepth() {
		return level;
	}

	@Override
	public void setParent(PoiCategory parent) {
		this.parent = parent;
		((CategoryNode)parent).addChild(this);
	}
}
