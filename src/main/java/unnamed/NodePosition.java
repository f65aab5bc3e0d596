package unnamed;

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
    Preconditions2.checkNotNull(node);
    this.node = node;
    this.position = position;
  }

  /**
   * Returns true if the stored position differs from the node's current revision.
   */
  public boolean isOutdated() {
    ChildNode t = node;
    // Outdated once the node's revision differs from the stored position.
    return position != t.getRevision();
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
