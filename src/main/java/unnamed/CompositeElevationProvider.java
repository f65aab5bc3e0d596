package unnamed;

import android.graphics.Bitmap;
import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;

import java.util.List;

/**
 * Combines two elevation providers, querying the second one when the first has no data.
 * A shared instance is available through {@link #getDefault()}.
 */
public class CompositeElevationProvider implements ElevationSource {

    // =========================================================================
    // Fields
    // =========================================================================

    public HgtElevation primaryProvider;
    public DemElevationLayer secondaryProvider;

    // =========================================================================
    // Constructors
    // =========================================================================

    /**
     * reinitialize() runs while both provider fields are still null, so releaseProviders() must
     * keep its null checks.
     */
    public CompositeElevationProvider() { reinitialize(); }

    // =========================================================================
    // Singleton Access
    // =========================================================================

    public static CompositeElevationProvider getDefault() {
        return SingletonHolder.getInstance();
    }

    // =========================================================================
    // Public Methods
    // =========================================================================

    /**
     * Retrieves elevation at specified coordinates using fallback strategy
     *
     * @param latitude  Latitude in decimal degrees
     * @param longitude Longitude in decimal degrees
     * @return Elevation, or a value of -9999 or less when no provider has data
     */
    @Override
    public float getElevation(double latitude, double longitude) {
        float result = primaryProvider.getElevation(latitude, longitude);
        // A value of -9999 or less means the primary provider has no data here, so only then is
        // the secondary provider asked.
        if (result <= -9999.0f) {
            return secondaryProvider.getElevation(latitude, longitude);
        }
        return result;
    }

    /**
     * Releases all resources held by elevation providers
     */
    public void releaseProviders() {
        // Each provider is checked for null on its own because both are null when the first
        // construction calls this.
        if (primaryProvider != null) {
            primaryProvider.release();
        }
        if (secondaryProvider != null) {
            secondaryProvider.release();
        }
    }

    /**
     * Gets the elevation at the given coordinates, falling back to the
     * secondary provider when the primary one has no data
     */
    public float getElevationAt(double mapCoord, double otherCoord, boolean useZoom) {
        float result = primaryProvider.elevationAt(mapCoord, otherCoord, useZoom);
        if (result <= -9999.0f) {
            return secondaryProvider.getElevationWithCheck(mapCoord, otherCoord, useZoom);
        }
        return result;
    }

    /**
     * Gets elevations for arrays of coordinates
     * @param latitudes Latitudes
     * @param longitudes Longitudes
     * @return Elevations, or null when no provider returned any
     */
    public float[] getElevations(double[] latitudes, double[] longitudes) {
        float[] result = primaryProvider.getElevations(latitudes, longitudes);
        if (result == null) {
            result = secondaryProvider.getElevations(latitudes, longitudes);
        }
        return result;
    }

    /**
     * Samples elevations into a grid, using the provider that has data
     * at the centre of the given bounds
     * @param grid Grid to fill
     * @param lat1 First latitude bound
     * @param lat2 Second latitude bound
     * @param lon1 First longitude bound
     * @param lon2 Second longitude bound
     */
    public float sampleGrid(float[][] grid, int gridSize, int startIndex, int endIndex, double lat1, double lat2, double lon1, double lon2) {
        double midLat = (lat2 + lat1) / 2.0;
        double midLon = (lon2 + lon1) / 2.0;
        // The choice is made once, from the midpoint only, so the whole grid comes from one
        // provider. For example, latitudes 40 and 42 with longitudes 2 and 4 are tested at 41, 3.
        if (primaryProvider.getElevation(midLat, midLon) > -9999.0f) {
            return primaryProvider.fillElevations(grid, gridSize, startIndex, endIndex, lat1, lat2, lon1, lon2);
        } else {
            return secondaryProvider.fillElevationGrid(grid, gridSize, startIndex, endIndex, lat1, lat2, lon1, lon2);
        }
    }

    /**
     * Gets elevation tile image for the specified tile
     */
    public Bitmap getTile(int zoomLevel, double tileX, double tileY, double tileWidth, double tileHeight, int scaleFactor) {
        Bitmap result = primaryProvider.renderHillshade(zoomLevel, tileX, tileY, tileWidth, tileHeight, scaleFactor);
        if (result == null) {
            result = secondaryProvider.renderShadedRelief(zoomLevel, tileX, tileY, tileWidth, tileHeight, scaleFactor);
        }
        return result;
    }

    /**
     * Gets the combined list of items from both providers
     */
    public List getMapList() {
        // Secondary items are appended to the list the primary provider returns, so primary
        // entries come first and that list must accept addAll.
        List list = primaryProvider.listHgtTiles();
        list.addAll(secondaryProvider.getTileItems());
        return list;
    }

    /**
     * Gets hillshade tile image for the specified tile
     */
    public Bitmap getHillshadeTile(int zoomLevel, double tileX, double tileY, double tileWidth, double tileHeight, int scaleFactor) {
        Bitmap result = primaryProvider.renderHeightmap(zoomLevel, tileX, tileY, tileWidth, tileHeight, scaleFactor);
        if (result == null) {
            result = secondaryProvider.renderGrayscale(zoomLevel, tileX, tileY, tileWidth, tileHeight, scaleFactor);
        }
        return result;
    }

