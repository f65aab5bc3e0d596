/*
 * Iterates lazily, depth first, over a tree of RouteNode and LeafNode, yielding only leaf entries
 * that pass a predicate. A stack of NodePosition frames holds the current child or item index at
 * each level. Route children whose getView value fails the predicate are skipped with their whole
 * subtree. Leaf entries are tested on provide(). hasNext and next share a one-item buffer filled
 * by prepare, so hasNext can be called any number of times without skipping entries, and each
 * iterator() call starts again from the root.
 */
package unnamed;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

public abstract class FilteredTraversal {

    public static Iterable<IndexEntry> filter(ChildNode root, Predicate f) {
        return new FilteredIterable(root, f);
    }

    public static final class FilteredIterator implements Iterator<IndexEntry> {

        public final Predicate predicate;
        public final Deque<NodePosition> stack;
        public IndexEntry current;

        public FilteredIterator(ChildNode root, Predicate predicate) {
            this.predicate = predicate;
            stack = new LinkedList<>();
            stack.push(new NodePosition(root, 0));
        }

        @Override
        public boolean hasNext() {
            prepare();
            return current != null;
        }

        public final void prepare() {
            // An entry is only fetched when the buffer is empty, so repeated hasNext calls keep
            // the same pending entry.
            if (current == null) {
                current = advance();
            }
        }

        @Override
        public IndexEntry next() {
            prepare();
            IndexEntry item = current;
            if (item == null) {
                throw new NoSuchElementException();
            }
            // Clearing the buffer makes the next prepare search past the entry just returned.
            current = null;
            return item;
        }

        public final IndexEntry advance() {
            while (!stack.isEmpty()) {
                NodePosition pos = stack.peek();
                // A top frame that reports isOutdated() is still worked on. Otherwise it is popped
                // and its parent moves on, and the loop ends with null when the stack empties.
                if (pos.isOutdated()) {
                    if (pos.getNode() instanceof RouteNode) {
                        descend(pos);
                    } else {
                        IndexEntry entry = scanLeaves(pos);
                        if (entry != null) {
                            return entry;
                        }
                    }
                } else {
                    pop();
                }
            }
            return null;
        }

        public final void pop() {
            stack.pop();
            // Increments the parent's position after the child frame is removed, so the parent
            // goes on to its next child instead of descending into the same one again.
            if (!stack.isEmpty()) {
                NodePosition parent = stack.peek();
                parent.setPosition(parent.getPosition() + 1);
            }
        }

        public final IndexEntry scanLeaves(NodePosition pos) {
            int position = pos.getPosition();
            LeafNode leaf = (LeafNode) pos.getNode();
            // do-while tests the item at the saved position before checking size. A match stores
            // position + 1, so the next call resumes just after the entry returned.
            do {
                IndexEntry entry = leaf.getItem(position);
                if (predicate.test(entry.provide())) {
                    position++;
                    pos.setPosition(position);
                    return entry;
                }
                position++;
            } while (position < leaf.size());
            // With no match, the position is left at leaf.size(), and advance keeps looping.
            pos.setPosition(position);
            return null;
        }

        public final void descend(NodePosition pos) {
            RouteNode node = (RouteNode) pos.getNode();
            ChildNode childNode = node.getChildAt(pos.getPosition());
            Object value = childNode.getView();
            // A rejected child is skipped by moving the parent's position. An accepted one gets a
            // new frame at 0, and the parent's position is only moved when that frame is popped.
            if (predicate.test(value)) {
                stack.push(new NodePosition(childNode, 0));
            } else {
                pos.setPosition(pos.getPosition() + 1);
            }
        }
    }

    public static final class FilteredIterable implements Iterable<IndexEntry> {

        public final ChildNode root;
        public final Predicate predicate;

        public FilteredIterable(ChildNode root, Predicate predicate) {
            this.root = root;
            this.predicate = predicate;
        }

        @Override
        public Iterator<IndexEntry> iterator() {
            return new FilteredIterator(root, predicate);
        }
    }
}
