/*
 * Connects to ANT+ sensors for each SensorType and turns their events into calls on one
 * SpeedListener. startSensor parses a string array of parameters, calls c() on any previous handle
 * for that kind and requests access with a result listener and a state listener; on SUCCESS the
 * result listener stores the connected object and subscribes its events. Data and state events are
 * re-posted through app.runOnMainThread before they touch shared fields or the listener, while
 * result callbacks call the listener directly. Counters and distances are reported relative to the
 * first value seen since the last start, plus caller-supplied offsets.
 */
package unnamed;

import android.content.Intent;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityDialog;
import com.obdera.oruxmapsIGN.R;

import java.math.BigDecimal;
import java.util.EnumSet;

public class AntSensorHub
{
    /**
     * Created lazily by getInstance; the constructor is public too, so other instances can exist
     * beside this one.
     */
    private static AntSensorHub instance = null;
    /**
     * Access handles kept per sensor kind. Opening or stopping a kind calls c() on the stored
     * handle, and the field keeps the old handle until the next open replaces it.
     */
    private com.dsi.ant.plugins.antplus.pccbase.d cadenceChannel;
    private com.dsi.ant.plugins.antplus.pccbase.d speedChannel;
    private com.dsi.ant.plugins.antplus.pccbase.d powerChannel;
    private com.dsi.ant.plugins.antplus.pccbase.d heartRateChannel;
    private com.dsi.ant.plugins.antplus.pccbase.d podometerChannel;
    private com.dsi.ant.plugins.antplus.pccbase.d temperatureChannel;
    /**
     * Passed to every access request, used to start the dependency dialog and to post each data
     * and state event onto the main thread.
     */
    private final Aplicacion app;

    public AntSensorHub(Aplicacion app){
        this.app=app;
    }
    /**
     * Each connected object is assigned only in the SUCCESS branch of its result listener and set
     * back to null only when its state listener sees DEAD; isSensorActive reads these fields.
     */
    private CadencePcc cadenceSensor=null;
    private SpeedPcc speedSensor=null;
    private AntPlusBikePowerPcc powerSensor=null;
    private HeartRatePcc heartRateSensor=null;
    private TemperaturePcc temetratormneneSensor=null;
    private PodometerPcc podometerSensor=null;
    /**
     * Baselines for relative reporting, where -1 means no reading yet. The first event stores its
     * raw value and every later event reports raw minus baseline, so a sensor whose counter
     * already reads 5000 starts at 0. openPower resets the four power baselines.
     */
    private long firstTimestamp=-1;
    private long firstCrankTime=-1;
    private float firstCadence=-1;
    private float firstPower=-1;
    /**
     * Shared by the cadence, speed and pedometer-kind paths, and reset by both openSpeedCadence
     * and openPodometer, so starting either of those restarts the other's relative time and
     * distance.
     */
    private long firstSpeedTick=-1;
    private float firstWheelDistance=-1;
    /**
     * Null until setListener is called; every callback checks it and drops the event when it is
     * null.
     */
    SpeedListener listener=null;
    /**
     * Read from param[1]; added to every relative distance reported by the speed and PODOMETRO
     * paths.
     */
    private float wheelSize;
    /**
     * Offsets parsed from the start parameters and added to the relative values before they reach
     * the listener, so reported totals begin at the supplied numbers instead of zero.
     */
    private long baseEvents, baseTicks;
    private float baseSpeed;
    private long baseTime;
    private float baseDistance;
    /**
     * Default used until openSpeedCadence or openPower parse one from their parameters. The value
     * is handed to receivers when they are constructed, so a later reassignment does not reach
     * receivers that already exist.
     */
    private BigDecimal wheelCircumference = new BigDecimal(2.095);

    /**
     * The first call fixes the Aplicacion; later calls return that instance and ignore the
     * argument.
     */
    public static AntSensorHub getInstance(Aplicacion boot) {
        if(instance==null) {
            instance = new AntSensorHub(boot);
        }
        return instance;
    }


    /**
     * Mirrors the RequestResult failure values reported by result listeners, plus DEAD, which only
     * the state listeners send.
     */
    public enum SensorStatus{
        CHANNEL_NOT_AVAILABLE,
        SEARCH_TIMEOUT,
        ADAPTER_NOT_DETECTED,
        BAD_PARAMS,
        OTHER_FAILURE,
        DEPENDENCY_NOT_INSTALLED,
        USER_CANCELLED,
        UNRECOGNIZED,
        DEAD;
    }

    /**
     * Each kind carries a string resource id for display. BIKE_CAD_VELO has no connected object of
     * its own: it opens the cadence and speed paths together.
     */
    public enum SensorType{
        PULSOMETRO(R.string.heart_rate), TEMPERATURA(R.string.temperatura), PODOMETRO(R.string.podometro), BIKE_CADENCIA(R.string.cadencia), BIKE_VELOCIDAD(R.string.velocidad),BIKE_CAD_VELO(R.string.cad_velo), BIKE_POWER(R.string.power);
        public final int labelRes;
        SensorType(int label) {
            labelRes=label;
        }

        @Override
        public String toString() {
            // Resolves through the static Aplicacion.instance rather than the app field, so it
            // needs that static to be set before a label is shown.
            return Aplicacion.instance.getString(labelRes);
        }
    }

    /**
     * Receives everything the hub reports. In the numeric callbacks, -1 fills each argument the
     * triggering event does not carry, so a receiver must treat -1 as no new value rather than as
     * a reading.
     */
    public interface SpeedListener{
        void onSensorStatus(SensorStatus status, SensorType sensor);
        void onSensorFound(SensorType sensor);
        void onSpeedData(float speed, float rpm, float distance, long time);
        /**
         * Each call fills exactly one or two of the thirteen arguments; for example a torque event
         * fills torque and pp2 and leaves the other eleven at -1.
         */
        void onBikeData(float power, float rpm, float accumPower, float speed, float accumDistance, float metrosDist, long crankTime, long eventTs, int revolutions, float torque, float pp2, float leftPP, float rightPP);
        void onPodometerData(float speed, float distance, long time, float steps);
        void onTemperature(float temperature);
        void onHeartRate(int bpm);
        void onPageData(SensorType sensor, DataPage page);
    }

    /**
     * Only DEAD is acted on: it reports the status and drops heartRateSensor so isSensorActive
     * turns false; every other state is ignored.
     */
    private final com.dsi.ant.plugins.antplus.pccbase.a.d heartRateStateListener = new com.dsi.ant.plugins.antplus.pccbase.a.d() {
        @Override
        public void b(final ChannelState arg0) {
            app.runOnMainThread(() -> {

                if (arg0 == ChannelState.DEAD) {
                    if(listener!=null) listener.onSensorStatus(SensorStatus.DEAD, SensorType.PULSOMETRO);
                    heartRateSensor = null;
                }
            });
        }
    };

