package unnamed;

/**
 * Singly linked list node that holds a value.
 */
public class ListNode2 extends ListNode {

	public final Object value;

	public ListNode2(Object value) {
		this.value = value;
	}

	/**
	 * Compares values by identity, not equals.
	 */
	public static ListNode2 find(ListNode2 list, Object target) {
		while (list != null) {
			if (list.value == target) {
				return list;
			}
			list = (ListNode2) list.next;
		}

		return null;
	}

	/**
	 * Returns the new head, which callers must keep.
	 */
	public static ListNode2 push(ListNode2 list, Object node) {
		ListNode2 newNode = new ListNode2(node);
		newNode.next = list;

		return newNode;
	}
	
	/**
	 * head must be non-null. Removes only the first identical value and returns head.next if head
	 * matched.
	 */
	public static ListNode2 remove3(ListNode2 head, Object node) {
		ListNode2 p1, p2, newHead = head;

		if (head.value == node)  {
			return (ListNode2) head.next;
		}

		p1 = head;

		p2 = (ListNode2) p1.next;

		while (p2 != null) {

			if (p2.value == node) {
				p1.next = p2.next;
				break;
			}

			p1 = p2;

			p2 = (ListNode2) p2.next;
		}

		return newHead;
	}

}
