package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MapController;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Tile provider composing multiple tile layers into a single output tile.
 *
 * This class coordinates a set of `TileManager` instances (one per layer),
 * converts coordinates between layer projections (using `PixelMapper`s),
 * composites the layer bitmaps (handling per-layer alpha/opacity) and
 * returns the final composed tile to downstream listeners.
 */
public class LayeredTileProvider extends AbstractTileLoader implements TileListener
{
	/**
	 * Array of per-layer tile managers. Each entry may be null prior to `start()`.
	 */
	public final TileManager[] layers;

	/**
	 * Per-layer opacity values (0.0..1.0). Index corresponds to layers array.
	 */
	public final float[] scales;

	/**
	 * Per-layer flags selecting multiply blending (and a white background for
	 * translucent layers).
	 */
	public final boolean[] opaque;

	/**
	 * Paint instance reused for alpha blending when scaling layers.
	 */
	public final Paint paint = new Paint();

	/**
	 * Internal queue of `Tile` jobs to be processed by worker threads.
	 */
	public final LinkedList queue = new LinkedList();

	/**
	 * Synchronization monitor for `queue` and `executor` related state.
	 */
	public final Object lock = new Object();

	/**
	 * Small pool size constant used for the thread-pool executor.
	 */
	public final int poolSize = 4;

	/**
	 * Pixel mappers used to map tile coordinates between the reference
	 * (source) layer and each target layer. Entry may be null if no mapping
	 * is required for that layer.
	 */
	public final PixelMapper[] mappers;

	/**
	 * Executor used to run worker tasks that load per-layer tiles.
	 */
	public ThreadPoolExecutor executor;

	/**
	 * Optional listener that receives composed and loaded `Tile` results. If
	 * not set, `dispatchTile` is used to forward results further.
	 */
	public TileLoadListener listener;

	/**
	 * Runnable executed by worker threads to process single tiles.
	 */
	public final Runnable workerTask = new Runnable()
	{
		@Override
		public void run()
		{
			runWorker();
		}
	};

	/**
	 * Runnable executed by worker threads to process queued tiles in batches.
	 */
	public final Runnable batchWorkerTask = new Runnable()
	{
		@Override
		public void run()
		{
			runBatchWorker();
		}
	};

	/**
	 * @param source MapSource descriptor for the layered provider; expected to
	 * be a MultiMapInfo from which individual layer sources are extracted.
	 */
	public LayeredTileProvider(MapSource source)
	{
		super(source);
		// Allocate per-layer state.
		MultiMapInfo mapi = (MultiMapInfo) source;
		// All per-layer arrays share one index, and index 0 (the first declared source) is both
		// the bottom layer and the reference grid for coordinate mapping.
		layers = new TileManager[mapi.getTracks().size()];
		scales = new float[layers.length];
		opaque = new boolean[layers.length];
		mappers = new PixelMapper[layers.length];

		// The reference (true source) for projection mapping is the first
		// declared layer in the MultiMapInfo.
		MapSource referenceSource = (MapSource) mapi.getTracks().get(0);

		for (int idx = 0; idx < layers.length; idx++)
		{
			MapSource layerInfo = (MapSource) mapi.getTracks().get(idx);
			scales[idx] = layerInfo.getScale();
			// The source's enabled flag is what selects multiply blending for this layer in
			// composeTile and getTileBitmap.
			opaque[idx] = layerInfo.isEnabled();
			// Create pixel mapper if projections differ (ProjectionMapper will
			// be created) otherwise mappers[idx] will be null.
			mappers[idx] = MapperFactory.create(referenceSource, layerInfo);
		}
	}

	@Override
	protected void onStop()
	{
		// Stop and detach each layer's manager.
		for (TileManager loader : layers)
		{
			if (loader == null)
				continue;
			loader.stop();
			loader.setListener(null);
		}

		// Shutdown executor synchronously if present.
		synchronized (lock)
		{
			// shutdown() lets tasks already submitted finish; later enqueue calls see isShutdown()
			// and schedule nothing.
			if (executor != null)
				executor.shutdown();
		}
	}

	@Override
	public void setLoadListener(TileLoadListener l)
	{
		this.listener = l;
	}

