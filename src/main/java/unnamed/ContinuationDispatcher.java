/*
 * Base class for coroutine dispatchers. It registers itself in a context as the
 * ContinuationInterceptor element and wraps each intercepted continuation in a ContinuationState
 * bound to this dispatcher. Subclasses supply dispatch to run blocks. The Companion key lets
 * polymorphic context lookups return a dispatcher through KeyCaster, which yields null for
 * elements that are not dispatchers. limitedParallelism checks the count first and then wraps this
 * dispatcher in a BoundedExecutor, so the cap is layered over the same underlying dispatch.
 */
package unnamed;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.AbstractCoroutineContextKey;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;

public abstract class ContinuationDispatcher extends AbstractCoroutineContextElement implements ContinuationInterceptor {
  public static final Key2 Companion = new Key2(null);

  public abstract void dispatch(CoroutineContext context, Runnable block);

  public ContinuationDispatcher() {
    // Registering under the interceptor key is what lets get and minusKey find or remove this
    // element in a context.
    super(ContinuationInterceptor.Key);
  }

  public ContinuationDispatcher limitedParallelism(int parallelism) {
    kotlinx.coroutines.internal.LimitedDispatcherKt.checkParallelism(parallelism);
    return new BoundedExecutor(this, parallelism);
  }

  @Override
  public final void releaseInterceptedContinuation(Continuation continuation) {
    ((ContinuationState)continuation).release();
  }

  @Override
  public CoroutineContext.Element get(CoroutineContext.Key key) {
    return ContinuationInterceptor.DefaultImpls.get(this, key);
  }

  /**
   * The default of true sends every resume through dispatch; a subclass can override this to
   * decide per context.
   */
  public boolean isDispatchNeeded(CoroutineContext context) {
    return true;
  }

  @Override
  public CoroutineContext minusKey(CoroutineContext.Key key) {
    return ContinuationInterceptor.DefaultImpls.minusKey(this, key);
  }

  @Override
  public final Continuation interceptContinuation(Continuation continuation) {
    return new ContinuationState(this, continuation);
  }

  @Override
  public String toString() {
    return kotlinx.coroutines.DebugStringsKt.getClassSimpleName(this) + "@" + kotlinx.coroutines.DebugStringsKt.getHexAddress(this);
  }
  public static final class Key2 extends AbstractCoroutineContextKey {
    /**
     * The marker is ignored; this overload just delegates to the no-argument constructor.
     */
    public Key2(DefaultConstructorMarker marker) {
      this();
    }

    public Key2() {
      // A lookup by this key first matches the interceptor element, then the caster narrows it to
      // a dispatcher or null.
      super(ContinuationInterceptor.Key, KeyCaster.INSTANCE);
    }

    // Casts a context element to a dispatcher, or null when it is none
    public static final class KeyCaster extends Lambda implements Function1 {
      public static final KeyCaster INSTANCE = new KeyCaster();

      public KeyCaster() {
        super(1);
      }

      public final ContinuationDispatcher asDispatcher(CoroutineContext.Element element) {
        return element instanceof ContinuationDispatcher ? (ContinuationDispatcher)element : null;
      }

      @Override
      public Object invoke(Object obj) {
        return asDispatcher((CoroutineContext.Element)obj);
      }
    }
  }
}
