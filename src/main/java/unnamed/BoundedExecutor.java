package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.Delay;
import kotlinx.coroutines.DisposableHandle;

/**
 * A {@link ContinuationDispatcher} that runs tasks on a delegate dispatcher but limits the number
 * of tasks that can be executed in parallel. Delay callbacks go to the delegate when it is a
 * {@link Delay}, otherwise to the shared default one.
 */
public final class BoundedExecutor extends ContinuationDispatcher implements Runnable, Delay
{
  /**
   * Runs queued tasks through the delegate, with at most maxWorkers running at once.
   */
  public final ContinuationDispatcher delegate;
  public final int maxWorkers;
  public final LockFreeQueue queue;
  public final Object lock;

  /**
   * Changed only while holding {@link #lock}.
   */
  private volatile int runningWorkers = 0;

  public final Delay delayScheduler;

  public BoundedExecutor(ContinuationDispatcher delegate, int maxWorkers)
  {
    this.delegate = delegate;
    this.maxWorkers = maxWorkers;

    // Use the delegate for delays when it supports them, otherwise fall back
    // to the shared default listener.
    delayScheduler = (delegate instanceof Delay)
            ? ((Delay) delegate) : kotlinx.coroutines.DefaultExecutorKt.getDefaultDelay();

    queue = new LockFreeQueue(false);
    lock = new Object();
  }

  @Override
  public void dispatch(CoroutineContext context, Runnable block)
  {
    // The task is queued before any worker check, so a worker that is still draining will pick it
    // up.
    boolean atCapacity = offerTask(block);
    // The unlocked capacity read is only a hint. tryStartWorker rechecks it under the lock.
    if (!atCapacity && tryStartWorker()) // start a worker unless all of them are busy
      delegate.dispatch(this, this);
  }

  /**
   * Queues the task.
   *
   * @return True if all workers are already running.
   */
  public final boolean offerTask(Runnable block)
  {
    // We allow clients to post new tasks without holding the lock since this is still
    // concurrent-safe behavior. We do however need to lock when exiting a worker
    // and checking if we should exit.
    queue.add(block);
    // An unlocked read of the volatile count, which may be stale.
    return runningWorkers >= maxWorkers;
  }

  /**
   * @return True if we started the new worker, false if the pool is at max
   * capacity.
   */
  public final boolean tryStartWorker()
  {
    synchronized (lock)
    {
      if (runningWorkers < maxWorkers)
      {
        ++runningWorkers;
        return true;
      }
      else
        return false;
    }
  }

  @Override // Delay
  public Object delay(long time, Continuation continuation)
  {
    return delayScheduler.delay(time, continuation);
  }

  @Override // Delay
  public void scheduleResumeAfterDelay(long timeMillis, CancellableContinuation continuation)
  {
    delayScheduler.scheduleResumeAfterDelay(timeMillis, continuation);
  }

  @Override // Delay
  public DisposableHandle invokeOnTimeout(long timeMillis, Runnable block, CoroutineContext context)
  {
    return delayScheduler.invokeOnTimeout(timeMillis, block, context);
  }

  @Override // Runnable
  public void run()
  {
    for (; ; )
    {
      int workDone = 0;
      for (; ; )
      {
        Runnable block = (Runnable) queue.removeFirst();
        if (block != null)
        {
          try
          {
            block.run();
          } catch (Throwable th)
          {
            // A failing task is reported and does not stop the worker.
            ExceptionHandlers.handleCoroutineException(EmptyCoroutineContext.INSTANCE, th);
          }

          workDone++;
          // After 16 tasks the worker yields to the delegate if it asks. It keeps its slot because
          // the count is not decremented.
          if (workDone >= 16 && delegate.isDispatchNeeded(this))
          {
            delegate.dispatch(this, this);
            return;
          }
        }
        else
          break;
      }

      // The decrement and the empty check share the lock with tryStartWorker. A task added after
      // the inner loop drained the queue makes the worker reclaim its slot and loop, so the task
      // is not stranded.
      synchronized (lock)
      {
        --runningWorkers;
        if (queue.size() == 0) return;
        ++runningWorkers;
      }
    }
  }
}
