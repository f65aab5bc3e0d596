/*
 * Node factory that builds each product through a direct constructor or factory call and is
 * reached through one shared instance created on first use.
 */
package unnamed;

import java.util.List;

public final class EngineFactory implements NodeFactory {
    @Override
    public RouteNode createRouteSequence(List positions, NodeParent nodeParent) {
        return new ChildNodeList(positions, nodeParent);
    }

    @Override
    public LeafNode createRouteTree(List nodes, NodeParent nodeParent) {
        return new RouteTreeImpl(nodes, nodeParent);
    }

    @Override
    public IndexEntry createRouteResult(Object positions, ItemHolder itemHolders) {
        return ObservableFactory.of(positions, itemHolders);
    }

    /**
     * The holder's static field is set when the holder class is first used, which the JVM does
     * once, so every getInstance call returns the same object.
     */
    public abstract static class InstanceHolder {
        public static final NodeFactory instance = new EngineFactory();

        public static NodeFactory getInstance() {
            return instance;
        }
    }
    public static NodeFactory getInstance() {
        return EngineFactory.InstanceHolder.getInstance();
    }
}
