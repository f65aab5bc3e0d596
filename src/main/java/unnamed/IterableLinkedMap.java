/*
 * Keeps key/value entries in insertion order in a doubly linked list of Node2 entries; key lookups
 * scan the list using equals. Iterators from iterator(), descendingIterator() and
 * forwardIterator() are registered as weak keys of iterators, and remove() calls onRemove on each
 * live one before unlinking, so an iterator on or bounded by the removed node moves to a
 * neighbour. Ascending and descending iterators fix their end node when created, while
 * ForwardIterator follows links as it goes and so also sees later appends.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class IterableLinkedMap implements Iterable {

    public Node2 head;
    public Node2 tail;
    /**
     * Weak keys let iterators that are no longer referenced drop out of removal notifications.
     */
    public final WeakHashMap iterators = new WeakHashMap();
    public int count = 0;

    public ForwardIterator forwardIterator() {
        ForwardIterator iterator = new ForwardIterator();
        this.iterators.put(iterator, false);
        return iterator;
    }

    public Map.Entry getHead() {
        return this.head;
    }

    public Map.Entry getTail() {
        return this.tail;
    }

    public Iterator descendingIterator() {
        DescendingIterator iterator = new DescendingIterator(this.tail, this.head);
        this.iterators.put(iterator, false);
        return iterator;
    }

    /**
     * Always adds a new tail node, even for a key already present; putIfAbsent is the path that
     * checks for one.
     */
    public Node2 append(Object key, Object value) {
        Node2 node = new Node2(key, value);
        ++this.count;
        if (this.tail == null) {
            this.head = this.tail = node;
            return node;
        } else {
            this.tail.next = node;
            node.prev = this.tail;
            return this.tail = node;
        }
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof IterableLinkedMap)) {
            return false;
        } else {
            IterableLinkedMap otherMap = (IterableLinkedMap)other;
            if (this.size() != otherMap.size()) {
                return false;
            } else {
                Iterator ownIterator = this.iterator();
                Iterator otherIterator = otherMap.iterator();

                // Walks both maps in order, so the same entries in a different order are unequal;
                // entries compare by key and value.
                do {
                    if (!ownIterator.hasNext() || !otherIterator.hasNext()) {
                        return !ownIterator.hasNext() && !otherIterator.hasNext();
                    }

                    Map.Entry entry = (Map.Entry)ownIterator.next();
                    Object otherEntry = otherIterator.next();
                    if (entry == null && otherEntry != null || entry != null && !entry.equals(otherEntry)) {
                        return false;
                    }
                } while(true);
            }
        }
    }

    /**
     * Returns the existing value without replacing it, or null after appending.
     */
    public Object putIfAbsent(Object key, Object value) {
        Node2 node = this.getNode(key);
        if (node != null) {
            return node.value;
        } else {
            this.append(key, value);
            return null;
        }
    }

    /**
     * Linear scan from head; the first match wins if append created duplicates.
     */
    public Node2 getNode(Object key) {
        for(Node2 node = this.head; node != null; node = node.next) {
            if (node.key.equals(key)) {
                return node;
            }
        }

        return null;
    }

    public Object remove(Object key) {
        Node2 node = this.getNode(key);
        if (node == null) {
            return null;
        } else {
            --this.count;
            // Listeners run before unlinking, while the node still has its prev and next links,
            // which onRemove uses to reach a neighbour.
            if (!this.iterators.isEmpty()) {
                Set listeners = this.iterators.keySet();
                Iterator listenerIterator = listeners.iterator();

                while(listenerIterator.hasNext()) {
                    RemovalListener listener = (RemovalListener) listenerIterator.next();
                    listener.onRemove(node);
                }
            }

            Node2 neighbour = node.prev;
            if (neighbour != null) {
                neighbour.next = node.next;
            } else {
                this.head = node.next;
            }

            neighbour = node.next;
            if (neighbour != null) {
                neighbour.prev = node.prev;
            } else {
                this.tail = node.prev;
            }

            node.next = null;
            node.prev = null;
            return node.value;}
    }

    public int hashCode() {
        int hash = 0;

        Map.Entry entry;
        // A sum of entry hashes does not depend on order, so maps that equals finds equal still
        // get equal hashes.
        for(Iterator iterator = this.iterator(); iterator.hasNext(); hash += entry.hashCode()) {
            entry = (Map.Entry)iterator.next();
        }

        return hash;
    }

    public Iterator iterator() {
        AscendingIterator iterator = new AscendingIterator(this.head, this.tail);
        this.iterators.put(iterator, false);
        return iterator;
    }

    public int size() {
        return this.count;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        Iterator iterator = this.iterator();

        while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();
            builder.append(entry.toString());
            if (iterator.hasNext()) {
                builder.append(", ");
            }
        }

        builder.append("]");
        return builder.toString();
    }

    public static class AscendingIterator extends BaseIterator {
        public AscendingIterator(Node2 start, Node2 end) {
            super(start, end);
        }

        /**
         * Used only when the end node is removed, to pull the end one step back toward the start.
         */
        public Node2 previous(Node2 node) {
            return node.prev;
        }

        public Node2 next2(Node2 node) {
            return node.next;
        }
    }

    public static class DescendingIterator extends BaseIterator {
        public DescendingIterator(Node2 start, Node2 end) {
            super(start, end);
        }

        /**
         * Mirror of AscendingIterator: starts at tail with head as the end, so next2 follows prev
         * and previous follows next.
         */
        public Node2 previous(Node2 node) {
            return node.next;
        }

        public Node2 next2(Node2 node) {
            return node.prev;
        }
    }

    public static class Node2 implements Map.Entry {
        public final Object key;
        public final Object value;
        public Node2 prev;
        public Node2 next;

        public Node2(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        public Object getKey() {
            return this.key;
        }

        public Object getValue() {
            return this.value;
        }

        public Object setValue(Object value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        public boolean equals(Object other) {
            if (other == this) {
                return true;
            } else if (!(other instanceof Node2)) {
                return false;
            } else {
                Node2 otherNode = (Node2)other;
                return this.key.equals(otherNode.key) && this.value.equals(otherNode.value);
            }
        }

        public int hashCode() {
            return this.key.hashCode() ^ this.value.hashCode();
        }

        public String toString() {
            return this.key + "=" + this.value;
        }
    }

    public abstract static class BaseIterator extends RemovalListener implements Iterator {
        public Node2 cursor;
        public Node2 end;

        public BaseIterator(Node2 start, Node2 end) {
            this.end = end;
            this.cursor = start;
        }

        @Override
        public void onRemove(Node2 removed) {
            // If cursor and end are both removed the iteration ends; a removed end moves one step
            // back; a removed cursor moves forward through advance, which works because the node
            // is still linked. Example: ascending over A, B, C with the cursor at B, removing B
            // moves the cursor to C.
            if (this.end == removed && removed == this.cursor) {
                this.cursor = this.end = null;
            }

            if (this.end == removed) {
                this.end = this.previous(this.end);
            }

            if (this.cursor == removed) {
                this.cursor = this.advance();
            }

        }

        /**
         * Returns the current node and moves on; after the end node advance gives null, so hasNext
         * turns false.
         */
        public Map.Entry next() {
            Node2 current = this.cursor;
            this.cursor = this.advance();
            return current;
        }

        public final Node2 advance() {
            Node2 curs = this.cursor;
            return curs != this.end && this.end != null ? this.next2(curs) : null;
        }

        public boolean hasNext() {
            return this.cursor != null;
        }

        public abstract Node2 previous(Node2 node);

        public abstract Node2 next2(Node2 node);
    }

    public abstract static class RemovalListener {
        public abstract void onRemove(Node2 removed);
    }

    /**
     * cursor holds the last returned node; atStart means nothing has been returned yet, or the
     * head was removed while being the cursor, so the next call starts from the current head.
     */
    public class ForwardIterator extends RemovalListener implements Iterator {
        public Node2 cursor;
        public boolean atStart = true;

        @Override
        public void onRemove(Node2 removed) {
            if (removed == this.cursor) {
                // Stepping back to the predecessor makes next() continue with the removed node's
                // successor. Example: after returning A as head, removing A sets atStart and
                // next() returns the new head B.
                this.atStart = (this.cursor = this.cursor.prev) == null;
            }

        }

        @Override
        public Map.Entry next() {
            if (this.atStart) {
                this.atStart = false;
                this.cursor = IterableLinkedMap.this.head;
            } else {
                this.cursor = this.cursor != null ? this.cursor.next : null;
            }

            return this.cursor;
        }

        public boolean hasNext() {
            if (this.atStart) {
                return IterableLinkedMap.this.head != null;
            } else {
                // Looks at the node after the last returned one at call time, so appends made
                // since are seen.
                return this.cursor != null && this.cursor.next != null;
            }
        }
    }
}
