/*
 * Runs doWork in a loop on this thread until finish is called, blocking on its own monitor while
 * paused or while canWork is false. pause sets the flag and interrupts the thread; proceed clears
 * it and notifies the waiting loop; finish sets finished and interrupts. onStart runs before the
 * first doWork after start and after each pause, and onStop runs once when the loop exits.
 */
package unnamed;

public abstract class LoopThread extends Thread {
   public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(LoopThread.class);

   public abstract void doWork() throws InterruptedException;

   public abstract String getThreadName();

   public abstract int getThreadPriority();

   public abstract boolean canWork();

   public void onStart() {
   }

   public void onStop() {
   }

   public boolean needsInit = true;
   public boolean running = true;
   public boolean paused = false;
   public boolean finished = false;

   /**
    * Checks isReady every 100 ms under the monitor. On interruption it restores the interrupt flag
    * and returns early.
    */
   public final void waitUntilReady() {
      synchronized (this) {
         while (!isReady()) {
            try {
               wait(100);
            } catch (InterruptedException e) {
               Thread.currentThread().interrupt();
               return;
            }
         }
      }
   }

   /**
    * Has no effect once run has ended and cleared running.
    */
   public synchronized void finish() {
      if (!running) {
         return;
      }
      LOG.info("Finish {}", getThreadName());
      finished = true;
      interrupt();
   }

   public final synchronized boolean isPaused() {
      return paused;
   }

   @Override
   public final void run() {
      running = true;
      setName(getThreadName());
      setPriority(getThreadPriority());
      loop:
      while (!finished) {
         synchronized (this) {
            if (finished) {
               break;
            }
            while (paused || !canWork()) {
               try {
                  if (paused) {
                     // Marking needsInit while paused makes onStart run again once proceed resumes
                     // the loop.
                     needsInit = true;
                  }
                  this.wait();
               } catch (InterruptedException ignored) {
                  if (finished) {
                     break loop;
                  }
               }
            }
            if (needsInit) {
               needsInit = false;
               onStart();
            }
         }
         try {
            this.doWork();
         } catch (InterruptedException ignored) {}
      }
      LOG.info("Done {}", getThreadName());
      needsInit = true;
      running = false;
      onStop();
   }

   public final synchronized boolean isReady() {
      return needsInit;
   }

   public final synchronized void pause() {
      if (!paused) {
         paused = true;
         this.interrupt();
      }
   }

   public final synchronized void proceed() {
      if (paused) {
         paused = false;
         this.notify();
      }
   }
}
