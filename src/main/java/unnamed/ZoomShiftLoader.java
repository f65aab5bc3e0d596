/*
 * Wraps another tile loader and caps the requested zoom at zoomShift: deeper tiles are fetched as
 * their covering ancestor tile, with the sink wrapped so the callback also gets the original
 * address. Errors during a request are logged and not rethrown.
 */
package unnamed;

public class ZoomShiftLoader implements TileLoader2 {
    public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ZoomShiftLoader.class);
    public final TileLoader2 delegate;
    public final int zoomShift;

    public ZoomShiftLoader(TileLoader2 delegate, int zoomShift) {
        this.delegate = delegate;
        this.zoomShift = zoomShift;
    }

    @Override
    public void start() {
        delegate.start();
    }

    @Override
    public void execute(TileAddress tileAddress, TileCallback sink) {
        try {
            // For zoom 18 and zoomShift 16 this is 2, so tile x 1000, y 2003 becomes 250, 500 at
            // zoom 16.
            int zoomDomain = tileAddress.zoom - zoomShift;

            // Beyond the limit zoom, request the covering tile at that zoom instead
            if (zoomDomain > 0) {
                TileAddress address = new TileAddress(
                        tileAddress.node,
                        tileAddress.x >> zoomDomain,
                        tileAddress.y >> zoomDomain,
                        (byte) zoomShift);

                sink = new CallbackWrapper(sink, address, tileAddress);
                tileAddress = address;
            }
            delegate.execute(tileAddress, sink);
        } catch (Throwable e) {
            LOG.error(e.getMessage(), e);
        }
    }

    @Override
    public void cancel() {
        delegate.cancel();
    }

}