    /**
     * Gets slope tile image for the specified tile
     */
    public Bitmap getSlopeTile(int zoomLevel, double tileX, double tileY, double tileWidth, double tileHeight, int scaleFactor) {
        Bitmap result = primaryProvider.renderAlphaTile(zoomLevel, tileX, tileY, tileWidth, tileHeight, scaleFactor);
        if (result == null) {
            result = secondaryProvider.renderPalette(zoomLevel, tileX, tileY, tileWidth, tileHeight, scaleFactor);
        }
        return result;
    }

    /**
     * Formats the elevation delta and slope between two points as " (\u2206delta unit slope slopeUnit)"
     * @param startLat Start latitude
     * @param startLon Start longitude
     * @param endLat End latitude
     * @param endLon End longitude
     * @param horizontalDist Horizontal distance between the points
     * @return Formatted string, or an empty string when no delta is available
     */
    public String formatSlopeDelta(double startLat, double startLon, double endLat, double endLon, double horizontalDist) {
        // Elevations come from the shared instance, not from this one, even when this method is
        // called on another instance.
        double startElevation = getDefault().getElevation(startLat, startLon);
        if (startElevation > -9999.0) {
            double endElevation = getDefault().getElevation(endLat, endLon);
            // Equal elevations give an empty string, so a zero change is never shown.
            if (endElevation > -9999.0 && endElevation != startElevation) {
                double elevationDelta = endElevation - startElevation;
                
                AppSettings settings = Aplicacion.instance.settings;
                // The cast truncates toward zero. For example, a factor of 3.28 and a delta of 10
                // give 32.8, shown as 32.
                int deltaDisplay = (int) (settings.altitudeFactor * elevationDelta);
                double slopeRatio = 0.0;
                
                // When the horizontal distance is zero or negative, the slope stays 0.0 and no
                // division is done.
                if (horizontalDist > 0.0) {
                    switch (settings.slopeMode) {
                        case 0:
                            // Slope in degrees
                            slopeRatio = Math.atan(elevationDelta / horizontalDist) * 180.0 / Math.PI;
                            break;
                        case 2:
                            // Slope in mils (6400 per full turn)
                            double slopeDegrees = Math.atan(elevationDelta / horizontalDist) * 180.0 / Math.PI;
                            // 6400 / 360 is about 17.78 mils per degree, so 45 degrees gives 800
                            // mils.
                            slopeRatio = 17.777777778 * slopeDegrees;
                            break;
                        default:
                            // Slope percentage
                            slopeRatio = elevationDelta * 100.0 / horizontalDist;
                            break;
                    }
                }
                
                return String.format(Aplicacion.fallbackLocale, " (\u2206%d %s %.1f%s)",
                        deltaDisplay, Aplicacion.instance.settings.altitudeUnit, slopeRatio, Aplicacion.instance.settings.slopeUnit);
            }
        }
        return "";
    }

    /**
     * Formats slope information between two locations
     * @param startLoc Start location
     * @param endLoc End location
     * @param horizontalDist Horizontal distance between the locations
     * @return Formatted slope string
     */
    public String describeSlopeBetween(Location startLoc, Location endLoc, double horizontalDist) {
        return formatSlopeDelta(startLoc.getLatitude(), startLoc.getLongitude(), 
                endLoc.getLatitude(), endLoc.getLongitude(), horizontalDist);
    }

    /**
     * Gets contour tile image for the specified tile
     */
    public Bitmap getContourTile(int zoomLevel, double tileX, double tileY, double tileWidth, double tileHeight, int scaleFactor) {
        Bitmap result = primaryProvider.renderColorRamp(zoomLevel, tileX, tileY, tileWidth, tileHeight, scaleFactor);
        if (result == null) {
            result = secondaryProvider.renderColorized(zoomLevel, tileX, tileY, tileWidth, tileHeight, scaleFactor);
        }
        return result;
    }

    /**
     * Releases the current providers and creates and loads new ones
     */
    public void reinitialize() {
        // The old providers are released before new ones replace them; on the first call both
        // fields are still null.
        releaseProviders();
        this.primaryProvider = new HgtElevation();
        this.secondaryProvider = new DemElevationLayer();
        // Both providers are created before either one is loaded.
        initProviders();
    }

    /**
     * Loads both elevation providers
     */
    public void initProviders() {
        this.primaryProvider.load();
        this.secondaryProvider.load();
    }

    // =========================================================================
    // Inner Classes
    // =========================================================================

    public static abstract class SingletonHolder {
        /**
         * The instance is built when this holder class is first initialised, on the first
         * getDefault() call, and class initialisation makes this happen only once.
         */
        public static final CompositeElevationProvider INSTANCE = new CompositeElevationProvider();

        public static CompositeElevationProvider getInstance() {
            return INSTANCE;
        }
    }
}
