/*
 * Declares an abstract node that can sit in a coroutine lock-free linked list and acts as a
 * one-argument function, with a failure hook.
 */
package unnamed;

import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.internal.LockFreeLinkedListNode;

public abstract class ErrorCallback extends LockFreeLinkedListNode implements Function1 {
    public abstract void onFailure(Throwable throwable);
}
