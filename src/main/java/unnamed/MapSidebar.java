package unnamed;

import com.obdera.oruxmaps.misviews.MapViewContract;

/**
 * The strip at the side of the map used to scroll, scale and zoom it without touching the map
 * itself; the screen under it answers the callbacks.
 */
public class MapSidebar {
    public interface Callbacks {
        void onMapScroll(float dx, float dy, boolean byUser);

        boolean onMapTap(float x, float y);

        void onMapScale(float factor);

        void setComputedScrollCallback(MapViewContract.ComputedScrollListener listener);

        void onPlaceholder();

        void onZoomRequested(boolean zoomIn);

        void onZoomReleased();
    }

    public final Callbacks callbacks;

    public MapSidebar(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * One zoom step in or out, as the side zoom buttons do.
     */
    public void zoom(boolean zoomIn) {
        callbacks.onZoomRequested(zoomIn);
        callbacks.onZoomReleased();
    }
}
