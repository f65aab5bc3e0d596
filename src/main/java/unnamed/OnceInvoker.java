/*
 * Failure callback that passes a Throwable to a Kotlin handler at most once. A static
 * AtomicIntegerFieldUpdater switches the volatile _invoked flag from 0 to 1 with compareAndSet.
 * Only the first of repeated or concurrent onFailure calls reaches the handler.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class OnceInvoker extends ErrorCallback {
    public final kotlin.jvm.functions.Function1 handler;
    public final static AtomicIntegerFieldUpdater invokedUpdater;

    private volatile int _invoked;


    public OnceInvoker(kotlin.jvm.functions.Function1 handler) {
        this.handler = handler;
        this._invoked = 0;
    }

    @Override
    public Object invoke(Object o) {
        // The argument must be a Throwable; this path uses the same once-only guard.
        onFailure((Throwable) o);
        return kotlin.Unit.INSTANCE;
    }

    @Override
    public void onFailure(Throwable cause) {
        if (invokedUpdater.compareAndSet(this, 0, 1)) {
            this.handler.invoke(cause);
        }

    }

    static {
        invokedUpdater = AtomicIntegerFieldUpdater.newUpdater(OnceInvoker.class, "_invoked");
    }
}