	/**
	 * Only pending requests are dropped; jobs a worker has already taken keep loading.
	 */
	@Override
	protected void onCancel()
	{
		// Clear pending request queue.
		synchronized (lock)
		{
			if (!queue.isEmpty())
				queue.clear();
		}

		// Clear pending requests in each layer's manager.
		for (TileManager loader : layers)
		{
			if (loader == null)
				continue;
			loader.cancelPendingTiles();
		}
	}

	/**
	 * Enqueue a tile request. If the underlying `MapSource` is online and
	 * offline mode is set the tile is immediately marked ERROR.
	 *
	 * @param tile The tile job to enqueue.
	 */
	@Override
	public void enqueue(Tile tile)
	{
		// Short-circuit when offline and source is online.
		if (source instanceof OnlineMapSource && OnlineMapSource.isOfflineMode())
		{
			// The tile is neither queued nor passed to any listener; the caller only sees the
			// ERROR state.
			tile.state = Tile.State.ERROR;
			return;
		}
		synchronized (lock)
		{
			// Append to queue and ensure a worker task is scheduled if below
			// concurrency limit.
			queue.addLast(tile);
			// Requires start() to have run, since executor is only created there. A worker is
			// added only while fewer than poolSize are active, because each worker keeps draining
			// the queue until it is empty.
			if (!executor.isShutdown() && executor.getActiveCount() < poolSize)
				executor.execute(workerTask);
		}
	}

	/**
	 * Initializes and starts the per-layer tile managers and the thread pool.
	 * This must be called before `enqueue`/`enqueueAll` are used.
	 *
	 * @return true if startup succeeded.
	 */
	@Override
	protected boolean onStart()
	{
		// Called by each layer when a layer tile becomes available.
		MapController.MapEventListener l = t -> composeTile(t);

		// Instantiate a TileManager for each layer.
		int idx = 0;
		for (MapSource info : (ArrayList<MapSource>) ((MultiMapInfo) source).getTracks())
		{
			// Layers are filled in source order, matching the order the constructor used for
			// scales, opaque and mappers.
			TileManager t = TileManagerFactory.create(info, true, false);
			layers[idx++] = t;
			t.setPriority(0);
			t.setCacheEnabled(false);
			t.setListener(l);
			t.start();
		}

		// Create thread-pool executor for worker tasks.
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(poolSize);
		return true;
	}

	/**
	 * Enqueue a collection of tiles for batch preloading. The method replaces
	 * the existing queue and schedules batch workers up to the `poolSize`.
	 *
	 * @param batch List of Tile objects to enqueue for preloading.
	 */
	@Override
	public void enqueueAll(List batch)
	{
		// Requests are ignored, not queued, while the provider is inactive.
		if (!active)
			return;
		synchronized (lock)
		{
			// Replacing the queue drops every earlier request that has not been picked up yet.
			queue.clear();
			queue.addAll(batch);
			// Schedule up to poolSize batch worker tasks.
			for (int i = 0; i < poolSize; i++)
			{
				if (!executor.isShutdown())
					executor.execute(batchWorkerTask);
			}
		}
	}

	@Override
	public int clearCache(long timestamp, int x, int y, int a, int b)
	{
		// Propagate timestamp information to any layer managers that implement
		// TileListener.
		for (TileManager loader : layers)
		{
			if (loader instanceof TileListener)
				((TileListener) loader).clearCache(timestamp, x, y, a, b);
		}
		// Always returns 0, whatever the layers do with the timestamp.
		return 0;
	}

