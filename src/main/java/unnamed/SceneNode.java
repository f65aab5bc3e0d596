package unnamed;

/**
 * A node of a scene graph: it knows its parent and is visited by a Visitor. Groups of nodes
 * (GroupNode) hold children.
 */
public abstract class SceneNode {

    /** Called for each node a visit reaches, the group before its children. */
    public interface Visitor {
        void visit(SceneNode node);
    }

    public SceneNode parent;

    public SceneNode getParent() {
        return parent;
    }

    public void setParent(SceneNode parent) {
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
