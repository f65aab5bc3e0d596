/*
 * Runs frames that draw every enabled layer onto the surface's overlay image, then present it
 * unless the map is animating. Each frame is padded with a sleep toward a 30 ms budget. paused is
 * cleared at the start of each frame and set by wake or during animation; isPaused reports it. The
 * layer list is locked both while drawing and in release, which resets each layer and destroys the
 * drawer.
 */
package unnamed;

public class RenderThread extends WorkerThread implements LayerRenderer {

	public final RenderSurface surface;
	public final MapController state;
	public final MapCanvas drawer;
	public final LayerManager layers;
	public boolean paused;

	public RenderThread(RenderSurface surface, MapController state, ImageLoader loader) {

		this.surface = surface;
		this.state = state;
		this.drawer = loader.getDisplayConfig();
		this.layers = new LayerManager(this, surface.getModel().projection);
		this.running = true;
	}

	@Override
	public void wake() {
		// notify requires this object's monitor, hence the synchronized block.
		paused = true;
		synchronized (this) {
			notify();
		}
	}

	@Override
	public void release() {
		synchronized (layers) {
			for (CanvasLayer layer : layers)
				layer.onReset();
		}
		drawer.destroy();
	}

	@Override
	public void renderFrame() throws InterruptedException {

		long start = System.nanoTime();

		paused = false;

		FrameBuffer buffer = surface.getFrameBuffer();
		OverlayImage overlayImage = buffer.getOverlay();

		// Without an overlay, nothing is drawn, but the frame still sleeps out its budget.
		if (overlayImage != null) {

			drawer.setOverlay(overlayImage);

			MapViewport pos = state.getProjection();
			GeoPoint2 dim = drawer.getDimension();
			int z = surface.getModel().projection.getZoom();
			GeoBoundingBox bbox = TileGeometry.getTileBounds(pos, dim, z);
            MapPoint olPos = TileGeometry.getPixelOrigin(pos, dim, z);
			// Same lock as release, so layers are not reset in the middle of a draw.
			synchronized (layers) {
				for (CanvasLayer layer : layers) {
					if (layer.isEnabled())
						layer.draw(bbox, pos.zoomLevel, drawer, olPos);
				}
			}

            // While animating, the frame is drawn but not presented.
            if (state.isAnimating())
				paused = true;
			else {
				buffer.setViewport(pos);
				surface.present();
			}
		}

		// Example: a 12 ms frame sleeps 18 ms; a frame of 29 ms or more does not sleep, since t
		// must exceed 1.
		long frame = 30;
		long dt = ((System.nanoTime() - start) / 1000000);
		long t = frame - dt;

		if (t > 1 && !isInterrupted())
			Thread.sleep(t);
	}

	@Override
	public Priority getPriority() {
		return Priority.NORMAL;
	}

	@Override
	public boolean isPaused() {
		return paused;
	}

	public LayerManager getLayers() {
		return layers;
	}
}