	/**
	 * Worker that repeatedly pops jobs from the queue and processes them. It
	 * waits until all layered managers are ready before attempting a load.
	 */
	private void runWorker()
	{
		while (true)
		{
			// Ensure layers are ready to accept requests.
			waitForLayers();

			// Retrieve the next job from the queue (atomic w.r.t lock).
			Tile job = null;
			synchronized (lock)
			{
				if (queue.isEmpty())
				{
					job = null;
				} else
				{
					job = (Tile) queue.removeFirst();
				}
			}
			if (job == null)
				return;

			// composeTile later sets DOWNLOADED or ERROR; the batch worker polls for exactly those
			// two states.
			job.state = Tile.State.DOWNLOADING;

			try
			{
				// Allocate child array to hold one Tile per underlying layer.
				job.children = new Tile[layers.length];

				for (int layer = 0; layer < layers.length; layer++)
				{
					// Map target coordinates to the layer's own coordinates if
					// the mapper is provided.
					int[] mapped = new int[3];
					// mapped holds {column, row, zoom}, but load() takes zoom first. A mapper only
					// rewrites [0] and [1], so the zoom always passes through, and unmappable
					// tiles reach load() as -1, -1.
					mapped[0] = job.column;
					mapped[1] = job.row;
					mapped[2] = job.zoom;

					try
					{
						// Apply pixel mapping for this layer. If mapper is
						// null the coordinates are used as-is.
						if (mappers[layer] != null)
							mappers[layer].map(mapped, job.column, job.row, job.zoom);

						// Request layer load. The layer will create a Tile
						// child and notify its listener; we pass 'job' so the
						// provider can correlate the incoming child with the
						// parent once all children are available.
						layers[layer].load(mapped[2], mapped[0], mapped[1], job, layer);
					} catch (Exception e)
					{
						// A failed layer never delivers its child, so the
						// parent is marked ERROR and reported here.
						failTile(job);
						break;
					}
				}
			} catch (Throwable th)
			{
				// Catch-all to prevent worker thread death.
				job.state = Tile.State.ERROR;
			}
		}
	}

	private void failTile(Tile job)
	{
		job.state = Tile.State.ERROR;
		if (listener != null)
			listener.onTileLoaded(job);
		else
			dispatchTile(job);
	}

	/**
	 * Loads queued tiles in batches: after each full batch of ten tiles the
	 * worker waits until every tile of the batch is downloaded or failed
	 * before taking more requests, so the underlying `TileManager` instances
	 * are not flooded with asynchronous loads.
	 */
	public final void runBatchWorker()
	{
		// Once 10 tiles have been submitted, the worker stops pulling from the queue until all 10
		// have finished.
		final int batchSize = 10;
		// Temporary buffer holding tiles processed in current batch.
		Tile[] batch = new Tile[batchSize];

		while (true)
		{
			// Number of tiles picked up for the current batch.
			int count = 0;

			// Pull and submit requests until batch is full or queue exhausted.
			do
			{
				// Ensure layers are ready before attempting to load.
				waitForLayers();

				Tile job = null;
				synchronized (lock)
				{
					if (queue.isEmpty())
					{
						job = null;
					} else
					{
						job = (Tile) queue.removeFirst();
					}
				}
				if (job == null)
					return;

				job.state = Tile.State.DOWNLOADING;

				try
				{
					job.children = new Tile[layers.length];

					for (int layerIdx = 0; layerIdx < layers.length; layerIdx++)
					{
						int[] mapped = new int[3];
						mapped[0] = job.column;
						mapped[1] = job.row;
						mapped[2] = job.zoom;
						try
						{
							if (mappers[layerIdx] != null)
								mappers[layerIdx].map(mapped, job.column, job.row, job.zoom);
							layers[layerIdx].load(mapped[2], mapped[0], mapped[1], job, layerIdx);
						} catch (Exception e)
						{
							// A failed layer never delivers its child, so the parent fails.
							failTile(job);
							break;
						}
					}
				} catch (Throwable th)
				{
					job.state = Tile.State.ERROR;
					// Forward the error to the listener.
					listener.onTileLoaded(job);
				}

				// Add job to batch buffer.
				batch[count++] = job;

				// Wait loop: once the batch is full, wait until all of its
				// tiles are downloaded or failed.
				boolean finished;
				// A pass sleeps 100 ms for each unfinished tile. For example, 10 pending tiles
				// cost up to 1 s before the next check. Waiting also ends when the provider
				// becomes inactive.
				do
				{
					finished = true;
					// A partial batch is never waited on. When the queue runs dry mid-batch, the
					// worker returns at once.
					if (count < batchSize)
						break;

					for (int i = 0; i < batchSize; i++)
					{
						job = batch[i];
						if (job == null)
							continue;
						Tile.State st = job.state;
						if (st == Tile.State.DOWNLOADED || st == Tile.State.ERROR)
						{
							// Completed: proceed to next job.
							continue;
						}
						// Still not done: sleep briefly to avoid busy waiting
						// and re-check.
						try
						{
							Thread.sleep(100);
						} catch (InterruptedException e)
						{
							// Ignored: small sleep only for polling.
						}
						finished = false;
					}
				} while (!finished && active);
			} while (count < batchSize);
		}
	}

