package unnamed;

/**
 * A pair of values written by MapCamera.rotatePoint: a screen offset turned by the map rotation.
 */
public class LatLng {
    public double latitude;
    public double longitude;
}
