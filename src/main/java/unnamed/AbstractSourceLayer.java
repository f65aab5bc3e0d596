/*
 * Keeps a text layout source and a tile source for a worker pool, and passes tile events to two
 * linked lists of registered objects. Both setSource and applyState stop the workers and clear
 * queued jobs before swapping state, then wake the workers again. applyState calls init() on the
 * previous tile source, opens the new one, configures the task queue from it and gives each worker
 * its own provider. fireEvent tells every entry in both lists, while processPending and
 * dispatchEvent stop at the first entry that returns true.
 */
package unnamed;

public abstract class AbstractSourceLayer extends WorkerPool {
	public static final org.slf4j.Logger LOG;
	public final ListNode.NodeChain errorQueue;
	public final ListNode.NodeChain listeners;
	public TextLayoutEngine source;

	static {
		LOG = org.slf4j.LoggerFactory.getLogger(AbstractSourceLayer.class);
	}

	public AbstractSourceLayer(RenderEngine nextLayer, int workers) {
		super(nextLayer, new TaskQueue(nextLayer, workers), new LayerRenderer());
		this.errorQueue = new ListNode.NodeChain();
		this.listeners = new ListNode.NodeChain();
		// Workers start inside the constructor, so they run before any source exists, and
		// getSource returns null until setSource is called.
		this.startWorkers(this.getPoolSize());
	}

	public AbstractSourceLayer(RenderEngine nextLayer, TaskQueue taskQueue, LayerRenderer renderer) {
		super(nextLayer, taskQueue, renderer);
		this.errorQueue = new ListNode.NodeChain();
		this.listeners = new ListNode.NodeChain();
		this.startWorkers(this.getPoolSize());
	}

	public TextLayoutEngine getSource() {
		return this.source;
	}

	public void setSource(TextLayoutEngine source) {
		this.stopWorkers(true);
		this.taskQueue.clearJobs();
		this.source = source;
		// A null source throws here, after the workers were stopped and the jobs were cleared, so
		// the workers stay stopped.
		this.getSharedState().setCount(source.getCount());
		this.wakeWorkers();
	}

	public boolean applyState(AbstractTileSource mapPrefs) {
		AbstractTileSource.FileOpenResult callback;
		AbstractTileSource previous;
		this.stopWorkers(true);
		this.taskQueue.clearJobs();
		previous = this.idleHandler;
		if (previous != null) {
			previous.init();
			this.idleHandler = null;
		}
		callback = mapPrefs.open();
		// On failure the method returns false with the workers stopped and idleHandler null,
		// because init() has already run on the previous source.
		if (callback != AbstractTileSource.FileOpenResult.SUCCESS) {
			LOG.info(callback.getErrorMessage());
			return false;
		}
		this.idleHandler = mapPrefs;
		this.taskQueue.configure(mapPrefs.getQuality(), mapPrefs.getCapacity());
		// Every worker is cast to TileLayer, so the pool must hold only TileLayer workers, and
		// each one gets a separate provider from createProvider.
		for (TileLoaderThread worker : this.workers) {
			((TileLayer) worker).setDataSource(mapPrefs.createProvider());
		}
		// The engine is marked dirty before the workers wake, so it redraws with tiles from the
		// new source.
		this.engine.markDirty();
		this.wakeWorkers();
		return true;
	}

	public void addListener(Listener listener) {
		this.listeners.add(new ValueListNode(listener));
	}

	public void fireEvent(TileAddress address, boolean hit) {
		// Listeners are told first, then hooks, each in list order, and none can stop the others
		// from being called.
		for (ValueListNode node = (ValueListNode) this.listeners.getHead(); node != null; node = (ValueListNode) node.next) {
			((Listener) node.value).onEvent(address, hit);
		}
		for (ValueListNode hook = (ValueListNode) this.errorQueue.getHead(); hook != null; hook = (ValueListNode) hook.next) {
			((LoaderHook) hook.value).complete(address, hit);
		}
	}

	public boolean processPending(TileAddress address, RenderPass state, TileCanvas bitmap) {
		// The first hook that returns true ends the search, and later hooks are not asked; an
		// empty list gives false.
		for (ValueListNode hook = (ValueListNode) this.errorQueue.getHead(); hook != null; hook = (ValueListNode) hook.next) {
			if (((LoaderHook) hook.value).process(address, state, bitmap)) {
				return true;
			}
		}
		return false;
	}

	public void dispatchEvent(TileAddress address, RenderPass state, TileCanvas bitmap, RenderStyle widget, int depthReached) {
		// Only the first listener whose tryConsume returns true handles the event, and if none
		// does, nothing happens.
		for (ValueListNode node = (ValueListNode) this.listeners.getHead(); node != null; node = (ValueListNode) node.next) {
			if (((Listener) node.value).tryConsume(address, state, bitmap, widget, depthReached)) {
				return;
			}
		}
	}

	/**
	 * tryConsume returns true to claim a dispatched event for itself alone, while onEvent is
	 * called on every listener for every fired event.
	 */
	public interface Listener {
		boolean tryConsume(TileAddress address, RenderPass state, TileCanvas bitmap, RenderStyle widget, int depthReached);

		void onEvent(TileAddress address, boolean hit);
	}
}
