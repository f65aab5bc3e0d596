/*
 * Drives a layout updater from tile-loading and redraw events, through a coalescing task that
 * requests a render whenever an update reports a change. The constructor builds a sample-rate
 * limiter from the source's manager and the root node's level range, wraps it in the updater,
 * creates the task and subscribes to the manager's events. Loaded visible tiles and full redraws
 * schedule the task, while the initial redraw and detaching flush it.
 */
package unnamed;

public class TrackingPresenter extends EngineLayer implements RenderEngine.DrawAction, TaskQueue.Listener, SampleRateLimiter.Limitable {
    public static final String TAG = "cm3";
    public final SampleRateLimiter tracker;
    public final LayoutUpdater presenter;
    public final PeriodicUpdateTask updateTask;

    public TrackingPresenter(RenderEngine renderEngine, AbstractSourceLayer source) {
        this(renderEngine, source, new DefaultSourceListener());
    }

    public TrackingPresenter(RenderEngine renderEngine, AbstractSourceLayer source, AbstractSourceLayer.Listener listener) {
        this(renderEngine, source, listener, 20);
    }

    /**
     * The shorter constructors default the listener to DefaultSourceListener and rateLimit to 20.
     */
    public TrackingPresenter(RenderEngine renderEngine, AbstractSourceLayer source, AbstractSourceLayer.Listener listener, int rateLimit) {
        super(renderEngine);
        this.tracker = new SampleRateLimiter(source.getManager(), renderEngine.getRootNode().getMinLevel(),
                renderEngine.getRootNode().getMaxLevel(), rateLimit);
        this.presenter = new LayoutUpdater(renderEngine, source.getRenderer(), this.tracker);
        this.updateTask = new PeriodicUpdateTask(renderEngine);
        this.RouteEvents = new UpdateTaskRouter(this.updateTask);

        source.getManager().events.bind(this);
        source.addListener(listener);
    }

    @Override
    public void onQueueEvent(Canvas canvas, TileAddress tileAddress) {
        // Only loaded tiles that are visible trigger an update, and only while the layer is
        // enabled.
        if (canvas == TaskQueue.LOADED) {
            if (tileAddress.visible && isEnabled()) {
                this.updateTask.schedule(25);
            }
        }
    }

    @Override
    public void addLimit() {
        tracker.addLimit();
    }

    @Override
    public void removeLimit() {
        tracker.removeLimit();
    }

    @Override
    public void applyDraw(Canvas canvas, MapPosition mapPosition) {
        // The initial redraw flushes the task even while the layer is disabled, because this check
        // comes before the enabled test.
        if (canvas == RenderEngine.INITIAL_REDRAW) {
            this.updateTask.flush(true);
        }

        if (!isEnabled())
            return;

        if (canvas == RenderEngine.FULL_REDRAW) {
            this.updateTask.schedule(100);
        }
    }

    @Override
    public void onDetach() {
        this.updateTask.flush(true);
        super.onDetach();
    }

    public class PeriodicUpdateTask extends CoalescingRunnable {
        public PeriodicUpdateTask(RenderEngine rv) {
            super(rv, 50, new AppServices(), new AppServices());
        }

        @Override
        public boolean canDeliver(Object data) {
            // Delivery succeeds only when presenter.update reports a change, and only then is a
            // render requested.
            return submitSample((AppServices) data);
        }

        /**
         * Left empty, so process does no work of its own.
         */
        public void onSample(AppServices appServices) {
        }

        public boolean submitSample(AppServices appServices) {
            if (presenter.update(appServices)) {
                this.scheduler.requestRender();
                return true;
            }
            return false;
        }

        public synchronized boolean isActive() {
            return this.running;
        }

        @Override
        public void onComplete() {
            presenter.cleanup();
        }

        @Override
        public void process(Object data) {
            onSample((AppServices) data);
        }
    }
}
