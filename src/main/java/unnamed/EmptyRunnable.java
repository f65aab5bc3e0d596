/*
 * A single shared Runnable whose run method does nothing at all.
 */
package unnamed;

public enum EmptyRunnable implements Runnable {
    INSTANCE;

    @Override
    public void run() {
    }
}