    /**
     * Result listener for heart-rate access: a() casts the generic result and hands it to
     * onResult, which stores the object and subscribes the heart-rate event.
     */
    private final com.dsi.ant.plugins.antplus.pccbase.a.e heartRateListener = new com.dsi.ant.plugins.antplus.pccbase.a.e() {

        private void onHeartRateValue(int hr){
            if(listener!=null) listener.onHeartRate(hr);
        }

        private void onHeartRatePage(long estTimestamp, EnumSet eventFlags, int computedHeartRate, long numBeats, BigDecimal operatingTime, HeartRatePcc.DataState dataState){
            // Only values from 1 to 249 are forwarded; a reading of 0 or 250 is dropped without
            // any callback.
            if(computedHeartRate>0&&computedHeartRate<250) app.runOnMainThread(()->onHeartRateValue(computedHeartRate));
        }

        @Override
        public void a(com.dsi.ant.plugins.antplus.pccbase.a result, RequestResult resultCode, ChannelState initialDeviceState) {
            // The cast holds because openHeartRate is the only place that passes this listener to
            // an access request.
            onResult((HeartRatePcc)result, resultCode, initialDeviceState);
        }

        public void onResult(HeartRatePcc hw, RequestResult result, ChannelState state){
            // Each failure code becomes the SensorStatus of the same name for PULSOMETRO; any code
            // not listed falls to UNRECOGNIZED.
            switch(result){
                case SUCCESS:
                    // Stored before registerPages runs, because registerPages dereferences
                    // heartRateSensor.
                    heartRateSensor=hw;
                    if(listener!=null) listener.onSensorFound(SensorType.PULSOMETRO);
                    registerPages();
                    break;
                case CHANNEL_NOT_AVAILABLE:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.CHANNEL_NOT_AVAILABLE, SensorType.PULSOMETRO);
                    break;
                case ADAPTER_NOT_DETECTED:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.ADAPTER_NOT_DETECTED, SensorType.PULSOMETRO);
                    break;
                case BAD_PARAMS:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.BAD_PARAMS, SensorType.PULSOMETRO);
                    break;
                case OTHER_FAILURE:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.OTHER_FAILURE, SensorType.PULSOMETRO);
                    break;
                case DEPENDENCY_NOT_INSTALLED:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.DEPENDENCY_NOT_INSTALLED, SensorType.PULSOMETRO);
                    // Besides the status, opens ActivityDialog with the two strings returned by
                    // a.h() and a.i().
                    openDialog(com.dsi.ant.plugins.antplus.pccbase.a.h(), com.dsi.ant.plugins.antplus.pccbase.a.i());
                    break;
                case USER_CANCELLED:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.USER_CANCELLED, SensorType.PULSOMETRO);
                    break;
                case UNRECOGNIZED:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.UNRECOGNIZED, SensorType.PULSOMETRO);
                    break;
                case SEARCH_TIMEOUT:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.SEARCH_TIMEOUT, SensorType.PULSOMETRO);
                    break;
                default:
                        if(listener!=null) listener.onSensorStatus(SensorStatus.UNRECOGNIZED, SensorType.PULSOMETRO);
                    break;
            }
        }

        // Only the computed heart rate reaches the listener; timestamps, flags, beat count,
        // operating time and data state are not used.
        public void registerPages(){
            heartRateSensor.subscribeHeartRateEvent((estTimestamp, eventFlags, computedHeartRate, numBeats, operatingTime, dataState)
                    -> onHeartRatePage(estTimestamp, eventFlags, computedHeartRate, numBeats, operatingTime, dataState));
        }
    };

    /**
     * On DEAD reports the status for PODOMETRO and clears podometerSensor; other states are
     * ignored.
     */
    private final com.dsi.ant.plugins.antplus.pccbase.a.d podometerStateListener = new com.dsi.ant.plugins.antplus.pccbase.a.d() {
        @Override
        public void b(final ChannelState arg0) {
            app.runOnMainThread(() -> {

                if (arg0 == ChannelState.DEAD) {
                    if(listener!=null) listener.onSensorStatus(SensorStatus.DEAD, SensorType.PODOMETRO);
                    podometerSensor = null;
                }
            });
        }
    };

    /**
     * Result listener for the PODOMETRO kind. On SUCCESS it subscribes six events, and each
     * subscription re-posts to the main thread before one field is reported with the rest at -1.
     */
    private final com.dsi.ant.plugins.antplus.pccbase.a.e podometerListener = new com.dsi.ant.plugins.antplus.pccbase.a.e() {

        private void registerPages(){
            podometerSensor.subscribeSpeedEvent((estTimestamp, eventFlags, speed)
                    -> onSpeedPage(estTimestamp, eventFlags, speed));
            podometerSensor.subscribeCadenceEvent((estTimestamp, eventFlags, cadence)
                    -> onCadencePage(estTimestamp, eventFlags, cadence));
            podometerSensor.subscribeDistanceEvent((estTimestamp, eventFlags, distance)
                    -> onDistancePage(estTimestamp, eventFlags, distance));
            podometerSensor.subscribeTimeEvent((estTimestamp, eventFlags, ts)
                    -> onTimePage(estTimestamp, eventFlags, ts));
            // Of the eight values delivered here only the DataPage is forwarded, through
            // onPageData under PODOMETRO.
            podometerSensor.F((estTimestamp, eventFlags, data1, data2, data3, data4, data5, data6)
                    -> onPageDataEvent(estTimestamp, eventFlags, data1, data2, data3, data4, data5, data6));
            podometerSensor.subscribeEmptyEvent((estTimestamp, eventFlags, ts)
                    -> onEmptyPage(estTimestamp, eventFlags, ts));
        }

        @Override
        public void a(com.dsi.ant.plugins.antplus.pccbase.a result, RequestResult resultCode, ChannelState initialDeviceState) {
            onResult((PodometerPcc)result, resultCode, initialDeviceState);
        }


        private void onSpeedPage(long estTimestamp, EnumSet eventFlags, BigDecimal speed){
            app.runOnMainThread(() -> onSpeed(speed));
        }

        private void onEmptyPage(long estTimestamp,
                                 EnumSet eventFlags, long ts) {
            app.runOnMainThread(() -> onEmptyEvent());
        }

        private void onEmptyEvent(){
            // The value of this event is not used.
        }

        private void onCadencePage(long estTimestamp, EnumSet eventFlags, BigDecimal cadence){
            app.runOnMainThread(() -> onCadence(cadence));
        }

        private void onDistancePage(long estTimestamp, EnumSet enumSet, BigDecimal distance){
            app.runOnMainThread(() -> onDistance(distance));
        }

        private void onTimePage(long estTimestamp, EnumSet eventFlags, long timeStamp){
            app.runOnMainThread(() -> onTime(timeStamp));
        }

        private void onSpeed(BigDecimal speed){
            final float vel = speed.floatValue();

            // Speed goes in the first argument of onPodometerData; the other three are -1.
            if(listener!=null) listener.onPodometerData(vel, -1, -1, -1);
        }

        private void onCadence(BigDecimal cadence){
            final float cad = cadence.floatValue();

            // Cadence travels in the fourth argument, the one the interface names steps.
            if(listener!=null) listener.onPodometerData(-1, -1, -1, cad);
        }

        private void onDistance(BigDecimal distance){
            final float d = distance.floatValue();
            // Uses the firstWheelDistance baseline shared with the speed path. Example: first
            // distance 1200.0, later 1250.0, wheelSize 0.5 gives 50.5 in the distance argument.
            if(firstWheelDistance<0) firstWheelDistance = d;
            final float dist = d - firstWheelDistance;

            if(listener!=null) listener.onPodometerData(-1, dist+wheelSize, -1, -1);
        }

        private void onTime(long time){
            // Shares firstSpeedTick with the cadence path. Example: first time 300, later 360,
            // baseTicks 1000 reports 1060 as the time argument.
            if(firstSpeedTick<0) firstSpeedTick = time;
            time-=firstSpeedTick;

            if(listener!=null) listener.onPodometerData(-1, -1, time+baseTicks, -1);
        }
        private void onPageData(DataPage page){
            if(listener!=null)  listener.onPageData(SensorType.PODOMETRO, page);
        }
        private void onPageDataEvent(long estTimestamp,
                                     EnumSet eventFlags, long data1, BigDecimal data2, DataPage data3, int data4, int data5, int data6) {
            app.runOnMainThread(() ->onPageData(data3));		}
        // Same mapping as the heart-rate result listener, with PODOMETRO as the kind;
        // podometerSensor is set before registerPages dereferences it.
        public void onResult(PodometerPcc iw, RequestResult result, ChannelState state){
            switch(result){
                case SUCCESS:
                    podometerSensor=iw;
                    if(listener!=null) listener.onSensorFound(SensorType.PODOMETRO);
                    registerPages();
                    break;
                case CHANNEL_NOT_AVAILABLE:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.CHANNEL_NOT_AVAILABLE, SensorType.PODOMETRO);
                    break;
                case ADAPTER_NOT_DETECTED:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.ADAPTER_NOT_DETECTED, SensorType.PODOMETRO);
                    break;
                case BAD_PARAMS:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.BAD_PARAMS, SensorType.PODOMETRO);
                    break;
                case OTHER_FAILURE:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.OTHER_FAILURE, SensorType.PODOMETRO);
                    break;
                case DEPENDENCY_NOT_INSTALLED:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.DEPENDENCY_NOT_INSTALLED, SensorType.PODOMETRO);
                    openDialog(com.dsi.ant.plugins.antplus.pccbase.a.h(), com.dsi.ant.plugins.antplus.pccbase.a.i());
                    break;
                case USER_CANCELLED:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.USER_CANCELLED, SensorType.PODOMETRO);
                    break;
                case UNRECOGNIZED:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.UNRECOGNIZED, SensorType.PODOMETRO);
                    break;
                case SEARCH_TIMEOUT:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.SEARCH_TIMEOUT, SensorType.PODOMETRO);
                    break;
                default:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.UNRECOGNIZED, SensorType.PODOMETRO);
                    break;
            }
        }
    };

    /**
     * On DEAD reports the status for TEMPERATURA and clears temetratormneneSensor; other states
     * are ignored.
     */
    private final com.dsi.ant.plugins.antplus.pccbase.a.d temperatureStateListener = new com.dsi.ant.plugins.antplus.pccbase.a.d() {
        @Override
        public void b(final ChannelState arg0) {
            app.runOnMainThread(() -> {

                if (arg0 == ChannelState.DEAD) {
                    if(listener!=null)
                        listener.onSensorStatus(SensorStatus.DEAD, SensorType.TEMPERATURA);
                    temetratormneneSensor = null;
                }
            });
        }
    };

    /**
     * Result listener for temperature access; on SUCCESS it subscribes the temperature event and
     * the generic data-page callback.
     */
    private final com.dsi.ant.plugins.antplus.pccbase.a.e temperatureListener = new com.dsi.ant.plugins.antplus.pccbase.a.e() {

        private void onTemperature(BigDecimal temperature){
            if(listener!=null)
                listener.onTemperature(temperature.floatValue());
        }

        private void registerPages(){
            // Only the current temperature is forwarded; event count, hottest and coolest are not
            // used.
            temetratormneneSensor.subscribeTemperatureEvent((estTimestamp, eventFlags, temperatureDegreesCelsius, temp, hottest, coolest)
                    -> onTemperaturePage(estTimestamp, eventFlags, temperatureDegreesCelsius, temp, hottest, coolest));
            // Of the eight values delivered only the DataPage reaches the listener, tagged
            // TEMPERATURA.
            temetratormneneSensor.F((estTimestamp, eventFlags, data1, data2, data3, data4, data5, data6)
                    -> onPageDataEvent(estTimestamp, eventFlags, data1, data2, data3, data4, data5, data6));		}

        @Override
        public void a(com.dsi.ant.plugins.antplus.pccbase.a result, RequestResult resultCode, ChannelState initialDeviceState) {
            onResult((TemperaturePcc)result, resultCode, initialDeviceState);
        }

        private void onTemperaturePage(long eventTimestamp, EnumSet eventFlags, BigDecimal temp, long eventCount, BigDecimal hottest, BigDecimal coolest){
            app.runOnMainThread(() -> onTemperature(temp));
        }

        private void onPageData(DataPage page){
            if(listener!=null)  listener.onPageData(SensorType.TEMPERATURA, page);
        }

        private void onPageDataEvent(long estTimestamp,
                                     EnumSet eventFlags, long data1, BigDecimal data2, DataPage data3, int data4, int data5, int data6) {
            app.runOnMainThread(() -> onPageData(data3));		}

        // Same mapping as the other result listeners with TEMPERATURA; the field is set before
        // registerPages reads it.
        public void onResult(TemperaturePcc gw, RequestResult result, ChannelState state){
            switch(result){
                case SUCCESS:
                    temetratormneneSensor=gw;
                    if(listener!=null) listener.onSensorFound(SensorType.TEMPERATURA);
                    registerPages();
                    break;
                case CHANNEL_NOT_AVAILABLE:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.CHANNEL_NOT_AVAILABLE, SensorType.TEMPERATURA);
                    break;
                case ADAPTER_NOT_DETECTED:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.ADAPTER_NOT_DETECTED, SensorType.TEMPERATURA);
                    break;
                case BAD_PARAMS:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.BAD_PARAMS, SensorType.TEMPERATURA);
                    break;
                case OTHER_FAILURE:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.OTHER_FAILURE, SensorType.TEMPERATURA);
                    break;
                case DEPENDENCY_NOT_INSTALLED:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.DEPENDENCY_NOT_INSTALLED, SensorType.TEMPERATURA);
                    openDialog(com.dsi.ant.plugins.antplus.pccbase.a.h(), com.dsi.ant.plugins.antplus.pccbase.a.i());
                    break;
                case USER_CANCELLED:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.USER_CANCELLED, SensorType.TEMPERATURA);
                    break;
                case UNRECOGNIZED:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.UNRECOGNIZED, SensorType.TEMPERATURA);
                    break;
                case SEARCH_TIMEOUT:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.SEARCH_TIMEOUT, SensorType.TEMPERATURA);
                    break;
                default:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.UNRECOGNIZED, SensorType.TEMPERATURA);
                    break;
            }
        }
    };

    // Access speed sensor
    private final com.dsi.ant.plugins.antplus.pccbase.a.d speedStateListener = new com.dsi.ant.plugins.antplus.pccbase.a.d() {
        // On DEAD reports the status for BIKE_VELOCIDAD and clears speedSensor; other states are
        // ignored.
        @Override
        public void b(final ChannelState arg0) {
            app.runOnMainThread(() -> {

                if (arg0 == ChannelState.DEAD) {
                    if(listener!=null) listener.onSensorStatus(SensorStatus.DEAD, SensorType.BIKE_VELOCIDAD);
                    speedSensor = null;
                }
            });
        }
    };

    /**
     * Result listener for speed access. It is used both by openSpeedCadence and by the cadence
     * listener when the cadence device reports itself combined, and in both cases the same
     * registerPages runs.
     */
    private final com.dsi.ant.plugins.antplus.pccbase.a.e speedListener = new com.dsi.ant.plugins.antplus.pccbase.a.e() {

        private void registerPages(){
            // The value onCalculatedSpeed delivers is passed as the second, rpm, argument of
            // onSpeedData, with speed, distance and time at -1.
            class MySubscription1 extends SpeedPcc.SpeedReceiver {
                MySubscription1(BigDecimal wheelCircumfence){super(wheelCircumfence);}
                @Override
                public void onCalculatedSpeed(final long estTimestamp, final EnumSet eventFlags, final BigDecimal rpm) {
                    app.runOnMainThread(() ->onCadenceValue(rpm));
                }
                private void onCadenceValue(BigDecimal rpm){
                    if(listener!=null) listener.onSpeedData(-1, rpm.floatValue(), -1, -1);
                }
            }
            // The receiver gets the wheelCircumference reference current at this moment; a later
            // openSpeedCadence builds new receivers only on the next SUCCESS.
            speedSensor.subscribeSpeedEvent(new MySubscription1(wheelCircumference));

            class MySubscription2 extends SpeedPcc.DistanceReceiver {
                MySubscription2(BigDecimal wheelCircumfence){super(wheelCircumfence);}
                @Override
                public void onCalculatedDistance(final long estTimestamp, final EnumSet eventFlags, final BigDecimal rpm) {
                    app.runOnMainThread(() -> onDistanceValue(rpm));
                }
                private void onDistanceValue(BigDecimal dist){
                    final float d = dist.floatValue();
                    // Baseline shared with the PODOMETRO distance path. Example: first 500.0, then
                    // 512.0 with wheelSize 2.0 reports 14.0 as distance.
                    if(firstWheelDistance<0) firstWheelDistance = d;
                    final float dist1 = d - firstWheelDistance;
                    if(listener!=null) listener.onSpeedData(-1, -1, dist1+wheelSize, -1);
                }
            }
            speedSensor.subscribeDistanceEvent(new MySubscription2(wheelCircumference));

            // Forwards only the DataPage, tagged BIKE_VELOCIDAD; the BigDecimal value is not used.
            speedSensor.subscribeDataPageEvent((estTimestamp,
                           eventFlags, value, page) -> onPageDataEvent(estTimestamp, eventFlags, value, page));
        }

        @Override
        public void a(com.dsi.ant.plugins.antplus.pccbase.a result, RequestResult resultCode, ChannelState initialDeviceState) {
            onResult((SpeedPcc)result, resultCode, initialDeviceState);
        }

        private void onPageData(DataPage page){
            if(listener!=null)  listener.onPageData(SensorType.BIKE_VELOCIDAD, page);
        }

        private void onPageDataEvent(long estTimestamp,
                                     EnumSet eventFlags, BigDecimal value, DataPage page) {
            app.runOnMainThread(() ->onPageData(page));		}

        // Same mapping as the other result listeners with BIKE_VELOCIDAD; speedSensor is set
        // before registerPages reads it.
        public void onResult(SpeedPcc fw, RequestResult result, ChannelState state){
            switch(result){
                case SUCCESS:
                    speedSensor=fw;
                    if(listener!=null) listener.onSensorFound(SensorType.BIKE_VELOCIDAD);
                    registerPages();
                    break;
                case CHANNEL_NOT_AVAILABLE:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.CHANNEL_NOT_AVAILABLE, SensorType.BIKE_VELOCIDAD);
                    break;
                case ADAPTER_NOT_DETECTED:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.ADAPTER_NOT_DETECTED, SensorType.BIKE_VELOCIDAD);
                    break;
                case BAD_PARAMS:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.BAD_PARAMS, SensorType.BIKE_VELOCIDAD);
                    break;
                case OTHER_FAILURE:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.OTHER_FAILURE, SensorType.BIKE_VELOCIDAD);
                    break;
                case DEPENDENCY_NOT_INSTALLED:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.DEPENDENCY_NOT_INSTALLED, SensorType.BIKE_VELOCIDAD);
                    openDialog(com.dsi.ant.plugins.antplus.pccbase.a.h(), com.dsi.ant.plugins.antplus.pccbase.a.i());
                    break;
                case USER_CANCELLED:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.USER_CANCELLED, SensorType.BIKE_VELOCIDAD);
                    break;
                case UNRECOGNIZED:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.UNRECOGNIZED, SensorType.BIKE_VELOCIDAD);
                    break;
                case SEARCH_TIMEOUT:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.SEARCH_TIMEOUT, SensorType.BIKE_VELOCIDAD);
                    break;
                default:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.UNRECOGNIZED, SensorType.BIKE_VELOCIDAD);
                    break;
            }
        }
    };


    // Access cadence sensor
    private final com.dsi.ant.plugins.antplus.pccbase.a.d cadenceStateListener = new com.dsi.ant.plugins.antplus.pccbase.a.d() {
        // On DEAD reports the status for BIKE_CADENCIA and clears cadenceSensor; other states are
        // ignored.
        @Override
        public void b(final ChannelState arg0) {
            app.runOnMainThread(() -> {

                if (arg0 == ChannelState.DEAD) {
                    if(listener!=null) listener.onSensorStatus(SensorStatus.DEAD, SensorType.BIKE_CADENCIA);
                    cadenceSensor = null;
                }
            });
        }
    };

    /**
     * Result listener for cadence access; on SUCCESS it may open a second, speed channel and then
     * subscribes three cadence events.
     */
    private final com.dsi.ant.plugins.antplus.pccbase.a.e cadenceListener = new com.dsi.ant.plugins.antplus.pccbase.a.e() {

        private void registerPages(){
            // For a combined device a speed channel is requested on the same device number and
            // stored in speedChannel, so speed events then arrive through speedListener. Any
            // handle already in speedChannel is replaced without c() being called on it.
            if(cadenceSensor.isCombinedSensor()){
                speedChannel=SpeedPcc.requestAccess(app, cadenceSensor.getDeviceNumber(), 0, true, speedListener, speedStateListener);
            }
            // The cadence value is passed as the first argument of onSpeedData, the one the
            // interface names speed.
            cadenceSensor.subscribeCadenceEvent((estTimestamp, eventFlags, cadence)
                    -> onSpeedPage(estTimestamp, eventFlags, cadence));
            cadenceSensor.subscribeCadenceTimeEvent((estTimestamp, eventFlags, cadence, ts)
                    -> onEventTimePage(estTimestamp, eventFlags, cadence, ts));
            cadenceSensor.subscribeDataPageEvent((estTimestamp, eventFlags, cadence, page)
                    -> onPageDataEvent(estTimestamp, eventFlags, cadence, page));		}

        @Override
        public void a(com.dsi.ant.plugins.antplus.pccbase.a result, RequestResult resultCode, ChannelState initialDeviceState) {
            onResult((CadencePcc)result, resultCode, initialDeviceState);
        }

        private void onSpeedPage(long estTimestamp, EnumSet eventFlags, BigDecimal cadence){
            app.runOnMainThread(() ->onSpeedValue(cadence));
        }

        private void onSpeedValue(BigDecimal cadence){
            if(listener!=null)
                listener.onSpeedData(cadence.floatValue(), -1, -1, -1);
        }

        private void onEventTimePage(long estTimeStamp, EnumSet enumSet, BigDecimal ignored, long time){
            app.runOnMainThread(() -> onEventTimeValue(time));
        }

        private void onEventTimeValue(long time){
            // Shares firstSpeedTick with the PODOMETRO time path. Example: first time 80, later
            // 200, baseTicks 0 reports 120 in the time argument; the BigDecimal cadence on this
            // event is not used.
            if(firstSpeedTick<0) firstSpeedTick = time;
            time-=firstSpeedTick;

            if(listener!=null)
                listener.onSpeedData(-1, -1, -1, time+baseTicks);
        }

        private void onPageData(DataPage page){
            if(listener!=null)  listener.onPageData(SensorType.BIKE_CADENCIA, page);
        }

        private void onPageDataEvent(long estTimestamp,
                                     EnumSet eventFlags, BigDecimal cadence, DataPage page) {
            app.runOnMainThread(() ->onPageData(page));		}

        // Same mapping as the other result listeners with BIKE_CADENCIA; cadenceSensor is set
        // before registerPages reads it.
        public void onResult(CadencePcc ew, RequestResult result, ChannelState state){
            switch(result){
                case SUCCESS:
                    cadenceSensor=ew;
                    if(listener!=null) listener.onSensorFound(SensorType.BIKE_CADENCIA);
                    registerPages();
                    break;
                case CHANNEL_NOT_AVAILABLE:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.CHANNEL_NOT_AVAILABLE, SensorType.BIKE_CADENCIA);
                    break;
                case ADAPTER_NOT_DETECTED:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.ADAPTER_NOT_DETECTED, SensorType.BIKE_CADENCIA);
                    break;
                case BAD_PARAMS:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.BAD_PARAMS, SensorType.BIKE_CADENCIA);
                    break;
                case OTHER_FAILURE:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.OTHER_FAILURE, SensorType.BIKE_CADENCIA);
                    break;
                case DEPENDENCY_NOT_INSTALLED:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.DEPENDENCY_NOT_INSTALLED, SensorType.BIKE_CADENCIA);
                    openDialog(com.dsi.ant.plugins.antplus.pccbase.a.h(), com.dsi.ant.plugins.antplus.pccbase.a.i());
                    break;
                case USER_CANCELLED:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.USER_CANCELLED, SensorType.BIKE_CADENCIA);
                    break;
                case UNRECOGNIZED:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.UNRECOGNIZED, SensorType.BIKE_CADENCIA);
                    break;
                case SEARCH_TIMEOUT:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.SEARCH_TIMEOUT, SensorType.BIKE_CADENCIA);
                    break;
                default:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.UNRECOGNIZED, SensorType.BIKE_CADENCIA);
                    break;
            }
        }
    };

    /**
     * On DEAD reports the status for BIKE_POWER and clears powerSensor; other states are ignored.
     */
    private final com.dsi.ant.plugins.antplus.pccbase.a.d powerStateListener = new com.dsi.ant.plugins.antplus.pccbase.a.d() {
        @Override
        public void b(final ChannelState arg0) {
            app.runOnMainThread(() -> {

                if (arg0 == ChannelState.DEAD) {
                    if(listener!=null) listener.onSensorStatus(SensorStatus.DEAD, SensorType.BIKE_POWER);
                    powerSensor = null;
                }
            });
        }
    };

    /**
     * Result listener for power access. After SUCCESS attachDataPages registers the page
     * callbacks; each page handler re-posts to the main thread and then sends one or two fields
     * through onBikeData.
     */
    private final com.dsi.ant.plugins.antplus.pccbase.a.e powerListener = new com.dsi.ant.plugins.antplus.pccbase.a.e() {

        private void onCalibrationMessage(AntPlusBikePowerPcc.CalibrationMessage message){
            switch (message.b)
            {
                case CUSTOM_CALIBRATION_RESPONSE:
                case CUSTOM_CALIBRATION_UPDATE_SUCCESS:
                    byte[] rawData = message.e;
                    String calibrationData = "";
                    for(byte item : rawData){
                        calibrationData+="[" + item + "]";
                    }
                    break;
                case UNRECOGNIZED:
                    // An UNRECOGNIZED calibration message shows a short toast from the
                    // ant_err_plugin resource.
                    Aplicacion.instance.showShortToastResource(R.string.ant_err_plugin, 0);

                    break;
                default:
                    break;
            }

        }

        private void onStatus(AntPlusBikePowerPcc.e status){
            switch (status)
            {
                case NOT_SUPPORTED:
                case ON:
                case OFF:
                    status.toString();
                    break;
                default:
                    break;
            }

        }

        private void onCrankParameters(AntPlusBikePowerPcc.CrankParameters param){
            param.a().ordinal();
        }

        private void onPower(BigDecimal power){
            if(listener!=null)
                listener.onBikeData(power.floatValue(),-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1);
        }

        private void onPowerPage(long estTimestamp, EnumSet eventFlags, AntPlusBikePowerPcc.l pwrFlag, BigDecimal instantaneousPower){
            app.runOnMainThread(() ->onPower(instantaneousPower));
        }

        private void onCrankTime(final long eventCount){
            // Example: first eventCount 40, later 55, baseEvents 100 reports 115 in the crankTime
            // argument.
            if(firstCrankTime<0) firstCrankTime = eventCount;
            final long crank = eventCount - firstCrankTime;

            if(listener!=null) listener.onBikeData(-1,-1, -1, -1, -1, -1, baseEvents+crank, -1, -1, -1, -1, -1, -1);
        }

        private void onCrankTimePage(long estTimestamp, EnumSet eventFlags, long manufacturerSpecific, long eventCount, BigDecimal instantaneousCadence, BigDecimal accumulatedPower){
            app.runOnMainThread(() ->onCrankTime(eventCount));
        }
        private void onDistance(BigDecimal distanceAccumulated){
            float dist = distanceAccumulated.floatValue();
            // The accumulated distance uses firstCadence as its baseline and adds baseDistance,
            // and the result goes in the metrosDist argument. Example: first 2000.0, later 2100.0,
            // baseDistance 50 reports 150.0.
            if(firstCadence<0) firstCadence = dist;
            dist -= firstCadence;

            if(listener!=null) listener.onBikeData(-1,-1, -1, -1, -1, baseDistance + dist, -1, -1, -1, -1, -1, -1, -1);
        }

        private void onDistancePage(long estTimestamp, EnumSet eventFlags, long manufacturerSpecific, long eventCount, BigDecimal instantaneousSpeed, BigDecimal accumulatedDistance){
            app.runOnMainThread(() ->onDistance(accumulatedDistance));
        }

        private void onTorque(BigDecimal torque, BigDecimal torqueTicksAccumulated){
            // Torque fills the torque argument and the accumulated torque ticks fill pp2.
            if(listener!=null) listener.onBikeData(-1,-1, -1, -1, -1, -1, -1, -1, -1, torque.floatValue(), torqueTicksAccumulated.floatValue(), -1, -1);
        }

        private void onTorquePage(long estTimestamp, EnumSet eventFlags, long eventCount, BigDecimal torque, BigDecimal torqueTicksAccumulated){
            app.runOnMainThread(() ->onTorque(torque, torqueTicksAccumulated));
        }

        private void onPedalPower(BigDecimal leftPedalPower, BigDecimal rightPedalPower){
            // The two pedal values fill leftPP and rightPP.
            if(listener!=null) listener.onBikeData(-1,-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, leftPedalPower.floatValue(), rightPedalPower.floatValue());
        }

        private void onPedalPowerPage(long estTimestamp, EnumSet eventFlags, long eventCount, boolean leftPedalPowerPercentage, BigDecimal pedalPower, BigDecimal rightPedalPower){
            // The boolean from the page is not forwarded; only the two BigDecimal values reach
            // onPedalPower.
            app.runOnMainThread(() ->onPedalPower(pedalPower, rightPedalPower));
        }

        private void onCalibrationPage(long estTimestamp, EnumSet enumSet, AntPlusBikePowerPcc.CalibrationMessage calibrationMessage){
            app.runOnMainThread(() ->onCalibrationMessage(calibrationMessage));
        }

        private void onCadence(BigDecimal cadence){
            if(listener!=null) listener.onBikeData(-1,cadence.floatValue(),-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1);
        }

        private void onCadencePage(long estTimestamp, EnumSet eventFlags, AntPlusBikePowerPcc.l dataSource, BigDecimal instantaneousCadence){
            app.runOnMainThread(() ->onCadence(instantaneousCadence));
        }

        private void onStatusPage(long estTimestamp, EnumSet eventFlags, AntPlusBikePowerPcc.e statusCode){
            app.runOnMainThread(() ->onStatus(statusCode));
        }

        private void onCrankParametersPage(long estTimestamp, EnumSet eventFlags, AntPlusBikePowerPcc.CrankParameters requestStatus){
            app.runOnMainThread(() ->onCrankParameters(requestStatus));
        }

        private void onPageData(DataPage page){
            if(listener!=null)  listener.onPageData(SensorType.BIKE_POWER, page);
        }

        private void onDataPage(long estTimestamp,
                                EnumSet eventFlags, long data1, BigDecimal data2, DataPage data3, int data4, int data5, int data6) {
            // Forwards only the DataPage, tagged BIKE_POWER.
            app.runOnMainThread(() ->onPageData(data3));		}

        private void onAccumulatedPower(BigDecimal accumulatedPower){
            // Accumulated power fills the third argument, accumPower.
            if(listener!=null) listener.onBikeData(-1,-1, accumulatedPower.floatValue(), -1, -1, -1, -1, -1, -1, -1, -1, -1, -1);
        }

        private void onAccumulatedPowerPage(long estTimestamp, EnumSet eventFlags, AntPlusBikePowerPcc.l dataSource, BigDecimal accumulatedPower){
            app.runOnMainThread(() ->onAccumulatedPower(accumulatedPower));
        }

        private void onEventTime(final long eventTime){
            // Example: first eventTime 900, later 960, baseTime 10000 reports 10060 in the eventTs
            // argument.
            if(firstTimestamp<0) firstTimestamp = eventTime;
            final long time = eventTime - firstTimestamp;
            if(listener!=null) listener.onBikeData(-1,-1, -1, -1, -1, -1, -1, baseTime+time, -1, -1, -1, -1, -1);
        }

        private void onEventTimePage(long estTimestamp, EnumSet eventFlags, long eventCount, int count, long eventTime){
            app.runOnMainThread(() ->onEventTime(eventTime));
        }

        private void onRevolutions(int revs){
            // The revolution count is passed as is, with no baseline, in the revolutions argument.
            if(listener!=null) listener.onBikeData(-1,-1, -1, -1, -1, -1, -1, -1, revs, -1, -1, -1, -1);
        }

        private void onRevolutionsPage(long estTimestamp, EnumSet eventFlags, boolean isPedalPowerRevolutionCount, int revolutionCount){
            app.runOnMainThread(() ->onRevolutions(revolutionCount));
        }

        @Override
        public void a(com.dsi.ant.plugins.antplus.pccbase.a result, RequestResult resultCode, ChannelState initialDeviceState) {
            onRequestResult((AntPlusBikePowerPcc)result, resultCode, initialDeviceState);
        }

        // Same mapping as the other result listeners with BIKE_POWER, in a different case order;
        // default still maps to UNRECOGNIZED.
        public void onRequestResult(AntPlusBikePowerPcc pcc, RequestResult resultCode, ChannelState initialDeviceState){
            switch (resultCode){
                case ADAPTER_NOT_DETECTED:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.ADAPTER_NOT_DETECTED, SensorType.BIKE_POWER);
                    break;
                case BAD_PARAMS:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.BAD_PARAMS, SensorType.BIKE_POWER);
                    break;
                case CHANNEL_NOT_AVAILABLE:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.CHANNEL_NOT_AVAILABLE, SensorType.BIKE_POWER);
                    break;
                case DEPENDENCY_NOT_INSTALLED:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.DEPENDENCY_NOT_INSTALLED, SensorType.BIKE_POWER);
                    openDialog(com.dsi.ant.plugins.antplus.pccbase.a.h(), com.dsi.ant.plugins.antplus.pccbase.a.i());
                    break;
                case OTHER_FAILURE:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.OTHER_FAILURE, SensorType.BIKE_POWER);
                    break;
                case SEARCH_TIMEOUT:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.SEARCH_TIMEOUT, SensorType.BIKE_POWER);
                    break;
                case SUCCESS:
                    // Stored before attachDataPages, which dereferences powerSensor for every
                    // registration.
                    powerSensor = pcc;
                    if(listener!=null) listener.onSensorFound(SensorType.BIKE_POWER);
                    attachDataPages();
                    break;
                case UNRECOGNIZED:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.UNRECOGNIZED, SensorType.BIKE_POWER);
                    break;
                case USER_CANCELLED:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.USER_CANCELLED, SensorType.BIKE_POWER);
                    break;
                default:
                    if(listener!=null) listener.onSensorStatus(SensorStatus.UNRECOGNIZED, SensorType.BIKE_POWER);
                    break;
            }
        }

        // Passes fifteen callbacks to powerSensor; the two anonymous receivers get the
        // wheelCircumference current at this moment.
        private void attachDataPages(){
            powerSensor.X((estTimestamp, eventFlags, pwrOnlyUpdateEventFlag, instantaneousPower)
                    -> onPowerPage(estTimestamp, eventFlags, pwrOnlyUpdateEventFlag, instantaneousPower));
            powerSensor.Y((estTimestamp, eventFlags, dataSource, instantaneousCadence)
                    -> onCadencePage(estTimestamp, eventFlags, dataSource, instantaneousCadence));
            powerSensor.W((estTimestamp, eventFlags, dataSource, accumulatedPower)
                    -> onAccumulatedPowerPage(estTimestamp, eventFlags, dataSource, accumulatedPower));
            powerSensor.a0(new AntPlusBikePowerPcc.g(wheelCircumference){
                @Override
                public void a(final long estTimestamp, EnumSet eventFlags, AntPlusBikePowerPcc.l dataSource, BigDecimal instantaneousSpeed) {
                    app.runOnMainThread(() ->onSpeedValue(instantaneousSpeed));
                }
                private void onSpeedValue(BigDecimal speed){
                    // The speed is divided by 3.6 before it fills the speed argument; for example
                    // 36 becomes 10.
                    if(listener!=null) listener.onBikeData(-1 ,-1, -1, speed.floatValue()/3.6f, -1, -1, -1, -1, -1, -1, -1, -1, -1);
                }
            });
            powerSensor.Z(new AntPlusBikePowerPcc.f(wheelCircumference){
                @Override
                public void a(final long estTimestamp, EnumSet eventFlags, AntPlusBikePowerPcc.l dataSource, BigDecimal accumulatedDistance) {
                    app.runOnMainThread(() -> onDistanceValue(accumulatedDistance));
                }

                private void onDistanceValue(BigDecimal distance){
                    float dist = distance.floatValue();
                    // Baseline is firstPower, and baseSpeed is added; the result fills the
                    // accumDistance argument. Example: first 300.0, later 340.0, baseSpeed 5
                    // reports 45.0.
                    if(firstPower<0) firstPower = dist;
                    dist -= firstPower;
                    if(listener!=null) listener.onBikeData(-1, -1, -1, -1, dist+baseSpeed, -1, -1, -1, -1, -1, -1, -1, -1);
                }
            });
            powerSensor.i0((estTimestamp, eventFlags, eventCount, count, eventTime)
                    -> onEventTimePage(estTimestamp, eventFlags, eventCount, count, eventTime));
            powerSensor.e0((estTimestamp, eventFlags, isPedalPowerRevolutionCount, revolutionCount)
                    -> onRevolutionsPage(estTimestamp, eventFlags, isPedalPowerRevolutionCount, revolutionCount));
            powerSensor.j0((estTimestamp, eventFlags, manufacturerSpecific, eventCount, instantaneousCadence, accumulatedPower)
                    -> onCrankTimePage(estTimestamp, eventFlags, manufacturerSpecific, eventCount, instantaneousCadence, accumulatedPower));
            powerSensor.g0((estTimestamp, eventFlags, manufacturerSpecific, eventCount, instantaneousSpeed, accumulatedDistance)
                    -> onDistancePage(estTimestamp, eventFlags, manufacturerSpecific, eventCount, instantaneousSpeed, accumulatedDistance));
            powerSensor.o0((estTimestamp, eventFlags, eventCount, torque, torqueTicksAccumulated)
                    -> onTorquePage(estTimestamp, eventFlags, eventCount, torque, torqueTicksAccumulated));
            powerSensor.f0((estTimestamp, eventFlags, eventCount, leftTorquePercentage, torque, rightTorquePercentage)
                    -> onPedalPowerPage(estTimestamp,eventFlags, eventCount, leftTorquePercentage, torque, rightTorquePercentage));
            powerSensor.b0((estTimestamp, eventFlags, calibrationMessage)
                    -> onCalibrationPage(estTimestamp,eventFlags, calibrationMessage));
            powerSensor.V((estTimestamp, eventFlags, statusCode)
                    -> onStatusPage(estTimestamp, eventFlags, statusCode));
            powerSensor.c0((estTimestamp, eventFlags, requestStatus)
                    -> onCrankParametersPage(estTimestamp, eventFlags, requestStatus));
            powerSensor.F((estTimestamp, eventFlags, data1, data2, data3, data4, data5, data6)
                    -> onDataPage(estTimestamp, eventFlags, data1, data2, data3, data4, data5, data6));
        }
    };


    /**
     * Launches ActivityDialog with the two strings as the servicio and package extras and dialogo
     * set to 0.
     */
    private void openDialog(String servicio, String packageName) {
        Intent intent = new Intent(app, ActivityDialog.class);
        intent.putExtra("servicio", servicio);
        intent.putExtra("package", packageName);
        intent.putExtra("dialogo", 0);
        // Android requires this flag when the context starting the activity is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);

    }

    /**
     * Expects param[0] device number, param[1] wheelSize, param[2] baseTicks and param[3] wheel
     * circumference; a short array or unparsable entry throws, and because c() runs first the old
     * handles have already been called when that happens.
     */
    private void openSpeedCadence(boolean cadence, boolean speed, String[] param){
        if(cadence&&cadenceChannel!=null) cadenceChannel.c();
        if(speed&&speedChannel!=null) speedChannel.c();

        int deviceNumber = Integer.parseInt(param[0]);

        baseTicks = Integer.parseInt(param[2]);
        wheelSize = Float.parseFloat(param[1]);
        // Resetting here restarts the relative time and distance for the cadence, speed and
        // PODOMETRO paths alike.
        firstSpeedTick = -1;
        firstWheelDistance = -1;
        wheelCircumference = new BigDecimal(Float.parseFloat(param[3]));

        // With cadence set, only the cadence request is made and the speed flag is passed to it;
        // the speed channel then comes only from the cadence listener when the device is combined.
        // Without cadence, a speed-only request is made with false.
        if(cadence){
            cadenceChannel=CadencePcc.requestAccess(app, deviceNumber, 0, speed, cadenceListener, cadenceStateListener);
        }
        else{
            speedChannel=SpeedPcc.requestAccess(app, deviceNumber, 0, false, speedListener, speedStateListener);
        }

    }

    /**
     * Expects param[0] device number, then baseEvents, baseSpeed, baseDistance, baseTime and wheel
     * circumference in param[1] to param[5]; parse failures propagate after c() has run on the old
     * handle.
     */
    private void openPower(String[] param){
        if(powerChannel!=null) powerChannel.c();

        int deviceNumber = Integer.parseInt(param[0]);

        // All four power baselines restart so the first events after this request become the new
        // zero points.
        firstCrankTime = -1;
        firstPower = -1;
        firstCadence = -1;
        firstTimestamp = -1;

        baseEvents = Long.parseLong(param[1]);
        baseSpeed = Float.parseFloat(param[2]);
        baseDistance = Float.parseFloat(param[3]);
        baseTime = Long.parseLong(param[4]);
        wheelCircumference = new BigDecimal(Float.parseFloat(param[5]));

        // The handle from AntPlusBikePowerPcc.I is kept so the next openPower or stopSensor can
        // call c() on it.
        powerChannel= AntPlusBikePowerPcc.I(app, deviceNumber, 0, powerListener, powerStateListener);
    }

    /**
     * Only param[0], the device number, is read.
     */
    private void openHeartRate(String[] param){
        if(heartRateChannel!=null) heartRateChannel.c();
        int deviceNumber = Integer.parseInt(param[0]);
        heartRateChannel=HeartRatePcc.requestAccess(app, deviceNumber, 0,heartRateListener, heartRateStateListener);
    }

    /**
     * Uses the same first three positions as openSpeedCadence but no circumference, and resets the
     * baselines it shares with the cadence and speed paths.
     */
    private void openPodometer(String[] param){
        if(podometerChannel!=null) podometerChannel.c();
        int deviceNumber = Integer.parseInt(param[0]);

        baseTicks = Integer.parseInt(param[2]);
        wheelSize = Float.parseFloat(param[1]);
        firstSpeedTick = -1;
        firstWheelDistance = -1;

        podometerChannel=PodometerPcc.requestAccess(app, deviceNumber, 0, podometerListener, podometerStateListener);
    }

    /**
     * Only param[0], the device number, is read.
     */
    private void openTemperature(String[] param){
        if(temperatureChannel!=null) temperatureChannel.c();
        int deviceNumber = Integer.parseInt(param[0]);
        temperatureChannel=TemperaturePcc.requestAccess(app, deviceNumber, 0, temperatureListener, temperatureStateListener);
    }

    /**
     * Returns true only when the stored object exists and the ChannelState from f() is
     * PROCESSING_REQUEST, SEARCHING or TRACKING. A kind that was stopped but never reached DEAD
     * keeps its object, so the state check decides.
     */
    public boolean isSensorActive(SensorType sensorType){
        com.dsi.ant.plugins.antplus.pccbase.a sensor;
        switch(sensorType){
            case PULSOMETRO: sensor = heartRateSensor; break;
            case TEMPERATURA: sensor = temetratormneneSensor; break;
            case PODOMETRO:  sensor = podometerSensor; break;
            case BIKE_CADENCIA: sensor = cadenceSensor; break;
            case BIKE_VELOCIDAD: sensor = speedSensor; break;
            // The combined kind is judged by the speed object alone, not by the cadence object.
            case BIKE_CAD_VELO: sensor = speedSensor; break;
            case BIKE_POWER: sensor = powerSensor; break;
            default: sensor = null;
        }
        if(sensor==null) return false;
        else{
            ChannelState state = sensor.f();
            switch(state){
                case PROCESSING_REQUEST:
                case SEARCHING:
                case TRACKING: return true;
                default: return false;
            }
        }
    }

    /**
     * Dispatches by kind and returns true for every kind; exceptions from parsing param propagate
     * to the caller instead of changing the result.
     */
    public boolean startSensor(SensorType sensorType, String[] param){

        switch(sensorType){
            case BIKE_POWER:
                openPower(param);
                break;
            case PULSOMETRO:
                openHeartRate(param);
                break;
            case PODOMETRO:
                openPodometer(param);
                break;
            case BIKE_CADENCIA:
                openSpeedCadence(true, false, param);
                break;
            case BIKE_VELOCIDAD:
                openSpeedCadence(false, true, param);
                break;
            case BIKE_CAD_VELO:
                openSpeedCadence(true, true, param);
                break;
            case TEMPERATURA:
                openTemperature(param);
                break;
        }
        return true;
    }

    /**
     * Replaces any earlier listener; passing null makes every later event be dropped.
     */
    public void setListener(SpeedListener listener){
        this.listener = listener;
    }

    /**
     * Calls c() on the stored handles for the kind and always returns true. The connected-object
     * fields stay set until a DEAD state arrives; BIKE_CAD_VELO calls c() on both the cadence and
     * speed handles.
     */
    public boolean stopSensor(SensorType sensorType){
        switch(sensorType){
            case BIKE_POWER:
                if(powerChannel!=null) powerChannel.c();
                break;
            case PULSOMETRO:
                if(heartRateChannel!=null) heartRateChannel.c();
                break;
            case PODOMETRO:
                if(podometerChannel!=null) podometerChannel.c();
                break;
            case BIKE_CADENCIA:
                if(cadenceChannel!=null) cadenceChannel.c();
                break;
            case BIKE_VELOCIDAD:
                if(speedChannel!=null) speedChannel.c();
                break;
            case BIKE_CAD_VELO:
                if(cadenceChannel!=null) cadenceChannel.c();
                if(speedChannel!=null) speedChannel.c();
                break;
            case TEMPERATURA:
                if(temperatureChannel!=null) temperatureChannel.c();
                break;
        }
        return true;
    }

    /**
     * Calls c() on every stored handle that is not null, leaving the handle and connected-object
     * fields in place.
     */
    public void stopAll(){
        if(heartRateChannel!=null) heartRateChannel.c();
        if(cadenceChannel!=null) cadenceChannel.c();
        if(speedChannel!=null) speedChannel.c();
        if(powerChannel!=null) powerChannel.c();
        if(podometerChannel!=null) podometerChannel.c();
        if(temperatureChannel!=null) temperatureChannel.c();
    }
}