	/**
	 * Convenience method to find a layer that uses a MapTileLoader and
	 * return the underlying NamedGroup style. If no layer implements
	 * MapTileLoader returns null.
	 *
	 * @return NamedGroup style of the first layer backed by MapTileLoader or
	 * null if none found.
	 */
	public org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu findLayerSource()
	{
		for (TileManager tm : layers)
		{
			if (tm instanceof MapTileLoader)
			{
				return ((MapTileLoader) tm).getStyleGroup();
			}
		}
		return null;
	}

	/**
	 * Called by layer managers when a child tile has become available. The
	 * provider waits until all children of the parent tile are present,
	 * composes them and hands the result to the configured listener, or to
	 * `dispatchTile` when no listener is set.
	 *
	 * Composition details:
	 * - The parent tile's `children` array is filled by the workers prior to
	 *   calling layer.load().
	 * - The first child's bitmap is used as base; subsequent child bitmaps
	 *   are blended according to layer opacity flags and scale values.
	 *
	 * @param child The incoming Tile instance delivered by a layer manager;
	 *              `child.next` points to the parent Tile.
	 */
	public final void composeTile(Tile child)
	{
		// Mark the child as collected so the provider can track which
		// children have arrived. The parent Tile is in child.next.
		// The parent is reached through child.next. Pinned marks arrival; pinning and checking
		// under the parent's lock lets only the call delivering the last missing child compose.
		Tile parent = child.next;
		synchronized (parent)
		{
			child.pinned = true;

			// Verify all children have arrived.
			for (Tile sub : parent.children)
			{
				if (sub == null || !sub.pinned)
					return; // Not ready yet
			}
		}

		// Start with the first child as the output bitmap.
		final Tile firstChild = parent.children[0];
		// A child's bitmap is cleared after it is acquired, so the child no longer refers to a
		// bitmap that blending may recycle or reuse.
		Bitmap output = null;
		if (firstChild != null)
		{
			// Acquire bitmap from the child (ownership transferred) and clear.
			output = firstChild.acquireBitmap();
			firstChild.clearBitmap();
		}

		// Blend in children >= 1.
		for (int idx = 1; idx < parent.children.length; idx++)
		{
			Tile sub = parent.children[idx];
			if (sub == null)
				continue;
			Bitmap img = sub.acquireBitmap();
			sub.clearBitmap();

			// True selects multiply blending; a non-positive scale also forces multiply, with the
			// layer drawn at full alpha.
			boolean firstOpaque = opaque[idx];
			if (img != null)
			{
				// A non-positive scale forces multiply blending.
				if (scales[idx] <= 0.0f)
					firstOpaque = true;

				// If partial scaling requested, render the layer to a new
				// bitmap with alpha into the paint. If opaque, fill white
				// background first.
				if (scales[idx] < 1.0f && scales[idx] > 0.0f)
				{
					// Used only for 0 < scale < 1. The layer is redrawn at reduced alpha. With
					// multiply, a white fill first makes the transparent parts white, so they
					// leave the base unchanged.
					Bitmap tmp = BitmapUtils.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(tmp);
					if (firstOpaque)
						canvas.drawARGB(255, 255, 255, 255);
					// For example, scale 0.5 gives alpha 128. Because scale stays below 1 here,
					// the result never exceeds 255.
					this.paint.setAlpha((int) (scales[idx] * 256.0f));
					canvas.drawBitmap(img, 0, 0, paint);
					BitmapUtils.recycle(img);
					img = tmp;
				}
				output = blendBitmaps(output, img, firstOpaque);
			}
		}

		// Final processing: apply invert if requested in settings or other
		// finishing steps.
		if (output != null)
			output = Aplicacion.instance.settings.invertMap ? BitmapUtils.invert(output) : finishBitmap(output, parent);

		// Attach bitmap to parent Tile.
		parent.setBitmap(addDemLayers(output, parent));
		// Output was either inverted or passed through finishBitmap, never both. A null output (no
		// child had a bitmap) marks the parent ERROR.
		if (output != null)
			parent.state = Tile.State.DOWNLOADED;
		else
			parent.state = Tile.State.ERROR;

		// Dispatch depending on whether a listener was provided. When no
		// listener is available we use dispatchTile to forward the tile.
		if (listener != null)
		{
			// A listener receives only successful tiles, carrying PNG bytes rather than a bitmap.
			// Failed parents are not reported on this path.
			if (output != null)
			{
				// Attach the encoded bitmap to the tile and pass it to the listener.
				parent.setData(ScreenCapture.toPngBytes(output));
				parent.setBitmap(null); // clear raw bitmap after encoding
				listener.onTileLoaded(parent);
			}
		} else
		{
			// Without a listener, the parent is forwarded with its bitmap still attached, or with
			// ERROR state.
			dispatchTile(parent);
		}

		// Reset per-child state.
		for (Tile sub : parent.children)
		{
			if (sub == null)
				continue;
			// Children are returned to CREATED and unpinned, so none of them counts as arrived in
			// a later composition.
			sub.state = Tile.State.CREATED;
			sub.pinned = false;
		}
	}

