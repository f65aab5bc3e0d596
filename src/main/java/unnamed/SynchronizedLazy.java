package unnamed;

import java.io.Serializable;

/**
 * Computes its value once on the first getValue, using double-checked locking on lock.
 */
public final class SynchronizedLazy implements ContactHolder, Serializable {
    public volatile Object _value;
    public final Object lock;
    public Callback3 initializer;

    @Override
    public Object getValue() {
        Object _v1 = this._value;
        if (_v1 != Uninitialized.INSTANCE) {
            return _v1;
        }
        // The value is checked again under the lock, because another thread may have set it
        // meanwhile. If invoke throws, the value stays uninitialized and the next call retries.
        synchronized (this.lock) {
            Object _v2 = this._value;
            if (_v2 != Uninitialized.INSTANCE) {
                return _v2;
            }
            Callback3 callback3 = this.initializer;
            Preconditions.checkNotNull(callback3);
            Object invoke = callback3.invoke();
            this._value = invoke;
            // The initializer is released once the value is stored.
            this.initializer = null;
            return invoke;
        }
    }

    public SynchronizedLazy(Callback3 initializer, Object lock) {
        Preconditions.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this._value = Uninitialized.INSTANCE;
        // Without a lock object, the instance locks on itself.
        this.lock = lock == null ? this : lock;
    }

    public SynchronizedLazy(Callback3 initializer, Object lock, int mask, ConstructorMarker4 marker) {
        // Bit 2 of mask means no lock was given.
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    @Override
    public boolean isReady() {
        return this._value != Uninitialized.INSTANCE;
    }

    @Override
    public String toString() {
        return isReady() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
