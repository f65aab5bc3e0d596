/*
 * Resumes a coroutine continuation with a result, either through its dispatcher or directly on the
 * calling thread's event loop. dispatchResume does the work and dispatchResume$default fills in an
 * omitted cancellation handler.
 */
package unnamed;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.EventLoop;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.internal.DispatchedContinuation;
import kotlinx.coroutines.internal.ThreadContextKt;

public abstract class ResumeUtilKt {
   /**
    * Marker objects labelled UNDEFINED and REUSABLE_CLAIMED, created once in the static block.
    */
   public static final BracketedString undefinedSymbol;
   public static final BracketedString reusableClaimedSymbol;

   static {
      undefinedSymbol = new BracketedString("UNDEFINED");
      reusableClaimedSymbol = new BracketedString("REUSABLE_CLAIMED");
   }

   public static final BracketedString getUndefinedSymbol() {
      return undefinedSymbol;
   }

   /**
    * For a DispatchedContinuation the result and handler are first turned into a state value; a
    * continuation of any other type is resumed directly with the raw result.
    */
   public static final void dispatchResume(Continuation continuation, Object result, Function1 onCancellation) {
      if (continuation instanceof DispatchedContinuation) {
         DispatchedContinuation dispatched = (DispatchedContinuation) continuation;
         Object state = kotlinx.coroutines.CompletionStateKt.toState(result, onCancellation);
         // When the dispatcher needs a dispatch, the state and resume mode 1 are stored on the
         // continuation and it is handed to the dispatcher to run later.
         if (dispatched.dispatcher.isDispatchNeeded(dispatched.getContext())) {
            dispatched._state = state;
            dispatched.resumeMode = 1;
            dispatched.dispatcher.dispatch(dispatched.getContext(), dispatched);
         } else {
            EventLoop eventLoop = kotlinx.coroutines.ThreadLocalEventLoop.INSTANCE.getEventLoop$kotlinx_coroutines_core();
            // If an unconfined loop is already running on this thread, the continuation is queued
            // to that loop rather than resumed inside the current call.
            if (eventLoop.isUnconfinedLoopActive()) {
               dispatched._state = state;
               dispatched.resumeMode = 1;
               eventLoop.dispatchUnconfined(dispatched);
            } else {
               // The use count raised here is lowered once on each path: at the end, or just
               // before a fatal exception is rethrown.
               eventLoop.incrementUseCount(true);
               try {
                  Job job = dispatched.getContext().get(Job.Key);
                  // An inactive job turns the resume into a failure carrying the job's
                  // CancellationException, after the state and cause are passed to
                  // cancelCompletedResult.
                  if (job != null && !job.isActive()) {
                     CancellationException cause = job.getCancellationException();
                     dispatched.cancelCompletedResult$kotlinx_coroutines_core(state, cause);
                     // A failed kotlin.Result is passed boxed as the Result.Failure itself.
                     dispatched.resumeWith(kotlin.ResultKt.createFailure(cause));
                  } else {
                     Continuation inner = dispatched.continuation;
                     Object countOrElement = dispatched.countOrElement;
                     CoroutineContext context = inner.getContext();
                     // The continuation's thread context elements are installed for the resume and
                     // restored in the finally block even when it throws.
                     Object oldValue = ThreadContextKt.updateThreadContext(context, countOrElement);
                     if (oldValue != ThreadContextKt.NO_THREAD_ELEMENTS) {
                        kotlinx.coroutines.CoroutineContextKt.updateUndispatchedCompletion(inner, context, oldValue);
                     }
                     try {
                        dispatched.continuation.resumeWith(result);
                        Unit unit = Unit.INSTANCE;
                     } finally {
                        ThreadContextKt.restoreThreadContext(context, oldValue);
                     }
                  }
                  // run the unconfined tasks queued meanwhile
                  while (eventLoop.processUnconfinedEvent()) {
                  }
               } catch (Throwable e) {
                  try {
                     // Any throwable from the resume or the queued tasks goes to
                     // handleFatalException; if that throws too, the use count is lowered before
                     // rethrowing because the final decrement would be skipped.
                     dispatched.handleFatalException(e, null);
                  } catch (Throwable fatal) {
                     eventLoop.decrementUseCount(true);
                     throw fatal;
                  }
               }
               eventLoop.decrementUseCount(true);
            }
         }
      } else {
         continuation.resumeWith(result);
      }
   }

   public static void dispatchResume$default(Continuation continuation, Object result, Function1 onCancellation, int mask, Object marker) {
      Function1 handler = onCancellation;
      // Bit 2 of the mask marks onCancellation as omitted, so mask 2 resumes with a null handler
      // and mask 0 keeps the given one.
      if ((mask & 2) != 0) {
         handler = null;
      }

      dispatchResume(continuation, result, handler);
   }
}
