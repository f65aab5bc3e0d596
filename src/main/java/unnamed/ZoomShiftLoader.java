package unnamed;

public class ZoomShiftLoader implements CancellableTask3 {
    public static final Logger5 LOG = LoggerFactory2.getLogger(ZoomShiftLoader.class);
    public final CancellableTask3 delegate;
    public final int zoomShift;

    public ZoomShiftLoader(CancellableTask3 delegate, int zoomShift) {
        this.delegate = delegate;
        this.zoomShift = zoomShift;
    }

    @Override
    public void start() {
        delegate.start();
    }

    @Override
    public void execute(TileAddress tileAddress, RenderSink sink) {
        try {
            int zoomDomain = tileAddress.zoom - zoomShift;

            // Beyond the limit zoom, request the covering tile at that zoom instead
            if (zoomDomain > 0) {
                TileAddress address = new TileAddress(
                        tileAddress.source,
                        tileAddress.column >> zoomDomain,
                        tileAddress.row >> zoomDomain,
                        zoomShift);

                sink = new CallbackWrapper(sink, address, tileAddress);
                tileAddress = address;
            }
            delegate.execute(tileAddress, sink);
        } catch (Throwable e) {
            LOG.errorThrowable(e.getMessage(), e);
        }
    }

    @Override
    public void cancel() {
        delegate.cancel();
    }

}
