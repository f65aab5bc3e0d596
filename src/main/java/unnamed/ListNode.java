package unnamed;

import java.util.Iterator;

/** Single linked list node.
 */
public abstract class ListNode {

    public ListNode next;

    /**
     * Appends {@code item} to the end of {@code chain} and returns the chain's head.
     */
    public static ListNode append(
            ListNode chain,
            ListNode item) {
        // item must be a single unlinked node. A node that already has a tail would bring that
        // tail into the chain.
        if (item.next != null)
            throw new IllegalArgumentException("'item' is list");

        // A null chain is the empty list, so item becomes the head.
        if (chain == null) {
            return item;
        } else {
            ListNode tail = chain;
            // Walks the whole chain, so appending costs time proportional to its length.
            while (tail.next != null)
                tail = tail.next;
            tail.next = item;
            return chain;
        }
    }

    /**
     * Returns the last node of {@code chain}, or null if the chain is empty.
     */
    public static ListNode last(ListNode chain) {
        ListNode lni = chain;

        while (lni != null) {
            if (lni.next == null) {
                return lni;
            }
            lni = lni.next;
        }

        return null;
    }

    /**
     * Puts {@code item} in front of {@code chain} and returns it as the new head.
     */
    public static ListNode prepend(
            ListNode chain,
            ListNode item) {
        if (item.next != null) {
            throw new IllegalArgumentException("'item' is a list");
        }

        item.next = chain;
        return item;
    }

    /**
     * Unlinks {@code remove} from {@code chain} and returns the resulting head.
     */
    public static ListNode remove2(ListNode chain, ListNode remove) {
        // Removing the head returns the second node as the new head. The removed node's next is
        // cleared so it can be added to a list again.
        if (remove == chain) {
            ListNode tail = remove.next;
            remove.next = null;
            return tail;
        } else {
            // If remove is not in the chain, the chain is returned unchanged.
            ListNode prev = chain;
            ListNode cur = chain.next;

            while (cur != null) {
                if (cur == remove) {
                    prev.next = remove.next;
                    remove.next = null;
                    break;
                }

                prev = cur;
                cur = cur.next;
            }
        }
        return chain;
    }

    /**
     * A chain of nodes that can also iterate over itself.
     */
    public static class NodeChain implements Iterable<ListNode>, Iterator<ListNode> {

        public ListNode head;

        /**
         * There is one cursor per chain, so only one iteration can run at a time.
         */
        public ListNode cursor;

        public void add(ListNode item) {
            head = append(head, item);
        }

        /**
         * Detaches and returns the whole chain.
         */
        public ListNode takeAll() {
            ListNode tmp = head;
            // Clearing the cursor also ends any iteration in progress.
            head = cursor = null;
            return tmp;
        }

        public ListNode getHead() {
            return head;
        }

        @Override
        public ListNode next() {
            ListNode item = cursor;
            if (item == null)
                throw new IllegalStateException("'cur' item is null");

            cursor = item.next;
            return item;
        }

        public void addFirst(ListNode item) {
            if (item.next != null)
                throw new IllegalArgumentException("item.next must be null");

            item.next = head;
            head = item;
        }

        @Override
        public boolean hasNext() {
            return cursor != null;
        }

        @Override
        public Iterator<ListNode> iterator() {
            // Returns this object and resets the shared cursor, so a nested loop over the same
            // chain restarts the outer one.
            cursor = head;
            return this;
        }

        /**
         * Removes the node last returned by {@link #next()}.
         */
        @Override
        public void remove() {
            // The node to remove is the one whose next is cursor, i.e. the node next() returned
            // last. The removed node's own next is not cleared.
            ListNode head = this.head;

            if (head.next == cursor) {
                this.head = head.next;
            } else {
                while (head.next.next != cursor)
                    head = head.next;
                head.next = cursor;
            }
        }
    }
}
