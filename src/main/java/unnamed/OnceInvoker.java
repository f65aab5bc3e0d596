package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class OnceInvoker extends HandlerBase {
    public final Callback handler;
    public final static AtomicIntegerFieldUpdater invokedUpdater;

    /**
     * Must stay a volatile int named "_invoked" to match the updater created below.
     */
    private volatile int _invoked;


    public OnceInvoker(Callback handler) {
        this.handler = handler;
        this._invoked = 0;
    }

    @Override
    public Object invoke(Object o) {
        // The argument is cast to Throwable, so any other type throws ClassCastException.
        invokeOnce((Throwable) o);
        return VoidResult.INSTANCE;
    }

    @Override
    public void invokeOnce(Throwable cause) {
        // The 0-to-1 swap succeeds for exactly one caller, so the handler runs at most once.
        if (invokedUpdater.compareAndSet(this, 0, 1)) {
            this.handler.invoke(cause);
        }

    }

    static {
        invokedUpdater = AtomicIntegerFieldUpdater.newUpdater(OnceInvoker.class, "_invoked");
    }
}
