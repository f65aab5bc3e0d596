/*
 * Map tile layer that renders tiles from a TileDataSource through a TileProvider, with render jobs
 * queued by a TileLoader and drawn by a worker running on its own thread. setDisplayTarget starts
 * a worker and creates or resumes the loader for a new target, and pauses it when the target is
 * cleared. onAttach and onDetach resume or pause the loader and subscribe to model updates, each
 * of which requests a redraw. Finished jobs go through filterResult, which requeues tiles the
 * state cache still reports missing.
 */
package unnamed;

public class GpsTrackTask extends BaseTileLayer implements UpdateListener {
    public final TileProvider pipeline;
    public final TileStateCache cacheHelper;
    public RefCountedRenderTask worker;
    public ThemeSource source;
    public TileLoader loader;
    public float scaleFactor;
    public final ImageLoader config;
    public final TileDataSource strategy;

    public GpsTrackTask (TileBitmapCache tileCache, TileDataSource dataSource, MapController controller, boolean transparent, boolean drawLabels, boolean cacheEnabled, ImageLoader imageLoader, RenderOptions options) {
        super(tileCache, controller, imageLoader.getFactory(), transparent);
        config = imageLoader;
        strategy = dataSource;
        // The state cache exists only when caching is enabled and is sized to the tile cache's
        // capacity; otherwise it stays null and filterResult does nothing.
        if (cacheEnabled) {
            cacheHelper = new TileStateCache(tileCache.getCapacity());
        } else {
            cacheHelper = null;
        }
        pipeline = new TileProvider(dataSource, imageLoader, tileCache, cacheHelper, drawLabels, cacheEnabled, options);
        scaleFactor = 1.0F;
    }

    @Override
    public void onUpdate () {
        requestRedraw();
    }

    @Override
    public void onAttach () {
        // loader is created only in setDisplayTarget, so a non-null target must be set before
        // attach or detach.
        loader.resume();
        LayerObservable observable = model;
        if (observable != null) {
            observable.addListener(this);
        }
        super.onAttach();
    }

    @Override
    public void onDestroy () {
        if (worker != null) {
            worker.release();
        }
        strategy.close();
        super.onDestroy();
    }

    @Override
    public void onDetach () {
        loader.pause();
        LayerObservable observable = model;
        if (observable != null) {
            observable.removeListener(this);
        }
        super.onDetach();
    }

    @Override
    public synchronized void setDisplayTarget (DisplayTarget target) {
        super.setDisplayTarget(target);
        // Each new target starts a fresh worker and reuses any existing loader; a null target only
        // pauses the loader.
        if (target != null) {
            startWorker();
            if (loader == null) {
                loader = new TileLoader(model, jobQueue, pipeline, this);
            }
            loader.resume();
        } else {
            TileLoader currentLoader = loader;
            if (currentLoader != null) {
                currentLoader.pause();
            }
        }
    }

    @Override
    public boolean isStale (TileKey tile, TileEntry entry) {
        boolean flag;
        // A tile is stale only when the source changed strictly after the cached entry's
        // timestamp; equal times count as fresh.
        if (strategy.getLastModified(tile) > entry.getTimestamp()) {
            flag = true;
        } else {
            flag = false;
        }
        return flag;
    }

    @Override
    public void onJobDone (TileJob job) {
        filterResult((TileRenderJob) job);
    }

    public void startWorker () {
        // The old worker is released before it is replaced; jobs made by createTask use whichever
        // worker is current.
        if (worker != null) {
            worker.release();
        }
        worker = new RefCountedRenderTask(config, source, renderContext);
        new Thread(worker).start();
    }

    @Override
    public TileRenderJob createTask (TileKey tile) {
        return new TileRenderJob(tile, strategy, worker, renderContext, scaleFactor, transparent, false);
    }

    public TileStateStore getHelper () {
        return cacheHelper;
    }

    public void filterResult (TileRenderJob layer) {
        // Only while active and caching: a finished job whose tile the cache still reports missing
        // is marked dirty and queued again.
        if (active) {
            if (cacheHelper != null) {
                if (cacheHelper.isMissing(layer.tile)) {
                    layer.markDirty();
                    jobQueue.add(layer);
                }
            }
        }
    }

    public void setSource (ThemeSource source) {
        // Changing the theme restarts the worker so that later jobs render with it.
        this.source = source;
        startWorker();
    }
}
