package unnamed;

import io.grpc.Context;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the attached Context per thread. ROOT is stored as an empty slot, so a thread
 * that never attached anything reads ROOT.
 */
public final class ThreadLocalContextHolder extends Context.Storage {
   public static final Logger logger = Logger.getLogger(ThreadLocalContextHolder.class.getName());
   public static final ThreadLocal current = new ThreadLocal();

   @Override
   public Context current() {
      Context context = (Context)current.get();
      if (context == null) {
         context = Context.ROOT;
      }

      return context;
   }

   @Override
   public void detach(Context toDetach, Context toRestore) {
      // A mismatch is only logged with a stack trace. The restore below still happens.
      if (this.current() != toDetach) {
         logger.log(Level.SEVERE, "Context was not attached when detaching", (new Throwable()).fillInStackTrace());
      }

      // the root context is represented by an empty thread-local slot
      if (toRestore != Context.ROOT) {
         current.set(toRestore);
      } else {
         current.set(null);
      }

   }

   @Override
   public Context doAttach(Context toAttach) {
      // The returned context is what the caller passes back to detach as toRestore.
      Context previous = this.current();
      current.set(toAttach);
      return previous;
   }
}
