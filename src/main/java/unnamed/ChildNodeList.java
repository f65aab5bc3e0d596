/*
 * Holds a non-empty list of child nodes under one parent, with a view computed once from the
 * children by Centroids.of at construction. Lookups return the stored list and its elements
 * directly, and filterChildren delegates to NodeFilters with this node.
 */
package unnamed;

import com.google.common.base.Preconditions;

import java.util.List;

public final class ChildNodeList implements RouteNode {
  public final NodeParent parent;
  public final DistanceMetric childView;
  public final List children;

  public ChildNodeList(List children, NodeParent parent) {
    Preconditions.checkArgument(!children.isEmpty());
    this.parent = parent;
    this.children = children;
    childView = Centroids.of(children);
  }

  @Override
  public ItemHolder getView() {
    return childView;
  }

  @Override
  public List children() {
    return children;
  }

  @Override
  public ChildNode getChildAt(int index) {
    return (ChildNode) children.get(index);
  }

  @Override
  public int size() {
    return children.size();
  }

  @Override
  public NodeParent getParent() {
    return parent;
  }

  @Override
  public List filterChildren(IndexEntry entry) {
    return NodeFilters.filter(entry, this);
  }
}
