package unnamed;

/**
 * A loader thread of a tile layer: takes the next job from the layer's TaskQueue, runs execute on
 * it and reports the result back (onJobFinished), until paused or finished.
 */
public abstract class TileLoaderThread extends LoopThread implements TileCallback {
    public static int count;

    public final TaskQueue taskQueue;
    public final String threadName;
    /** The tile being loaded, null between jobs. */
    public TileAddress tileAddress;

    public TileLoaderThread(TaskQueue taskQueue) {
        this.taskQueue = taskQueue;
        this.threadName = "TileLoader" + (count++);
    }

    /** Loads the tile; results arrive through the TileCallback methods. */
    public abstract boolean execute(TileAddress tile);

    /** Stops the job running now. */
    public abstract void cancel();

    /** Releases the loader's data source. */
    public abstract void dispose();

    /** Wakes the thread when jobs are waiting. */
    public void wake() {
        if (taskQueue.hasJobs()) {
            synchronized (this) {
                notify();
            }
        }
    }

    @Override
    public void doWork() {
        tileAddress = taskQueue.nextJob();
        if (tileAddress == null) return;
        try {
            execute(tileAddress);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            onJobFinished(LoadResult.FAILED);
        }
    }

    @Override
    public void onJobFinished(LoadResult result) {
        boolean ok = result == LoadResult.SUCCESS && !isPaused() && !isInterrupted();
        taskQueue.jobCompleted(tileAddress, ok);
        tileAddress = null;
    }

    @Override
    public void onTileLoaded(TileCanvas element) {
    }

    @Override
    public void render(SizedSurface bitmap) {
    }

    @Override
    public String getThreadName() {
        return threadName;
    }

    @Override
    public int getThreadPriority() {
        return (Thread.NORM_PRIORITY + Thread.MIN_PRIORITY) / 2;
    }

    @Override
    public boolean canWork() {
        return taskQueue.hasJobs();
    }
}
