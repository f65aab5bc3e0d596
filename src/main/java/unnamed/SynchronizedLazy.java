/*
 * Computes a value on first request by running the initializer under a lock, then serves the
 * cached value through the volatile field without locking; UNINITIALIZED_VALUE marks the unset
 * state.
 */
package unnamed;
import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;

public final class SynchronizedLazy implements ContactHolder, Serializable {
    public volatile Object _value;
    public final Object lock;
    public Function0 initializer;

    @Override
    public Object getValue() {
        Object _v1 = this._value;
        if (_v1 != UNINITIALIZED_VALUE.INSTANCE) {
            return _v1;
        }
        synchronized (this.lock) {
            // A second read under the lock catches a value stored by another thread between the
            // first check and acquiring the lock.
            Object _v2 = this._value;
            if (_v2 != UNINITIALIZED_VALUE.INSTANCE) {
                return _v2;
            }
            Function0 callback3 = this.initializer;
            Intrinsics.checkNotNull(callback3);
            Object invoke = callback3.invoke();
            this._value = invoke;
            // Clearing the initializer releases the objects it captured; if invoke throws, the
            // value stays unset and the next call retries.
            this.initializer = null;
            return invoke;
        }
    }

    public SynchronizedLazy(Function0 initializer, Object lock) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this._value = UNINITIALIZED_VALUE.INSTANCE;
        // With no lock given, the instance synchronizes on itself.
        this.lock = lock == null ? this : lock;
    }

    public SynchronizedLazy(Function0 initializer, Object lock, int mask, DefaultConstructorMarker marker) {
        // Bit 2 of mask marks the lock as omitted, so it becomes null and then defaults to this
        // instance.
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    @Override
    public boolean isReady() {
        return this._value != UNINITIALIZED_VALUE.INSTANCE;
    }

    @Override
    public String toString() {
        // Uses isReady so that printing never triggers initialization.
        return isReady() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