	/**
	 * Strategy to map a tile of the provider's reference source to the
	 * corresponding tile of another layer.
	 */
	public interface PixelMapper
	{
		/**
		 * Map a reference-source tile coordinate to the tile coordinate of
		 * the target layer.
		 *
		 * @param out   Output array: out[0] receives the x index and out[1]
		 *              the y index (-1 when no tile matches).
		 * @param xTile The x coordinate in the reference source.
		 * @param yTile The y coordinate in the reference source.
		 * @param zoom  Zoom id of the tile.
		 */
		void map(int[] out, int xTile, int yTile, int zoom);
	}

	/**
	 * Factory to create `PixelMapper` instances for a given source/target
	 * layer pair. If no transformation is required the returned value is null.
	 */
	public static abstract class MapperFactory
	{
		/**
		 * Create a mapper translating tiles from 'source' coordinate space to
		 * 'target' coordinate space.
		 *
		 * @param source The reference map source (provider's own source).
		 * @param target The target layer's map source.
		 * @return PixelMapper instance or null when no mapping is required.
		 */
		public static PixelMapper create(MapSource source, MapSource target)
		{
			if (source == null || target == null)
				return null;

			// Returning null means coordinates pass through unchanged. Layer 0 is compared with
			// itself and so never gets a mapper. Two projections both starting with
			// "MERCATORESFERICA" count as the same grid.
			if (source == target)
				return null;

			// If both are 'MERCATORESFERICA' there's nothing to transform.
			// Return null to indicate pass-through.
			if (source.getProjection().startsWith("MERCATORESFERICA")
					&& target.getProjection().startsWith("MERCATORESFERICA"))
				return null;

			// Otherwise return a projection-aware mapper.
			return new ProjectionMapper(source, target);
		}
	}

	/**
	 * PixelMapper implementation that uses `MapGeometry` (two steps: pixel ->
	 * geographic coordinates -> pixel) to translate coordinates between layers
	 * with differing projections.
	 */
	public static class ProjectionMapper implements PixelMapper
	{
		/** Reference source (provider/reference grid) */
		public final MapSource sourceLayer;
		/** Target layer for the request */
		public final MapSource targetLayer;

		public ProjectionMapper(MapSource sourceLayer, MapSource targetLayer)
		{
			this.sourceLayer = sourceLayer;
			this.targetLayer = targetLayer;
		}

