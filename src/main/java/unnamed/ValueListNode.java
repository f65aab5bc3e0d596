/*
 * Static helpers for a singly linked list of values that match by reference identity (==), not
 * equals; push and remove3 return the head that the caller must keep.
 */
package unnamed;

/**
 * Singly linked list node that holds a value.
 */
public class ValueListNode extends ListNode {

	public final Object value;

	public ValueListNode(Object value) {
		this.value = value;
	}

	public static ValueListNode find(ValueListNode list, Object target) {
		while (list != null) {
			if (list.value == target) {
				return list;
			}
			list = (ValueListNode) list.next;
		}

		return null;
	}

	public static ValueListNode push(ValueListNode list, Object node) {
		ValueListNode newNode = new ValueListNode(node);
		newNode.next = list;

		return newNode;
	}
	
	public static ValueListNode remove3(ValueListNode head, Object node) {
		ValueListNode p1, p2, newHead = head;

		// head must be non-null; only the first matching node is unlinked, and a match at the head
		// returns its successor.
		if (head.value == node)  {
			return (ValueListNode) head.next;
		}

		p1 = head;

		p2 = (ValueListNode) p1.next;

		while (p2 != null) {

			if (p2.value == node) {
				p1.next = p2.next;
				break;
			}

			p1 = p2;

			p2 = (ValueListNode) p2.next;
		}

		return newHead;
	}

}
