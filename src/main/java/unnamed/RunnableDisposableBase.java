package unnamed;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A disposable holding one value; the first dispose() takes the value out and hands it to
 * onValue, later calls do nothing.
 */
public abstract class RunnableDisposableBase extends AtomicReference<Object> implements Disposable {

    public RunnableDisposableBase(Object value) {
        super(Objects2.requireNonNull(value, "value is null"));
    }

    public abstract void onValue(Object value);

    @Override
    public final void dispose() {
        Object value = get();
        if (value != null) {
            value = getAndSet(null);
            if (value != null) onValue(value);
        }
    }

    @Override
    public final boolean isDisposed() {
        return get() == null;
    }
}
