package unnamed;

import android.hardware.SensorManager;

/**
 * A source of device orientation for the CompassTracker. The subclass turns sensor events into
 * bearing (true north, degrees), pitch and roll and hands them to compass.update(); the running
 * averages over the last readings smooth the pitch and roll shown as levels.
 */
public abstract class SensorTracker {
    public final CompassTracker compass;
    public final SensorManager sensorManager;
    public final float[] orientation = new float[3];
    public final float[] scratch = new float[3];
    public final float[] pitchHistory = new float[10];
    public final float[] rollHistory = new float[10];
    public int pitchIndex;
    public int rollIndex;
    public float pitchSum;
    public float rollSum;
    public float pitchAverage;
    public float rollAverage;
    public float bearing;
    public float pitch;
    public float roll;
    /**
     * Magnetic declination in degrees, added to the magnetic azimuth to give true north.
     */
    public volatile float declination;

    public SensorTracker(CompassTracker compass, SensorManager sensorManager) {
        this.compass = compass;
        this.sensorManager = sensorManager;
    }

    /**
     * The display rotation (Surface.ROTATION_*) the readings are remapped to.
     */
    public int getRotation() {
        return compass.rotation;
    }

    /**
     * Minimum time between two updates, in ms.
     */
    public abstract int getUpdateInterval();

    /**
     * Registers the sensor listener; false when the device has no such sensor.
     */
    public abstract boolean start();

    public abstract void stop();
}
