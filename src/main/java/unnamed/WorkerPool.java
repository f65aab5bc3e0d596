/*
 * Layer that runs a set of TileLoaderThread workers over a shared TaskQueue and steers them from
 * redraw events. startWorkers must run before any other worker call, because the workers array
 * stays null until then; it builds each worker through createWorker and starts it. applyDraw wakes
 * the workers when the queue has work for the map position. onFinish pauses, finishes and disposes
 * each worker, then initialises the idle handler if one is set.
 */
package unnamed;

public abstract class WorkerPool extends EngineLayer implements RenderEngine.DrawAction {

    public final TaskQueue taskQueue;
    public TileLoaderThread[] workers;

    public int poolSize = 4;
    public AbstractTileSource idleHandler;

    public WorkerPool(RenderEngine renderEngine, TaskQueue taskQueue, TileRenderer logic) {
        super(renderEngine);
        // The queue is handed to the renderer before both are stored. The renderer goes into the
        // tileRenderer field, which getSharedState casts back.
        logic.setGrid(taskQueue);

        this.taskQueue = taskQueue;
        this.tileRenderer = logic;

    }

    /**
     * @param canvas current drawing canvas
     * @param mapPosition current map position
     */
    @Override
    public void applyDraw(RenderEvent canvas, MapPosition mapPosition) {

        if (canvas == RenderEngine.INITIAL_REDRAW) {
            // Reset and clear happen under the renderer's monitor, so code synchronized on the
            // same renderer sees both together. Only the initial redraw clears the queue; a full
            // redraw just wakes the workers.
            synchronized (tileRenderer) {
                // reset the shared state and clear the queued tasks
                getSharedState().reset();
                taskQueue.clear();
            }
            if (taskQueue.hasWork(mapPosition))
                resumeWorkers();
        } else if (canvas == RenderEngine.FULL_REDRAW) {
            if (taskQueue.hasWork(mapPosition))
                resumeWorkers();
        }

    }

    @Override
    public void onFinish() {
        for (TileLoaderThread worker : workers) {
            worker.pause();
            worker.finish();
            worker.dispose();
        }
        if (idleHandler != null)
            idleHandler.init();
    }

    public TaskQueue getTaskQueue() {
        return taskQueue;
    }

    public int getPoolSize() {
        return poolSize;
    }

    /**
     * @return the current idle handler or null
     */
    public AbstractTileSource getIdleHandler() {
        return idleHandler;
    }


    /**
     * The worker count comes from this argument, not from poolSize.
     */
    public void startWorkers(int workers) {
        this.workers = new TileLoaderThread[workers];
        for (int i = 0; i < workers; i++) {
            this.workers[i] = createWorker();
            this.workers[i].start();
        }
    }

    public void resumeWorkers() {
        for (TileLoaderThread worker : workers) {
            worker.wake();
        }
    }

    public void stopWorkers(boolean blocking) {
        for (TileLoaderThread worker : workers) {
            worker.cancel();
            if (!worker.isReady())
                worker.pause();
        }

        // A non-blocking stop returns once every worker is cancelled; a blocking stop also waits
        // for each worker that is not yet ready.
        if (!blocking)
            return;

        for (TileLoaderThread worker : workers) {
            if (!worker.isReady())
                worker.waitUntilReady();
        }
    }

    public void wakeWorkers() {
        for (TileLoaderThread worker : workers) {
            worker.proceed();
        }
    }

    public TileRenderer getSharedState() {
        return (TileRenderer) this.tileRenderer;
    }

    public abstract TileLoaderThread createWorker();

}
