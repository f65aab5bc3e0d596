package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Geoid separation from the EGM96 model: the value to add to a height above the WGS84 ellipsoid
 * (what the GPS gives) to get a height above mean sea level. Reads assets/geoid.bin, a 1 degree
 * grid of geoid heights in decimetres (rows from 90N to 90S, columns from 0E eastwards), and
 * interpolates bilinearly. Without the grid the correction is 0.
 */
public class AltitudeCorrector {

    private static final int ROWS = 181;
    private static final int COLS = 360;
    private static short[] grid;
    private static boolean loaded;

    private static synchronized short[] grid() {
        if (!loaded) {
            loaded = true;
            try (InputStream in = Aplicacion.instance.getAssets().open("geoid.bin")) {
                DataInputStream din = new DataInputStream(in);
                short[] g = new short[ROWS * COLS];
                for (int i = 0; i < g.length; i++) g[i] = din.readShort();
                grid = g;
            } catch (Exception e) {
                grid = null;
            }
        }
        return grid;
    }

    /** Metres to add to an ellipsoidal height to get the height above sea level (minus the geoid height). */
    public double getCorrection(double lat, double lon) {
        short[] g = grid();
        if (g == null || Double.isNaN(lat) || Double.isNaN(lon)) return 0;
        double row = 90 - Math.max(-90, Math.min(90, lat));
        double col = ((lon % 360) + 360) % 360;
        int r0 = Math.min((int) row, ROWS - 2);
        int c0 = (int) col % COLS;
        int c1 = (c0 + 1) % COLS;
        double fr = row - r0, fc = col - (int) col;
        double top = g[r0 * COLS + c0] * (1 - fc) + g[r0 * COLS + c1] * fc;
        double bottom = g[(r0 + 1) * COLS + c0] * (1 - fc) + g[(r0 + 1) * COLS + c1] * fc;
        return -(top * (1 - fr) + bottom * fr) / 10d;
    }
}