		@Override
		public void map(int[] out, int xTile, int yTile, int zoom)
		{
			// Find indices of zoom levels for given zoom id in both sources.
			int srcIndex = -1;
			// Zoom levels are matched by tileId, not by array position, because the two sources
			// may list different levels.
			for (int i = 0; i < sourceLayer.tiles.length; i++)
			{
				if (sourceLayer.tiles[i].tileId == zoom)
				{
					srcIndex = i;
					break;
				}
			}
			int trgIndex = -1;
			for (int i = 0; i < targetLayer.tiles.length; i++)
			{
				if (targetLayer.tiles[i].tileId == zoom)
				{
					trgIndex = i;
					break;
				}
			}

			// If zoom not found in either layer we can not map: return invalid
			// tile indices.
			if (srcIndex < 0 || trgIndex < 0)
			{
				// out[2] is never written, so the caller's zoom value is kept.
				out[0] = -1;
				out[1] = -1;
				return;
			}

			// Tile size of the source grid.
			int tsize = sourceLayer.getTileSize();

			// Geometry helper for source grid at that zoom level.
			MapGeometry proj = sourceLayer.tiles[srcIndex].getProjection();

			// Half tile used to compute pixel center coordinates.
			int tsizeH = tsize / 2;

			// Pixel center coordinates for the requested tile in source grid.
			// We use the tile center (+tsizeH) rather than tile origin.
			int pixX = xTile * tsize + tsizeH;
			// The tile's centre pixel is sampled. For example, tsize 256 and xTile 3 give pixX =
			// 3*256 + 128 = 896.
			int pixY = yTile * tsize + tsizeH;

			// Convert pixel -> geographical coordinates.
			double[] coord = new double[2];
			proj.pixelToLatLon(pixX, pixY, coord);

			// Convert geographical coordinates back to pixel coordinates in the
			// target layer's grid at the same zoom id.
			MapGeometry pjt = targetLayer.tiles[trgIndex].getProjection();
			int[] pix = new int[] { 0, 0 };
			pjt.latLonToPixel(coord[0], coord[1], pix);

			// If resulting pixel coordinates are outside map bounds, mark as
			// invalid tile with -1 indices so the caller can skip/handle.
			if (pix[0] < 0 || pix[1] < 0)
			{
				// Only negative results are rejected; there is no check against an upper bound
				// here.
				out[0] = -1;
				out[1] = -1;
				return;
			}

			// Convert pixel coordinates back to tile indices by dividing by
			// tile size, yielding tile indices for the mapped layer space.
			out[0] = (pix[0] / targetLayer.getTileSize());
			// The target layer's tile size is used for the target grid. For example, pix 1000
			// with tile size 256 gives tile 3.
			out[1] = (pix[1] / targetLayer.getTileSize());
		}
	}

