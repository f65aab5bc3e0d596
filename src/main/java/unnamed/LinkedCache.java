/*
 * Holds tiles in a doubly linked list with the newest at head. trimToSize evicts from tail until
 * count fits maxSize, resetting each evicted tile to CREATED with bitmap and data cleared. Every
 * method except getBaseSize synchronizes on the instance, keeping links, count and tile state
 * consistent across threads.
 */
package unnamed;

public class LinkedCache {

    public Node2 head;
    public Node2 tail;
    public int count;
    public int maxSize; // baseSize plus the bonus tiles, if enabled
    public int baseSize;

    /**
     * maxSize is 0 until setBaseSize runs, so trimming before that empties the list.
     */
    public synchronized void trimToSize() {
        while (this.count > this.maxSize) {
            Node2 oldTail = tail;
            if (oldTail == null) {
                break;
            }
            Tile toRemove = oldTail.value;
            Node2 newTail = oldTail.prev;
            tail = newTail;
            if (newTail != null) {
                newTail.next = null;
            } else {
                head = null;
            }
            count--;
            oldTail.prev = null;
            oldTail.next = null;
            if (toRemove != null) {
                toRemove.state = Tile.State.CREATED;
                toRemove.setBitmap(null);
                toRemove.setData(null);
            }
        }
    }

    /**
     * Only unlinks nodes; unlike eviction it leaves tile state, bitmap and data untouched.
     */
    public synchronized void clear() {
        Node2 n = head;
        while (n != null) {
            Node2 next = n.next;
            n.next = null;
            n.prev = null;
            n = next;
        }
        head = null;
        tail = null;
        count = 0;
    }

    public synchronized void resetPending() {
        Node2 n = head;
        while (n != null) {
            Tile t = n.value;
            // Downloaded tiles keep their state; any other tile goes back to CREATED.
            if (t != null && t.state != Tile.State.DOWNLOADED) {
                t.state = Tile.State.CREATED;
            }
            n = n.next;
        }
    }

    /**
     * Removes only the first node matching column, row and zoom and returns its tile, or null if
     * none matches.
     */
    public synchronized Tile remove(int x, int y, int zoom) {
        Node2 n = head;
        while (n != null) {
            Tile node = n.value;
            if (node.column == x && node.row == y && node.zoom == zoom) {
                if (n.prev != null) {
                    n.prev.next = n.next;
                    if (n.next != null) n.next.prev = n.prev;
                    else tail = n.prev;
                } else {
                    head = n.next;
                    if (n.next != null) n.next.prev = null;
                    else tail = null;
                }
                n.next = null;
                n.prev = null;
                count--;
                return node;
            }
            n = n.next;
        }
        return null;
    }

    public int getBaseSize() {
        return baseSize;
    }

    /**
     * Inserts at head without checking for duplicates or trimming, so count can exceed maxSize
     * until trimToSize is called.
     */
    public synchronized void add(Tile t) {
        Node2 n = new Node2();
        n.value = t;
        if (head == null) {
            tail = n;
        } else {
            head.prev = n;
            n.next = head;
        }

        head = n;
        count++;
    }

    public synchronized void reset() {
        Node2 node = head;
        while (node != null) {
            Tile tile = node.value;
            if (tile != null) {
                // Column -1 keeps remove from matching these tiles by any non-negative column.
                tile.column = -1;
                tile.state = Tile.State.CREATED;
                tile.setBitmap(null);
                tile.setData(null);
                tile.parent = null;
            }
            node = node.next;
        }
    }

    public synchronized void setBaseSize(int size, boolean includeBonus) {
        this.baseSize = size;
        if (includeBonus) {
            // The rounded square root gives the side of the square grid, e.g. 16 tiles gives 4 and
            // 25 gives 5.
            int dimensionSize = (int) (Math.sqrt(size) + 0.5);

            int odd = dimensionSize % 2;
            int bonusSize = dimensionSize / 2 + odd;
            int extraBonusSize = dimensionSize / 4 + odd;

            int bonusSize2 = bonusSize * bonusSize;
            int extraBonusSize2 = extraBonusSize * extraBonusSize;

            // For 16: bonus 2 and extra 1, so 16+4+1 = 21; for 25 the odd side adds one to each,
            // bonus 3 and extra 2, giving 25+9+4 = 38.
            this.maxSize = size + bonusSize2 + extraBonusSize2;
        } else {
            this.maxSize = size;
        }
    }

    public static class Node2 {
        public Tile value;
        public Node2 prev;
        public Node2 next;
    }
}
