package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * A map drawn by a view of its own (a vector or GL map view) put into the map screen's container
 * instead of the tile mosaic. It follows the screen's life cycle and can hand a picture of what it
 * shows.
 */
public abstract class BitmapSource {

    /** The map screen a BitmapSource is attached to. */
    public interface Listener {

        /** The level of the map shown. */
        TileInfo getMapSource();

        /** The view's camera follower, or null once the view is gone. */
        void setTrackingController(MotionModel controller);
    }

    public interface SnapshotCallback {
        void onSnapshot(Bitmap bitmap);
    }

    /** Height of the panel kept free at the bottom of the view, in pixels. */
    public double panelHeight;

    /** Puts a view showing map into container and tells listener about it. */
    public abstract void attach(Context context, ViewGroup container, Listener listener, MapSource map, boolean paused);

    /** Takes the view out of its container; false when none was shown. */
    public abstract boolean detach(Listener listener);

    public abstract void invalidate();

    /** Hands a picture of the view to callback. */
    public abstract void takeSnapshot(SnapshotCallback callback);

    public void setPanelHeight(double panelHeight) {
        this.panelHeight = panelHeight;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void start() {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void stop() {
    }

    public void destroy() {
    }

    public void onLowMemory() {
    }

    /** The view has changed size. */
    public void onResize() {
    }

    /** Draws the map again with the current settings (style, night mode). */
    public void refresh() {
    }

    /** Keeps what the user has set up (layers ...) for the next start. */
    public void saveState() {
    }
}
