/*
 * Reference-counts sensor subscriptions for lists of dashboard fields. registerSensors attaches
 * this object to the singleton source each field type needs and increments that source's counter.
 * unregisterSensors decrements the counters for a list and detaches from a source only when its
 * counter reaches zero. Both methods are synchronized on this object, so concurrent calls keep the
 * counters consistent, but the counts stay balanced only if each list passed to unregisterSensors
 * matches one passed earlier to registerSensors.
 */
package unnamed;

import java.util.ArrayList;

public class SensorSubscriber implements BarometerManager.BarometerSubscriber,
        StrideSensor.StrideListener,
        TemperatureSensorTracker.Listener,
        HumiditySensor.HumidityListener,
        CompassTracker.OrientationListener,
        TimeSensor.TimeListener {
    /**
     * Counts are kept per source, not per field type: TIME and BATTERY share timeCount, STRIDES
     * and TOTAL_STRIDES share strideCount, and the six types routed to CompassTracker share
     * compassCount.
     */
    public int barometerCount;
    public int strideCount;
    public int temperatureCount;
    public int timeCount;
    public int humidityCount;
    public int compassCount;

    /**
     * Stride and orientation readings are ignored; the listeners are attached for these two
     * sources, but these callbacks do nothing.
     */
    @Override
    public void onStrides(int count) {
    }

    @Override
    public void onOrientationChanged(float azimuth, float inclination, float roll) {

    }

    /**
     * Example: registering a list with two BAROMETRO fields gives barometerCount 2. Unregistering
     * a list with one such field leaves 1, and the barometer subscription stays; a second such
     * call drops the count to 0 and unsubscribes.
     */
    public synchronized void unregisterSensors(ArrayList<SensorEventSource> event) {
        int size = event.size();

        for (int i = 0; i < size; ++i) {
            switch (event.get(i).getType()) {
                case BAROMETRO: {
                    --this.barometerCount;
                    // A decrement that lands at 0 or below resets the count to 0 and detaches
                    // again, so surplus unregister calls repeat the detach instead of driving the
                    // count negative.
                    if (this.barometerCount <= 0) {
                        this.barometerCount = 0;
                        BarometerManager.getInstance().unsubscribe(this, true);
                    }
                    break;
                }

                case HUMEDAD_RELATIVA: {
                    --this.humidityCount;
                    if (this.humidityCount <= 0) {
                        this.humidityCount = 0;
                        HumiditySensor.getInstance().removeListener(this);
                    }
                    break;
                }

                case TEMPERATURA: {
                    --this.temperatureCount;
                    if (this.temperatureCount <= 0) {
                        this.temperatureCount = 0;
                        TemperatureSensorTracker.getInstance().removeListener(this);
                    }
                    break;
                }

                // LADEOLATERAL has a case of its own but does the same as the compass group below,
                // counting against compassCount.
                case LADEOLATERAL: {
                    --this.compassCount;
                    if (this.compassCount <= 0) {
                        this.compassCount = 0;
                        CompassTracker.getInstance().removeListener(this);
                    }
                    break;
                }

                case TIME:
                case BATTERY: {
                    --this.timeCount;
                    if (this.timeCount <= 0) {
                        this.timeCount = 0;
                        TimeSensor.getInstance().removeListener(this);
                    }
                    break;
                }

                case STRIDES:
                case TOTAL_STRIDES: {
                    --this.strideCount;
                    if (this.strideCount <= 0) {
                        this.strideCount = 0;
                        StrideSensor.getInstance().removeListener(this);
                    }
                    break;
                }

                case RUMBO_BRUJULA:
                case RUMBO_BRUJULANORTEVERDADERO:
                case LADEOFRONTAL:
                case LADEOFRONTAL_AVG:
                case LADEOLATERAL_AVG: {
                    --this.compassCount;
                    if (this.compassCount <= 0) {
                        this.compassCount = 0;
                        CompassTracker.getInstance().removeListener(this);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    public synchronized void registerSensors(ArrayList<SensorEventSource> event) {
        int eventssize = event.size();

        for (int i = 0; i < eventssize; ++i) {
            switch (event.get(i).getType()) {
                case BAROMETRO: {
                    // The subscribe or addListener call is made for every matching field, even
                    // when this object is already attached, and the counter records how many
                    // fields depend on the source.
                    BarometerManager.getInstance().subscribe(this, true);
                    ++this.barometerCount;
                    break;
                }

                case HUMEDAD_RELATIVA: {
                    HumiditySensor.getInstance().addListener(this);
                    ++this.humidityCount;
                    break;
                }

                case TEMPERATURA: {
                    TemperatureSensorTracker.getInstance().addListener(this);
                    ++this.temperatureCount;
                    break;
                }

                case TIME:
                case BATTERY: {
                    TimeSensor.getInstance().addListener(this);
                    ++this.timeCount;
                    break;
                }

                case STRIDES:
                case TOTAL_STRIDES: {
                    StrideSensor.getInstance().addListener(this);
                    ++this.strideCount;
                    break;
                }

                case RUMBO_BRUJULA:
                case RUMBO_BRUJULANORTEVERDADERO:
                case LADEOFRONTAL:
                case LADEOLATERAL_AVG:
                case LADEOFRONTAL_AVG:
                case LADEOLATERAL: {
                    CompassTracker.getInstance().addListener(this);
                    ++this.compassCount;
                    break;
                }

                default:
                    break;
            }
        }

    }

    /**
     * Supplies only the field type that both switches dispatch on; types not listed in a switch
     * are skipped without touching any counter.
     */
    public interface SensorEventSource {
        InfoPanel.DashboardField getType();
    }

}
