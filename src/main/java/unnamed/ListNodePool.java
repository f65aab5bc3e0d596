/*
 * Keeps released nodes on a singly linked free list starting at head, and hands them back out
 * before creating new ones.
 */
package unnamed;

public abstract class ListNodePool {
	public ListNode head;
	public abstract ListNode createNode();
	public boolean isReusable(ListNode node) { return true; }
    public ListNode acquire() {
        ListNode result;
        if (head == null) {
            result = createNode();
        } else {
            result = head;
            head = result.next;
            // Detaching next keeps the caller from receiving the rest of the free list.
            result.next = null;
        }
        return result;
    }

    public ListNode release(ListNode node) {
        if (node == null) { return null; }
        // Nodes the subclass rejects are dropped, and the method always returns null.
        if (!isReusable(node)) { return null; }
        node.next = head;
        head = node;
        return null;
    }

    public ListNode concat(ListNode tail, ListNode list) {
        if (list == null) { return tail; }
        isReusable(list);
        return ListNode.remove2(tail, list);
    } 

    public ListNode releaseAll(ListNode start) {
        ListNode current = start;
        if (current == null) {
            return null;
        }
        while (current != null) {
            // next is read before relinking because pushing the node onto the free list overwrites
            // it.
            ListNode next = current.next;
            isReusable(current);
            current.next = head;
            head = current;
            current = next;
        }
        return null;
    }
}
