package unnamed;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the attached ExecutionContext per thread. ROOT is stored as an empty slot, so a thread
 * that never attached anything reads ROOT.
 */
public final class ThreadLocalContextHolder extends ExecutionContext.Storage {
   public static final Logger logger = Logger.getLogger(ThreadLocalContextHolder.class.getName());
   public static final ThreadLocal current = new ThreadLocal();

   @Override
   public ExecutionContext current() {
      ExecutionContext context = (ExecutionContext)current.get();
      if (context == null) {
         context = ExecutionContext.ROOT;
      }

      return context;
   }

   @Override
   public void detach(ExecutionContext toDetach, ExecutionContext toRestore) {
      // A mismatch is only logged with a stack trace. The restore below still happens.
      if (this.current() != toDetach) {
         logger.log(Level.SEVERE, "Context was not attached when detaching", (new Throwable()).fillInStackTrace());
      }

      // the root context is represented by an empty thread-local slot
      if (toRestore != ExecutionContext.ROOT) {
         current.set(toRestore);
      } else {
         current.set(null);
      }

   }

   @Override
   public ExecutionContext attach(ExecutionContext toAttach) {
      // The returned context is what the caller passes back to detach as toRestore.
      ExecutionContext previous = this.current();
      current.set(toAttach);
      return previous;
   }
}
