package unnamed;

/**
 * Pool of reusable {@link ListNode} objects. {@link #obtain()} reuses a pooled
 * node when one is available and creates a new one otherwise. Nodes are given
 * back with {@link #recycle(ListNode)} or {@link #recycleAll(ListNode)}.
 */
public abstract class NodePool {
    /** The head node. */
    public ListNode head;

    /** The number of pooled nodes. */
    public int size;

    /** The maximum number of nodes the pool holds. */
    public final int maxSize;

    /** Whether nodes are validated before they are pooled. */
    public final boolean validate;

    /**
     * Creates a new pool that validates its nodes.
     *
     * @param max the maximum number of objects to pool
     */
    public NodePool(int max) {
        // Validation is on by default, so nodes that fail isValid are released instead of pooled.
        this(max, true);
    }

    /**
     * Creates a new pool.
     *
     * @param max the maximum number of objects to pool
     * @param validate whether nodes are checked with {@link #isValid(ListNode)}
     * before they are pooled; invalid nodes are released instead
     */
    public NodePool(int max, boolean validate) {
        this.maxSize = max;
        this.size = 0;
        this.validate = validate;
    }

    /**
     * Creates a new node when the pool is empty.
     */
    public abstract ListNode create();

    /**
     * @param node the node to check
     * @return true if this node can be put back into the pool for reuse.
     */
    public abstract boolean isValid(ListNode node);

    /**
     * Empties the pool without releasing its nodes.
     */
    public void reset(int min) {
        // The argument is not used. Nodes still in the list are dropped without release being
        // called.
        this.size = 0;
        this.head = null;
    }

    /**
     * Releases every node held by the pool.
     */
    public synchronized void releaseAll() {
        // Each node is released before head moves past it. The loop ends with head null.
        while (this.head != null) {
            this.release(this.head);
            this.head = this.head.next;
        }
        this.size = 0;
    }

    /**
     * Releases a node that is not kept in the pool. Does nothing by default.
     */
    public void release(ListNode node) {
    }

    /**
     * Obtain the next free node in the pool. If there are no free nodes this
     * method will create a new one.
     *
     * @return a free node in the pool
     */
    public ListNode obtain() {
        // Pops from the front under the pool lock. create() is also called under the lock when the
        // list is empty.
        synchronized (this) {
            ListNode element = this.head;
            if (element != null) {
                this.size--;
                this.head = element.next;
                // Unlinks the node so the caller cannot reach the rest of the pool through next.
                element.next = null;
                return element;
            }
            return this.create();
        }
    }

    /**
     * Try to recycle the node into the pool. If the pool is not full the node
     * is attached to the front of the pool, otherwise it is released when
     * validation is enabled.
     *
     * @param element the node to attach to the pool.
     * @return always <code>null</code>
     */
    public ListNode recycle(ListNode element) {
        if (element == null) {
            return null;
        }

        // An invalid node is released and never pooled, whatever the free space.
        if (validate && (!isValid(element))) {
            release(element);
            return null;
        }

        // Pushes onto the front, so the most recently recycled node is the next one obtained.
        synchronized (this) {
            if ((size < maxSize)) {
                size++;
                element.next = head;
                this.head = element;
                return null;
            }
        }

        // When the pool is full and validation is off, the node is neither pooled nor released.
        if (validate) {
            release(element);
        }

        return null;
    }

    /**
     * Try and recycle all the nodes connected via the next pointer.
     *
     * @param element the first element in a list of elements.
     * @return always <code>null</code>
     */
    public ListNode recycleAll(ListNode element) {

        /* no nodes to recycle */
        if (element == null) {
            return null;
        }

        // more than max, just release them all
        if (this.size > maxSize) {
            while (element != null) {
                if (validate) {
                    isValid(element);
                    release(element);
                }
                element = element.next;
            }
            return null;
        }

        // try recycle all
        synchronized (this) {
            ListNode next;
            while (element != null) {
                // next is read before element.next is overwritten by the push below. The chain
                // ends up at the front of the pool in reverse order.
                next = element.next;
                if (validate && (!isValid(element))) {
                    release(element);
                } else if (size < maxSize) {
                    size++;
                    element.next = this.head;
                    this.head = element;
                } else if (validate) {
                    release(element);
                }
                element = next;
            }
        }
        return null;
    }
}
