/*
 * Plain record for a named point with bearing, speed, visibility and a bounding box.
 */
package unnamed;

public class TrackPoint {

    public float bearing;
    public String description;
    public float speed;
    /**
     * NaN marks each bound as not yet set.
     */
    public double minLongitude = Double.NaN;
    public double minLatitude = Double.NaN;
    public double maxLongitude = Double.NaN;
    public double maxLatitude = Double.NaN;
    public String name;
    public boolean visible;

    /**
     * Fills every slot, so no element is null. A negative count throws NegativeArraySizeException.
     */
    public static TrackPoint[] createArray(int count) {
        TrackPoint[] array = new TrackPoint[count];
        for (int i = 0; i < count; i++)
            array[i] = new TrackPoint();
        return array;
    }

}
