package unnamed;

import java.util.Date;

/**
 * A map file laid over the map as an image: a ground overlay whose corners are those of the map's
 * first tile and whose picture is the map's image file (imagePath).
 */
public class MapImageOverlay extends GroundOverlay {

    public final MapSource mapSource;

    public MapImageOverlay(MapSource mapSource, Track track, int pixelX, int pixelY, double longitude, double latitude) {
        super(track, pixelX, pixelY, longitude, latitude, 0f, new Date(), 1, mapSource.getName(), "", false);
        this.mapSource = mapSource;
    }

    /**
     * The map this overlay shows.
     */
    public MapSource getState() {
        return mapSource;
    }
}
