/*
 * A map rendering host that wires up a camera, a renderer, a layer list, two listener dispatchers
 * and a task executor, and draws each frame by dispatching a redraw event to the draw listeners.
 * renderFrame asserts that it runs on the main thread, while submit and applyChanges branch on
 * whether the caller is on it. Subclasses supply the surface size, frame requests and
 * render-thread scheduling through the abstract methods.
 */
package unnamed;

import org.oscim.event.EventListener;

public abstract class RenderEngine implements TaskListener {

    public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(RenderEngine.class);

    /**
     * Starts true, so the first renderFrame dispatches INITIAL_REDRAW; renderFrame clears it after
     * every frame, and markDirty sets it again.
     */
    public boolean dirty = true;

    public final MapCamera rootNode;

    public final SoftwareRenderer renderer;

    public final LayerList layers;

    /**
     * Each dispatcher casts its listeners. onProps expects LayoutAction listeners with TouchEvent
     * state, and onRender expects DrawAction listeners with MapPosition state, so any other
     * listener type throws ClassCastException during dispatch.
     */
    public final ListenerDispatcher onProps;
    public final ListenerDispatcher onRender;

    public final TaskExecutor taskQueue;

    public final BaseRequest frameScheduler;

    public interface LayoutAction extends EventListener {
        void applyLayout(RenderEvent task, TouchEvent state);
    }

    public interface DrawAction extends EventListener {
        void applyDraw(RenderEvent task, MapPosition state);
    }

    /**
     * One reused MapPosition that renderFrame refills each frame and hands to the draw listeners,
     * unlike capture, which returns a fresh object.
     */
    public final MapPosition pending;

    /**
     * Shared event constants; renderFrame picks one of INITIAL_REDRAW, FULL_REDRAW or
     * PARTIAL_REDRAW for each frame.
     */
    public static final RenderEvent FULL_REDRAW = new RenderEvent();
    public static final RenderEvent LAYOUT_CHANGE = new RenderEvent();
    public static final RenderEvent SCENE_UPDATE = new RenderEvent();
    public static final RenderEvent SURFACE_RESIZE = new RenderEvent();
    public static final RenderEvent TOUCH_EVENT = new RenderEvent();
    public static final RenderEvent PARTIAL_REDRAW = new RenderEvent();
    public static final RenderEvent INITIAL_REDRAW = new RenderEvent();
    public static final RenderEvent TIMER_TICK = new RenderEvent();
    public static final RenderEvent MEASURE = new RenderEvent();

    public RenderEngine() {
        MainThreadGuard.registerMainThread();

        this.rootNode = new MapCamera();

        // DisplayOptions2.enabled chooses a KineticAnimator over a plain SoftwareRenderer; both
        // receive this engine.
        this.renderer = (DisplayOptions2.enabled) ? new KineticAnimator(this)
                : new SoftwareRenderer(this);

        this.layers = new LayerList(this);
        this.onProps = new ListenerDispatcher() {
            public void handleLayout(LayoutAction action, RenderEvent task, TouchEvent state) {
                action.applyLayout(task, state);
            }

            @Override
            public void onEvent(EventListener listener, RenderEvent task, Object state) {
                handleLayout((LayoutAction) listener, task, (TouchEvent) state);
            }
        };

        this.onRender = new ListenerDispatcher() {
            public void handleDraw(DrawAction action, RenderEvent task, MapPosition state) {
                action.applyDraw(task, state);
            }

            @Override
            public void onEvent(EventListener listener, RenderEvent task, Object state) {
                handleDraw((DrawAction) listener, task, (MapPosition) state);
            }
        };

        // This engine is passed as the executor's TaskListener; post feeds tasks to the executor,
        // and release shuts it down.
        this.taskQueue = new TaskExecutor(4, this);
        this.pending = new MapPosition();
        this.frameScheduler = (DisplayOptions2.showTracks)
                ? new TouchGestureHandler(this) : new DefaultTouchHandler(this);
        // The touch handler sits at index 0, and addDisplayLayer inserts every later layer at
        // index 1, so the newest display layer always sits directly after the handler.
        this.layers.insertLayer(0, this.frameScheduler);
    }

    public static MapCamera rootNodeOf(RenderEngine engine) {
        return engine.rootNode;
    }

    public void post(Runnable task) {
        this.taskQueue.execute(task);
    }

    public SoftwareRenderer getRenderer() {
        return this.renderer;
    }

    public void markDirty() {
        this.dirty = true;
        this.requestFrame(true);
    }

    public void release() {
        this.layers.drawLayers();
        this.taskQueue.shutdown();
    }

    public MapPosition capture() {
        MapPosition state = new MapPosition();
        this.rootNode.getMapPosition(state);
        return state;
    }

