/*
 * Immutable record of a finished cancellable continuation: its result, an optional cancel handler,
 * an optional onCancellation callback, an idempotent-resume token and the cancellation cause.
 * isCancelled is true exactly when a cause is present. invokeHandlers passes a throwable back to
 * the owning CancellableContinuationImpl so that it runs the stored handlers. copy resolves a
 * bitmask of defaulted arguments against an existing instance and then calls copyWith, which
 * builds a new instance. equals and hashCode both cover the same five fields, so they stay
 * consistent.
 */
package unnamed;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlinx.coroutines.CancelHandler;
import kotlinx.coroutines.CancellableContinuationImpl;
import kotlin.jvm.functions.Function1;

public final class CompletedState {
    public final Object result;
    public final CancelHandler cancelHandler;
    public final Function1 onCancellation;
    public final Object idempotentResume;
    public final Throwable cancelCause;

    public CompletedState(Object result, CancelHandler cancelHandler, Function1 onCancellation, Object idempotentResume, Throwable cancelCause) {
        this.result = result;
        this.cancelHandler = cancelHandler;
        this.onCancellation = onCancellation;
        this.idempotentResume = idempotentResume;
        this.cancelCause = cancelCause;
    }


    /**
     * Each set bit in mask replaces the matching argument with the field from completedState: 1 is
     * result, 2 is cancelHandler, 4 is onCancellation, 8 is idempotentResume and 16 is
     * cancelCause. For example, mask 17 (1|16) keeps the passed handler, callback and resume token
     * but takes result and cancelCause from the original. The marker argument is never read.
     */
    public static CompletedState copy(CompletedState completedState, Object result, CancelHandler cancelHandler, Function1 onCancellation, Object idempotentResume, Throwable cancelCause, int mask, Object marker) {
        if ((mask & 1) != 0) {
            result = completedState.result;
        }
        if ((mask & 2) != 0) {
            cancelHandler = completedState.cancelHandler;
        }
        CancelHandler resolvedHandler = cancelHandler;
        if ((mask & 4) != 0) {
            onCancellation = completedState.onCancellation;
        }
        Function1 resolvedOnCancellation = onCancellation;
        if ((mask & 8) != 0) {
            idempotentResume = completedState.idempotentResume;
        }
        Object resolvedResume = idempotentResume;
        if ((mask & 16) != 0) {
            cancelCause = completedState.cancelCause;
        }
        return completedState.copyWith(result, resolvedHandler, resolvedOnCancellation, resolvedResume, cancelCause);
    }

    public final CompletedState copyWith(Object result, CancelHandler cancelHandler, Function1 onCancellation, Object idempotentResume, Throwable cancelCause) {
        return new CompletedState(result, cancelHandler, onCancellation, idempotentResume, cancelCause);
    }

    public final boolean isCancelled() {
        return this.cancelCause != null;
    }

    /**
     * Runs cancelHandler first and onCancellation second, skipping whichever is null. The same
     * throwable goes to both, and each is dispatched through the continuation rather than called
     * directly.
     */
    public final void invokeHandlers(CancellableContinuationImpl cancellableContinuation, Throwable th) {
        CancelHandler cancelHandler = this.cancelHandler;
        if (cancelHandler != null) {
            cancellableContinuation.callCancelHandler(cancelHandler, th);
        }
        Function1 function1 = this.onCancellation;
        if (function1 != null) {
            cancellableContinuation.callOnCancellation(function1, th);
        }
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CompletedState)) {
            return false;
        }
        CompletedState completedState = (CompletedState) obj;
        return Intrinsics.areEqual(this.result, completedState.result) && Intrinsics.areEqual(this.cancelHandler, completedState.cancelHandler) && Intrinsics.areEqual(this.onCancellation, completedState.onCancellation) && Intrinsics.areEqual(this.idempotentResume, completedState.idempotentResume) && Intrinsics.areEqual(this.cancelCause, completedState.cancelCause);
    }

    public int hashCode() {
        Object result = this.result;
        // Folds the five fields in declaration order with multiplier 31, and a null field
        // contributes 0.
        int resultHash = (result == null ? 0 : result.hashCode()) * 31;
        CancelHandler cancelHandler = this.cancelHandler;
        int handlerHash = (resultHash + (cancelHandler == null ? 0 : cancelHandler.hashCode())) * 31;
        Function1 function1 = this.onCancellation;
        int cancellationHash = (handlerHash + (function1 == null ? 0 : function1.hashCode())) * 31;
        Object resume = this.idempotentResume;
        int resumeHash = (cancellationHash + (resume == null ? 0 : resume.hashCode())) * 31;
        Throwable th = this.cancelCause;
        return resumeHash + (th != null ? th.hashCode() : 0);
    }

    public String toString() {
        // The printed label is CompletedContinuation, not the class name, so log searches must use
        // that string.
        return "CompletedContinuation(result=" + this.result + ", cancelHandler=" + this.cancelHandler + ", onCancellation=" + this.onCancellation + ", idempotentResume=" + this.idempotentResume + ", cancelCause=" + this.cancelCause + ')';
    }

    /**
     * Defaulting constructor. Mask bits 2, 4, 8 and 16 force cancelHandler, onCancellation,
     * idempotentResume and cancelCause to null. Bit 1 is not checked, so result is always taken as
     * given. For example, mask 30 keeps only result and leaves every other field null.
     */
    public CompletedState(Object result, CancelHandler cancelHandler, Function1 onCancellation, Object idempotentResume, Throwable cancelCause, int mask, DefaultConstructorMarker constructorMarker) {
        this(result, (mask & 2) != 0 ? null : cancelHandler, (mask & 4) != 0 ? null : onCancellation, (mask & 8) != 0 ? null : idempotentResume, (mask & 16) != 0 ? null : cancelCause);
    }
}
