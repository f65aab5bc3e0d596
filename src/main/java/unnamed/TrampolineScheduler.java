/*
 * Runs work on the calling thread instead of a pool. scheduleDirect runs a task at once, sleeping
 * first when a delay is given. Workers queue tasks by due time and then submission order. The call
 * that finds the worker idle drains the queue, while later or reentrant calls only add to it.
 * Delayed worker tasks are wrapped in SleepingRunnable, which sleeps until its due time on the
 * draining thread.
 */
package unnamed;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class TrampolineScheduler extends Scheduler {
   public static final TrampolineScheduler INSTANCE = new TrampolineScheduler();

   public static TrampolineScheduler getInstance() {
      return INSTANCE;
   }

   @Override
   public Scheduler.Worker createWorker() {
      return new TrampolineWorker();
   }

   @Override
   public Disposable scheduleDirect(Runnable run) {
      ErrorHandler.wrap(run).run();
      // The task has already finished by the time this returns, so there is nothing left to
      // cancel.
      return EmptyDisposable.INSTANCE;
   }

   @Override
   public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {
      // Blocks the caller for the whole delay. An interruption skips the task, restores the
      // interrupt flag and reports the exception through ErrorHandler.onError.
      try {
         unit.sleep(delay);
         ErrorHandler.wrap(run).run();
      } catch (InterruptedException ex) {
         Thread.currentThread().interrupt();
         ErrorHandler.onError(ex);
      }

      return EmptyDisposable.INSTANCE;
   }

   public static final class SleepingRunnable implements Runnable {
      public final Runnable runnable;
      public final TrampolineWorker worker;
      public final long execTime;

      public SleepingRunnable(Runnable runnable, TrampolineWorker worker, long execTime) {
         this.runnable = runnable;
         this.worker = worker;
         this.execTime = execTime;
      }

      @Override
      public void run() {
         if (!this.worker.disposed) {
            long t = this.worker.now(TimeUnit.MILLISECONDS);
            // Sleeps only for the time left: with execTime 1000 and now 700 it sleeps 300 ms, and
            // a past due time runs at once.
            if (this.execTime > t) {
               try {
                  Thread.sleep(this.execTime - t);
               } catch (InterruptedException ex) {
                  Thread.currentThread().interrupt();
                  ErrorHandler.onError(ex);
                  // An interrupted sleep drops the task without running it.
                  return;
               }
            }

            // Checked again because cancel may arrive during the sleep.
            if (!this.worker.disposed) {
               this.runnable.run();
            }
         }

      }
   }

   public static final class TimedRunnable implements Comparable {
      public final Runnable runnable;
      public final long execTime;
      public final int count;
      public volatile boolean disposed;

      public TimedRunnable(Runnable runnable, Long execTime, int count) {
         super();
         this.runnable = runnable;
         this.execTime = execTime;
         this.count = count;
      }

      @Override
      public int compareTo(Object o) {
         return this.compareWith((TimedRunnable) o);
      }

      public int compareWith(TimedRunnable o) {
         int result = Long.compare(this.execTime, o.execTime);
         // Ties on due time fall back to count, so tasks due in the same millisecond run in
         // submission order (count 3 before 4).
         return result == 0 ? Integer.compare(this.count, o.count) : result;
      }
   }

   public static final class TrampolineWorker extends Scheduler.Worker implements Disposable {
      public final PriorityBlockingQueue queue = new PriorityBlockingQueue();
      /**
       * Counts enqueue calls the drain loop has not yet accounted for; only the call that raises
       * it from 0 runs tasks.
       */
      public final AtomicInteger wip = new AtomicInteger();
      /**
       * Strictly increasing sequence that feeds TimedRunnable's tie-break.
       */
      public final AtomicInteger counter = new AtomicInteger();
      public volatile boolean disposed;

      @Override
      public Disposable schedule(Runnable run, long delay, TimeUnit unit) {
         // Due time on the worker clock, e.g. now 5000 plus a 2 s delay gives 7000.
         long execTime = this.now(TimeUnit.MILLISECONDS) + unit.toMillis(delay);
         return this.enqueue(new SleepingRunnable(run, this, execTime), execTime);
      }

      public Disposable enqueue(Runnable run, long execTime) {
         if (this.disposed) {
            return EmptyDisposable.INSTANCE;
         } else {
            final TimedRunnable timedRunnable = new TimedRunnable(run, execTime, this.counter.incrementAndGet());
            this.queue.add(timedRunnable);
            // A task that schedules another while running lands in the else branch, because wip is
            // already above zero, so its task is run by this outer loop.
            if (this.wip.getAndIncrement() == 0) {
               int missed = 1;

               while (!this.disposed) {
                  final TimedRunnable pollResult = (TimedRunnable) this.queue.poll();
                  if (pollResult == null) {
                     // Subtracts the increments already seen; if other calls came meanwhile, wip
                     // stays positive and the loop polls again instead of returning.
                     missed = this.wip.addAndGet(-missed);
                     if (missed == 0) {
                        return EmptyDisposable.INSTANCE;
                     }
                  } else {
                     if (!pollResult.disposed) {
                        pollResult.runnable.run();
                     }
                  }
               }

               // After cancel, the tasks still queued are discarded.
               this.queue.clear();
               return EmptyDisposable.INSTANCE;
            } else {
               // Only a task queued behind an active drain gets a working disposable; DisposeTask
               // flags it and removes it from the queue.
               return new RunnableDisposable(new DisposeTask(timedRunnable));
            }
         }
      }

      @Override
      public void cancel() {
         this.disposed = true;
      }

      @Override
      public boolean isCancelled() {
         return this.disposed;
      }

      public final class DisposeTask implements Runnable {
         public final TimedRunnable task;

         @Override
         public void run() {
            this.task.disposed = true;
            TrampolineWorker.this.queue.remove(this.task);
         }

         public DisposeTask(TimedRunnable task) {
            super();
            this.task = task;
         }
      }
   }
}
