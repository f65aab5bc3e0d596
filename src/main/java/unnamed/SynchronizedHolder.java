package unnamed;

public class SynchronizedHolder implements ValueHolder {
    public Object value = null;

    @Override
    public synchronized void setValue(Object obj) {
        this.value = obj;
    }

    public synchronized Object getValue() {
        return this.value;
    }
}