	/**
	 * Load a composed tile and return its bitmap immediately. This routine
	 * blocks waiting for all layers to become ready and assembles the final
	 * image synchronously in the calling thread.
	 *
	 * Implementation detail: we request each layer synchronously by calling
	 * the layer's `getBitmap(Tile, int)` method and then blend the returned
	 * bitmaps.
	 *
	 * @param t Tile descriptor (column/row/zoom) requested by the caller.
	 * @param tileSize Value passed on to each layer's request.
	 * @return Composed Bitmap (ARGB_8888) or null on failure.
	 */
	@Override
	public Bitmap getBitmap(Tile t, int tileSize)
	{
		// Ensure layer managers are ready.
		waitForLayers();

		// Each layer receives a fresh Tile at its mapped coordinates. A failed layer just stays
		// null.
		Bitmap[] bmps = new Bitmap[layers.length];

		// Gather bitmaps from each layer synchronously.
		for (int idx = 0; idx < layers.length; idx++)
		{
			int[] mapped = new int[3];
			mapped[0] = t.column;
			mapped[1] = t.row;
			mapped[2] = t.zoom;
			try
			{
				if (mappers[idx] != null)
					mappers[idx].map(mapped, t.column, t.row, t.zoom);

				// Request the layer's bitmap for the mapped coordinates.
				bmps[idx] = layers[idx].getBitmap(new Tile(mapped[0], mapped[1], mapped[2], tileSize), tileSize);
			} catch (Exception e)
			{
				// tile load error -> leave null so composition continues.
			}
		}

		// If the first layer has no bitmap we return null early (nothing to
		// render). Otherwise we start with the first layer bitmap as base.
		Bitmap out = bmps[0];
		// Without a bottom-layer bitmap the result is null, even when upper layers loaded.
		if (out == null)
			return null;

		// Blend subsequent layer bitmaps onto 'out'.
		for (int idx = 1; idx < layers.length; idx++)
		{
			if (bmps[idx] == null)
				continue;

			boolean firstOpaque = opaque[idx];
			Bitmap img = bmps[idx];

			// Apply the same opacity semantics as in composeTile.
			if (scales[idx] <= 0.0f)
				firstOpaque = true;
			if (scales[idx] < 1.0f && scales[idx] > 0.0f)
			{
				Bitmap tmp = BitmapUtils.createBitmap(img.getWidth(), img.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(tmp);
				if (firstOpaque)
					canvas.drawARGB(255, 255, 255, 255);
				this.paint.setAlpha((int) (scales[idx] * 256.0f));
				canvas.drawBitmap(img, 0, 0, paint);
				BitmapUtils.recycle(img);
				img = tmp;
			}

			out = blendBitmaps(out, img, firstOpaque);
		}

		if (out != null)
		{
			// Convert ARGB bitmap into a mutable ARGB_8888 instance and
			// recycle intermediate to limit native memory pressure.
			Bitmap res = out.copy(Bitmap.Config.ARGB_8888, true);
			// The returned bitmap is always a new mutable ARGB_8888 copy; the blended intermediate
			// is recycled.
			BitmapUtils.recycle(out);
			return res;
		} else
		{
			return null;
		}
	}

	/**
	 * Blend bitmap 'b2' onto 'b1' using either MULTIPLY (when 'firstOpaque'
	 * is true) or simple SRC_OVER alpha compositing. The function reuses
	 * 'b1' if it is mutable ARGB_8888 to avoid allocations.
	 *
	 * @param b1 Background bitmap (will be modified in-place if possible).
	 * @param b2 Foreground bitmap (will be recycled after blending).
	 * @param firstOpaque Whether MULTIPLY blending is used.
	 * @return The composed bitmap (either b1 or a newly created bitmap).
	 */
	public final Bitmap blendBitmaps(Bitmap b1, Bitmap b2, boolean firstOpaque)
	{
		// Trivial cases: if either bitmap is null return the other.
		if (b1 == null)
			return b2;
		if (b2 == null)
			return b1;

		// When neither input is null, b2 is always recycled, so callers must not touch it
		// afterwards. If one input is null, the other is returned without being recycled.
		if (firstOpaque)
		{
			// MULTIPLY blending
			boolean mutable = b1.isMutable() && b1.getConfig().equals(Bitmap.Config.ARGB_8888);
			// The output always has b1's size. b2 is drawn at the origin, so any part of b2 beyond
			// b1's size is cut off.
			Bitmap out = mutable ? b1 : BitmapUtils.createBitmap(b1.getWidth(), b1.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(out);
			Paint mpaint = new Paint();
			mpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
			if (!mutable)
				canvas.drawBitmap(b1, 0, 0, null);
			canvas.drawBitmap(b2, 0, 0, mpaint);
			if (!mutable)
				BitmapUtils.recycle(b1);
			BitmapUtils.recycle(b2);
			return out;
		} else
		{
			// Standard alpha overlay (SRC_OVER) blending.
			boolean mutable = b1.isMutable() && b1.getConfig().equals(Bitmap.Config.ARGB_8888);
			Bitmap out = mutable ? b1 : BitmapUtils.createBitmap(b1.getWidth(), b1.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(out);
			if (!mutable)
				canvas.drawBitmap(b1, 0, 0, null);
			canvas.drawBitmap(b2, 0, 0, null);
			if (!mutable)
				BitmapUtils.recycle(b1);
			BitmapUtils.recycle(b2);
			return out;
		}
	}

	/**
	 * Blocks until every layer manager reports it is open (i.e. ready to
	 * accept load requests). Intended to be called from worker threads only.
	 */
	public final void waitForLayers()
	{
		for (TileManager loader : layers)
		{
			// Keep waiting while the layer is not yet open. If provider is
			// stopped externally (`active == false`) we exit early.
			while (active && !loader.isOpen())
			{
				// Each layer is polled every 100 ms. If the provider becomes inactive, this
				// returns even though layers may still be unopened.
				try
				{
					Thread.sleep(100);
				} catch (InterruptedException e)
				{
					// Intentionally ignored: simple polling sleep.
				}
			}
		}
	}
}
