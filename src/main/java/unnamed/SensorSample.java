package unnamed;

/**
 * One sensor reading (heart rate, cadence...) with its time in milliseconds.
 */
public class SensorSample {
    public final float value;
    public final long time;

    public SensorSample(float value, long time) {
        this.value = value;
        this.time = time;
    }
}
