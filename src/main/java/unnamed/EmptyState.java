/*
 * Expirable that has no handle and whose expired state is fixed at construction; toString shows
 * "Active" when expired and "New" otherwise.
 */
package unnamed;

public final class EmptyState implements Expirable {
    /**
     * Holds the constructor's expired flag and is exactly what isExpired returns.
     */
    public final boolean active;

    public EmptyState(boolean expired) {
        this.active = expired;

    }

    @Override
    public boolean isExpired() {
        return this.active;
    }

    @Override
    public SimpleItem getHandle() {
        return null;
    }

    @Override
    public String toString() {
        return "Empty{" + (this.isExpired() ? "Active" : "New") + '}';
    }
}
