package unnamed;

import android.app.Activity;
import android.view.WindowManager;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Window setup shared by screens, and the tile visiting order of the mosaic map view.
 */
public final class ActionBarSetup {
    /** Tiles of the mosaic view are this many pixels wide and high. */
    private static final int TILE_SIZE = 256;
    /** Offsets are made for a square of this side around the centre (31 x 31 = 961 tiles). */
    private static final int SIDE = 31;

    private ActionBarSetup() {
    }

    /**
     * Shows the screen full screen or with the status bar, as the settings ask. One flag is added
     * and its opposite cleared, so the two are never set together.
     */
    public static void apply(Activity activity) {
        int on = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        int off = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        if (!Aplicacion.instance.settings.appNoStatusBar) {
            int t = on;
            on = off;
            off = t;
        }
        activity.getWindow().addFlags(on);
        activity.getWindow().clearFlags(off);
    }

    public static int getDefaultTileSize() {
        return TILE_SIZE;
    }

    /**
     * Tile positions of a square grid, nearest to its centre first, so tiles load from the middle
     * of the view outwards. [0] holds the x positions and [1] the y positions; the first entry is
     * the centre.
     */
    public static int[][] getTileOffsets() {
        Integer[] order = new Integer[SIDE * SIDE];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        final int c = SIDE / 2;
        Arrays.sort(order, Comparator.comparingInt(i -> {
            int dx = i % SIDE - c;
            int dy = i / SIDE - c;
            return dx * dx + dy * dy;
        }));
        int[][] offsets = new int[2][order.length];
        for (int k = 0; k < order.length; k++) {
            offsets[0][k] = order[k] % SIDE;
            offsets[1][k] = order[k] / SIDE;
        }
        return offsets;
    }
}
