/*
 * Owns one coroutine: the constructor creates it without starting it, and onStart launches it
 * cancellably with this object as the completion.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

public final class CoroutineOwner extends AbstractScopedJob {
    public final Continuation job;

    public CoroutineOwner(CoroutineContext parentContext, Function2 block) {
        super(parentContext, false);
        // This object serves as both the block's receiver and the continuation that receives its
        // result.
        this.job = kotlin.coroutines.intrinsics.IntrinsicsKt.createCoroutineUnintercepted(block, this, this);
    }

    @Override
    public void onStart() {
        kotlinx.coroutines.intrinsics.CancellableKt.startCoroutineCancellable(this.job, this);
    }
}
