/*
 * Extends Kotlin's Continuation with start, dispatch, transform and finish operations that take
 * untyped values and Lambda callbacks.
 */
package unnamed;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.Lambda;

public interface Dispatcher2 extends Continuation {
   void start(Lambda callback);

   void dispatch(Object value, Lambda callback);

   Object transform(Object value, Object tag, Lambda callback);

   void finish(Object value);
}
