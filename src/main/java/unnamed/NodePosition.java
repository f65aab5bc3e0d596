package unnamed;

import com.google.common.base.Preconditions;

/**
 * A node and it's position within a document.
 */
public final class NodePosition {

  public ChildNode node;
  public int position;

  /**
   * Creates a new node position.
   */
  public NodePosition( ChildNode node, int position ) {
    // node is never null after construction.
    Preconditions.checkNotNull(node);
    this.node = node;
    this.position = position;
  }

  /**
   * Returns true while the stored position has not reached the node's size, i.e. children remain.
   */
  public boolean isOutdated() {
    ChildNode t = node;
    // Children remain until the position reaches the node's size.
    return position != t.size();
  }

  /**
   * Getter for the node.
   */
  public ChildNode getNode() {
    return node;
  }

  /**
   * Getter for the position within a document.
   */
  public int getPosition() {
    return position;
  }

  /**
   * Setter for the position within a document.
   */
  public void setPosition( int pos ) {
    position = pos;
  }

  @Override
  public String toString() {
    return "NodePosition" + " [node=" + node + ", position=" + position + "]";
  }
}
