/*
 * A sentinel head node anchors a doubly linked ring of per-key nodes, keyToNode finds a key's node
 * directly, and each node holds a stack of values. get moves its key's node next to head, put
 * places a new node just before head, and removeLeastRecent walks backward from head.prev, so
 * nodes touched by get are drained last. A key equal to one already mapped is released, and the
 * mapped key stays the one retained.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps keys to groups of values, kept in a circular list ordered by access.
 */
public class GroupedLruCache {
    public final Node2 head = new Node2();
    public final Map keyToNode = new HashMap();

    /**
     * A miss still creates and maps an empty node for the key; the result is null when the node
     * has no values, else its most recently added value.
     */
    public Object get(ReusableKey key) {
        Node2 node = (Node2 )this.keyToNode.get(key);
        if (node == null) {
            node = new Node2(key);
            this.keyToNode.put(key, node);
        } else {
            key.release();
        }
        this.moveToFront(node);
        return node.removeLast();
    }

    public final void moveToFront(Node2 node) {
        // A fresh node points to itself, so unlinking it changes nothing.
        unlink(node);
        node.prev = this.head;
        node.next = this.head.next;
        link(node);
    }

    /**
     * The node lands between head.prev and head, the end that removeLeastRecent reaches first.
     */
    public final void insertAtFront(Node2 node) {
        unlink(node);
        node.prev = this.head.prev;
        node.next = this.head;
        link(node);
    }

    public void put(ReusableKey key, Object value) {
        Node2 node = (Node2 )this.keyToNode.get(key);
        if (node == null) {
            node = new Node2(key);
            this.insertAtFront(node);
            this.keyToNode.put(key, node);
        } else {
            key.release();
        }
        node.add(value);
    }

    /**
     * Empty nodes met on the way are unlinked, unmapped and have their keys released; returns null
     * once the walk reaches head.
     */
    public Object removeLeastRecent() {
        Node2 last = this.head.prev;
        while (!last.equals(this.head)) {
            Object removed = last.removeLast();
            if (removed != null) {
                return removed;
            }
            unlink(last);
            this.keyToNode.remove(Node2.keyOf(last));
            ((ReusableKey)Node2.keyOf(last)).release();
            // unlink leaves the node's own prev pointer intact, so the walk can still step back
            // from it.
            last = last.prev;
        }

        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("GroupedLinkedMap( ");
        boolean hasAtLeastOneItem = false;
        for (Node2 current = this.head.next; !current.equals(this.head); current = current.next) {
            hasAtLeastOneItem = true;
            sb.append('{').append(Node2.keyOf(current)).append(':').append(current.size()).append("}, ");
        }
        if (hasAtLeastOneItem) {
            // Drops the trailing comma and space after the last entry.
            sb.delete(sb.length() - 2, sb.length());
        }
        return sb.append(" )").toString();
    }

    public static void unlink(Node2 node) {
        node.prev.next = node.next;
        node.next.prev = node.prev;
    }

    public static void link(Node2 node) {
        node.next.prev = node;
        node.prev.next = node;
    }

    public static class Node2 {
        public final Object key;
        /**
         * A new node links to itself, which is the empty ring for the head sentinel.
         */
        public Node2 prev = this;
        public Node2 next = this;
        public List values;

        public Node2() {
            this(null);
        }

        public static Object keyOf(Node2 node) {
            return node.key;
        }

        public Node2(Object key) {
            this.key = key;
        }

        public void add(Object value) {
            if (this.values == null) {
                this.values = new ArrayList();
            }
            this.values.add(value);
        }

        public Object removeLast() {
            int valueCount = this.size();
            return valueCount > 0 ? this.values.remove(valueCount - 1) : null;
        }

        public int size() {
            return this.values != null ? this.values.size() : 0;
        }
    }
}
