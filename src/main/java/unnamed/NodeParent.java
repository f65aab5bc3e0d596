package unnamed;

import com.google.common.base.Preconditions;

/**
 * Settings shared by every node of one spatial index: node sizes, how a child is chosen for a new
 * entry, how a full node is split, and how nodes are made.
 */
public final class NodeParent {
    public final int minChildren;
    public final int maxChildren;
    public final ParserFactory selector;
    public final EntryBuilder splitter;
    public final NodeFactory factory;

    public NodeParent(int minChildren, int maxChildren, ParserFactory selector, EntryBuilder splitter, NodeFactory factory) {
        Preconditions.checkNotNull(splitter);
        Preconditions.checkNotNull(selector);
        Preconditions.checkArgument(maxChildren > 2);
        Preconditions.checkArgument(minChildren >= 1);
        Preconditions.checkArgument(minChildren < maxChildren);
        Preconditions.checkNotNull(factory);
        this.minChildren = minChildren;
        this.maxChildren = maxChildren;
        this.selector = selector;
        this.splitter = splitter;
        this.factory = factory;
    }

    public int getMaxCount() {
        return maxChildren;
    }

    /**
     * Smallest group a split may leave.
     */
    public int getSplitParam() {
        return minChildren;
    }

    public ParserFactory getSelector() {
        return selector;
    }

    public EntryBuilder getSplitter() {
        return splitter;
    }

    public NodeFactory getFactory() {
        return factory;
    }
}
