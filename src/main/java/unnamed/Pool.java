package unnamed;

/**
 * A hash set of pooled items (the extrusion vertex map), kept in pools itself; takeItems hands
 * all its items back as one chain, to be released to their own pool.
 */
public class Pool extends ListNode {
    public static class Item extends ListNode {
    }

    public final Item[] table;

    public Pool(int capacity) {
        this.table = new Item[capacity];
    }

    public ListNode takeItems() {
        ListNode chain = null;
        for (int i = 0; i < table.length; i++) {
            for (ListNode item = table[i]; item != null; ) {
                ListNode next = item.next;
                item.next = chain;
                chain = item;
                item = next;
            }
            table[i] = null;
        }
        return chain;
    }
}
