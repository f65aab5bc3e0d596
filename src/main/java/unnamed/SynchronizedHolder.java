/*
 * A ValueHolder typed to Object whose setter and getter lock on the instance, so a value written
 * by one thread is visible to another thread that reads it.
 */
package unnamed;

public class SynchronizedHolder extends ValueHolder {
    public SynchronizedHolder() {
        super(Object.class);
    }

    @Override
    public synchronized void setValue(Object obj) {
        this.value = obj;
    }

    public synchronized Object getValue() {
        return this.value;
    }
}
