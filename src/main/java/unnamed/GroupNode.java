package unnamed;

import java.util.ArrayList;

/**
 * A node that can have children.
 * 
 * Each child can be another group, allowing a hierarchy to be built.
 */
public abstract class GroupNode extends SceneNode {

	/**
	 * All children of this group.
	 */
	public ArrayList children = new ArrayList();
	
	/**
	 * The node is added to the list before it is detached, so re-adding a child of this group
	 * leaves one entry. The old parent resets the node, so setParent must come last. Parents are
	 * assumed to be GroupNodes.
	 */
	public void addChild(SceneNode node){
		children.add(node);
		if(node.getParent()!=null)
			((GroupNode)node.getParent()).removeChild(node);
		node.setParent(this);
	}
	/**
	 * Removes all children, then resets this node.
	 */
	@Override
	public void reset(){
		children.clear();
		super.reset();
	}
	public ArrayList getChildren(){
		return children;
	}
	/**
	 * Also resets the removed node.
	 */
	public void removeChild(SceneNode node){
		children.remove(node);
		node.reset();
	}
	/**
	 * Unlike reset, neither the children nor this node are reset.
	 */
	public void removeAllChildren(){
		children.clear();
	}
	@Override
	public void visit(Visitor visitor){
		super.visit(visitor);
		int count = children.size();
		for(int i=0; i<count; ++i){
			SceneNode node = (SceneNode) children.get(i);
			node.visit(visitor);
		}
	}
	public abstract void prepare();
}
