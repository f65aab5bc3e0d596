package unnamed;

/**
 * A node of a scene graph: it knows its parent and is visited by a Visitor. Groups of nodes
 * (GroupNode) hold children.
 */
public abstract class Node2 {

    /** Called for each node a visit reaches, the group before its children. */
    public interface Visitor {
        void visit(Node2 node);
    }

    public Node2 parent;

    public Node2 getParent() {
        return parent;
    }

    public void setParent(Node2 parent) {
        this.parent = parent;
    }

    /** Detaches the node from its parent. */
    public void reset() {
        parent = null;
    }

    public void visit(Visitor visitor) {
        visitor.visit(this);
    }
}
