package unnamed;

import android.os.CancellationSignal;

/**
 * Helper for dealing with cancellation of asynchronous or long running operations.
 *
 */
public final class CancelSignalHelper {
    public boolean mIsCanceled;
    public OnCancelListener mOnCancelListener;
    /**
     * Must hold a CancellationSignal, since cancelSignal casts to it.
     */
    public Object mCancellationSignalObj;
    public boolean cancelInProgress;

    /**
     * Cancels the operation and signals the cancellation listener.
     */
    public void cancel() {
        final Object cancellationObj;
        final OnCancelListener listener;
        // State is captured under the lock, and the callbacks then run without holding the
        // monitor.
        synchronized (this) {
            if (mIsCanceled) {
                return;
            }
            mIsCanceled = true;
            // While this is set, setOnCancelListener waits, so a listener cannot be swapped out
            // while callbacks are running.
            cancelInProgress = true;
            listener = mOnCancelListener;
            cancellationObj = mCancellationSignalObj;
        }

        try {
            if (listener != null) {
                listener.onCancel();
            }
            if (cancellationObj != null) {
                SignalCompat.cancelSignal(cancellationObj);
            }
        } finally {
            // Cleared in finally so waiting threads wake even if a callback throws.
            synchronized (this) {
                cancelInProgress = false;
                notifyAll();
            }
        }
    }

    /**
     * Sets the cancellation listener to be called when canceled.
     * <p>
     * This method is intended to be used by the recipient of a cancellation signal.
     * If {@link CancelSignalHelper#cancel()} has already been called, then the provided
     * listener is invoked immediately.
     * </p><p>
     * This method is guaranteed that the listener will not be called after it
     * has been removed.
     * </p>
     *
     * @param listener The cancellation listener, or null to remove the current listener.
     */
    public void setOnCancelListener(OnCancelListener listener) {
        synchronized (this) {
            // The caller must hold this monitor because wait requires it. Interrupts are swallowed
            // and the wait continues.
            waitForCallbacks();

            if (mOnCancelListener == listener) {
                return;
            }
            mOnCancelListener = listener;
            if (!mIsCanceled || listener == null) {
                return;
            }
        }
        // Reached only when already canceled and a new non-null listener was set, and it runs
        // outside the lock.
        listener.onCancel();
    }

    public final void waitForCallbacks() {
        while (cancelInProgress) {
            try {
                wait();
            } catch (InterruptedException ignored) {
            }
        }
    }

    public abstract static class SignalCompat {
        public static void cancelSignal(Object signal) {
            ((CancellationSignal) signal).cancel();
        }

        public static CancellationSignal createSignal() {
            return new CancellationSignal();
        }
    }

    /**
     * Listens for cancellation.
     */
    public interface OnCancelListener {
        void onCancel();
    }
}
