package unnamed;

/**
 * Gives the ground elevation at a point, in metres; a value of -9999 or less means no data there.
 */
public interface ElevationSource {
    float getElevation(double latitude, double longitude);
}
