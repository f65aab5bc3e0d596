package unnamed;

/**
 * A calibrated image in UTM. The zone is the given one (folio); with none (-1 or 0) it is the zone
 * of the image's centre, and the hemisphere is that of the centre.
 */
public class UtmProjection extends BaseTrack {

    public UtmProjection(double width, double height, double[] topLeft, double[] topRight, double[] bottomRight,
                         double[] bottomLeft, Datum datum, int zone) {
        final double lat = (topLeft[0] + topRight[0] + bottomRight[0] + bottomLeft[0]) / 4;
        final double lon = (topLeft[1] + topRight[1] + bottomRight[1] + bottomLeft[1]) / 4;
        projection = new MapLayer(datum, zone > 0 ? zone : UtmZones.utmZone(lon), lat >= 0);
        initialize(width, height, topLeft, topRight, bottomLeft);
    }
}