    public boolean applyPending(MapPosition state) {
        return applyChanges(false, state);
    }

    /**
     * With preview set and a renderer position available, that position is copied into state and
     * true is returned. Off the main thread, the result is rootNode.containsPosition(state); on
     * it, rootNode.getMapPosition fills state and its result is returned. applyPending always
     * takes one of the last two branches, because it passes false for preview.
     */
    public boolean applyChanges(boolean preview, MapPosition state) {
        if (preview && this.getRenderer().hasPosition()) {
            state.copyFrom(this.getRenderer().getPosition());
        } else if (!MainThreadGuard.isMainThread()) {
            return rootNode.containsPosition(state);
        } else {
            return rootNode.getMapPosition(state);
        }
        return true;
    }

    public boolean attachLayer(GestureType task, TouchEvent action) {
        return this.layers.anyLayerHit(task, action);
    }

    public LayerList getLayers() {
        return this.layers;
    }

    public void renderFrame() {
        MainThreadGuard.assertMainThread();
        MapPosition p = this.pending;
        // The renderer is updated both before the camera is read and again after the listeners
        // have drawn.
        this.renderer.update();
        boolean previousCycle = rootNode.getMapPosition(p);
        boolean enqueueCycle = this.rootNode.isVisible();
        // Example: after markDirty, dirty is true, so INITIAL_REDRAW is sent. On the next frame,
        // if getMapPosition returns false and the camera is not visible, PARTIAL_REDRAW is sent;
        // if either is true, FULL_REDRAW is sent.
        if (this.dirty) {
            this.onRender.dispatch(RenderEngine.INITIAL_REDRAW, p);
        } else if (previousCycle || enqueueCycle) {
            this.onRender.dispatch(RenderEngine.FULL_REDRAW, p);
        } else {
            this.onRender.dispatch(RenderEngine.PARTIAL_REDRAW, p);
        }
        this.dirty = false;
        this.renderer.update();
        this.rootNode.refresh();
    }

    public WorkerPool addDisplayLayer(WorkerPool worker) {
        this.layers.insertLayer(1, worker);
        return worker;
    }

    public AbstractSourceLayer createLayer(AbstractTileSource zoomLimiter) {
        // A LabelFilterRule is always created whatever the source is; it then receives the source
        // and is inserted at index 1.
        AbstractSourceLayer layer = new LabelFilterRule(this);
        layer.applyState(zoomLimiter);
        this.addDisplayLayer(layer);
        return layer;
    }

    public void submit(MapPosition state) {
        // Off the main thread, the position update and the frame request are queued together
        // through runOnRenderThread. On the main thread, both happen at once.
        if (!MainThreadGuard.isMainThread()) {
            this.runOnRenderThread(new Runnable() {
                @Override
                public void run() {
                    rootNodeOf(RenderEngine.this)
                            .setMapPosition(state);
                    RenderEngine.this.requestFrame(true);
                }
            });
        } else {
            this.rootNode.setMapPosition(state);
            this.requestFrame(true);
        }
    }

    /**
     * replace false themes only the first AbstractSourceLayer, while true themes all of them. With
     * none found, IllegalStateException is thrown before the clear color is set or markDirty is
     * called.
     */
    public void applyTheme(TextLayoutEngine theme, boolean replace) {
        if (theme == null) {
            throw new IllegalArgumentException("Theme cannot be null.");
        }
        boolean found = false;
        for (EngineLayer layer : this.layers) {
            // Check for AbstractSourceLayer instanceof
            if (!(layer instanceof AbstractSourceLayer)) continue;

            AbstractSourceLayer vtl = (AbstractSourceLayer) layer;
            vtl.setSource(theme);
            found = true;
            if (!replace) break;
        }
        if (!found) {
            LOG.trace("No vector layers set");
            throw new IllegalStateException();
        }

        // The clear color comes from theme.getCount(). markDirty then requests a frame, which will
        // dispatch INITIAL_REDRAW.
        GlRenderer.setClearColor(theme.getCount());
        this.markDirty();
    }

    // root node accessor

    public MapCamera getRootNode() {
        return this.rootNode;
    }

    public abstract void onCreate();

    public abstract void requestFrame(boolean durationHint);

    public abstract void setVisible(boolean visibility);

    public abstract int getSurfaceWidth();

    public abstract int getSurfaceHeight();

    public abstract int getSurfaceDepth();

    public abstract int getFrameCount();

    public abstract boolean runOnRenderThread(Runnable runnable);

    public abstract boolean runOnRenderThreadDelayed(Runnable runnable, long delayMs);

    public abstract void onDestroy();
}
