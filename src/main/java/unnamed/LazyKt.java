/*
 * Rejects a null initializer, then wraps it in a SynchronizedLazy returned as a ContactHolder.
 */
package unnamed;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public abstract class LazyKt {
	public static ContactHolder lazy(Function0 initializer){
		Intrinsics.checkNotNullParameter(initializer, "initializer");
		return new SynchronizedLazy(initializer, null, 2, null);
	}
}
