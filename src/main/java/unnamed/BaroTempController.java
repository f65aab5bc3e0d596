/*
 * Drives an external sensor that reports pressure, temperature, humidity and battery level. start
 * or restoreState first builds a Handler on the main looper, then a BluetoothConnection with a
 * BleProfiles profile that reports back through that handler, and registers the controller with
 * TrackLogger. The handler routes messages to parseFrame, showConnected, handleClosed or
 * updateBattery. parseFrame sends pressure to BarometerManager and sends temperature and humidity
 * to the InfoPanel slots through publishReadings, while onResult adds the latest temperature to
 * recorded track points. Whether the sensor was running is saved to StateStore on the worker pool,
 * and stop tears down the connection and resets the readings.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public class BaroTempController extends BaseLogger implements TrackPointListener {
    /**
     * Time of the last publish by publishReadings. It limits publishing to once per second and
     * lets onResult ignore temperatures older than 40 seconds.
     */
    public long lastReadTime;
    /**
     * Offset added to every decoded temperature, held as a °C difference even when the user
     * entered it in °F (see loadSettings).
     */
    public float tempCorrection;
    /**
     * Kept in °C. -273.16 is the no-reading marker set by the constructor and by stop, and
     * onResult only uses values above it.
     */
    public float temperature;
    /**
     * Set only by header-4 frames. A value of 0, as set by stop, makes publishReadings publish the
     * temperature alone.
     */
    public float humidity;
    public boolean useFahrenheit;
    /**
     * Created lazily by start or startSensor and set to null by stop, so it is null before the
     * first start and after stop.
     */
    public Channel connection;
    /**
     * Must exist before the connection, which is built with it and delivers its events to it on
     * the main looper.
     */
    public Handler handler;
    public final InfoPanel.DashboardValue batterySlot;
    public final InfoPanel.DashboardValue humiditySlot;
    public final InfoPanel.DashboardValue temperatureSlot;
    public final InfoPanel values;


    /**
     * Runs on the worker pool through saveStateAsync, so access is synchronized. "activo" is only
     * ever written as true, because the bundle is built only outside CREATED. In CREATED the key
     * is removed, so restoreState(false) will not restart the sensor.
     */
    private void saveState() {
        synchronized (this){
            if (this.state != TrackerState.CREATED) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("activo", this.state != TrackerState.CREATED);
                StateStore.save(bundle,"ESTADO_BaroTempe");
            } else
                StateStore.remove("ESTADO_BaroTempe");
        }
    }

    /**
     * Start path used by restoreState. Unlike start, it skips super.start, registers with
     * app.tracker, leaves the state PAUSED, writes barteLe only while tracking is active, persists
     * the state and posts a VisitableNode event.
     */
    private void startSensor() {
        if (handler==null)
            createHandler();
        app.tracker.addService(this);
        this.app.settings.baroTempEnabled = true;
        if (this.connection == null)
            this.connection = new BluetoothConnection(this.app, this.handler, new BleProfiles.NordicUartProfile());
        final AppSettings settings1 = this.app.settings;
        if (settings1.trackingActive)
            this.connection.write(settings1.barteLe);
        TrackLogger.getInstance().addLocationListener(this);
        this.state = TrackerState.PAUSED;
        saveStateAsync();

        this.app.eventBus.post(new VisitableNode(this));
    }

    private void resumeConnection() {
        // The && short-circuit matters here. stop clears baroTempEnabled and nulls connection, so
        // a retry that fires after stop never touches the connection. A connection already in
        // state 9993 is not written again.
        if (this.app.settings.baroTempEnabled && this.connection.getState() != 9993)
            this.connection.write(this.app.settings.barteLe);
    }

    /**
     * Called by handleClosed when the link drops while it should be running. It plays
     * app.settings.appRingtone, posts an error naming the device and schedules one
     * resumeConnection after 20 seconds.
     */
    private void onConnectionLost() {
        AlertSoundManager.playSound(this.app.settings.appRingtone);
        String error = this.app.getString(R.string.bt_con_lost_device, new Object[]{app.getString(R.string.pref_bar_tem_hyg)});
        this.app.postErrorMessage(error, Toast.LENGTH_LONG, 2);
        if (this.handler != null) {
            // try to reconnect after 20 seconds
            this.handler.postDelayed(() -> BaroTempController.this.resumeConnection(), 20000);
        }
    }

    private void createHandler() {
        this.handler = new Handler(this.app.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // 8881 calls showConnected only when arg1 is 9993. 8882 carries a frame with arg2
                // as its header and obj as its bytes, 8885 and 8886 both go to handleClosed, and
                // 8887 carries a battery level in arg1.
                switch (msg.what) {
                    case 8881:
                        if (msg.arg1 != 9993)
                            break;
                        BaroTempController.this.showConnected();
                        break;
                    case 8882:
                        BaroTempController.this.parseFrame(msg.arg2, (byte[]) msg.obj);
                        break;
                    case 8885:
                    case 8886:
                        BaroTempController.this.handleClosed();
                        break;
                    case 8887:
                        BaroTempController.this.updateBattery(msg.arg1);
                        break;
                }

            }
        };
    }

    public static BaroTempController getInstance() {
        return InstanceHolder.get();
    }

    /**
     * The marker argument is ignored, so both constructors build the same object.
     */
    public BaroTempController(Object marker) {
        this();
    }

    public BaroTempController() {
        // Reads the messenger from Aplicacion.instance, so the application object must exist
        // before the first getInstance call.
        this.values = Aplicacion.instance.messenger;
        this.temperatureSlot = new InfoPanel.DashboardValue(InfoPanel.DashboardField.TEMPERATURA_BT);
        this.humiditySlot = new InfoPanel.DashboardValue(InfoPanel.DashboardField.HUMEDAD_RELATIVA_BT);
        this.batterySlot = new InfoPanel.DashboardValue(InfoPanel.DashboardField.BATERIA_BT);
        this.temperature = -273.16F;
        this.loadSettings();
    }

    public final void clearValues() {
        this.temperatureSlot.clear();
    }

    public final void publishReadings() {
        long now = System.currentTimeMillis();
        // Readings that arrive sooner still update the fields but are not shown. For example, with
        // lastReadTime at 10000 ms, a frame at 10600 ms is not shown and one at 11000 ms is.
        if (now - this.lastReadTime < 1000) {
            return;
        }
        // With no listener on either slot, lastReadTime does not advance, so onResult stops
        // recording temperature 40 seconds after the last publish.
        if (values.hasListeners(this.temperatureSlot.field) || values.hasListeners(this.humiditySlot.field)) {
            this.lastReadTime = now;

            // Only the shown value is converted; the field stays in °C for onResult and the track
            // statistics. For example, 20 is shown as 1.8 * 20 + 32 = 68.
            float shown = useFahrenheit ? 1.8f * this.temperature + 32f : this.temperature;

            InstrumentFormatter.format(this.temperatureSlot, shown, "%,.1f");
            temperatureSlot.label = app.settings.temperatureUnit;
            // A humidity of 0 or less, as after stop or when only temperature frames arrive,
            // leaves the humidity slot unpublished.
            if (humidity > 0) {
                InstrumentFormatter.format(this.humiditySlot, humidity, "%,.1f");
                values.publishAll(this.temperatureSlot, this.humiditySlot);
            } else {
                values.publish(this.temperatureSlot);
            }
        }
    }

    @Override
    public void pause() {
        // Only a running sensor outside active tracking is paused and has its connection stopped.
        // While tracking, the sensor keeps streaming, and the state is saved in every case.
        if (state == TrackerState.STARTED && !app.settings.trackingActive) {
            this.state = TrackerState.PAUSED;
            if (this.connection != null)
                this.connection.stop();
        }
        this.saveStateAsync();
    }

    @Override
    public void resume() {
        // A paused sensor restarts only if baroTempEnabled is still set. Otherwise it falls back
        // to CREATED, which makes saveState drop the stored entry.
        if (state ==TrackerState.PAUSED && !app.settings.trackingActive) {
            if (app.settings.baroTempEnabled) {
                this.state = TrackerState.STARTED;
                if (this.connection != null) {
                    this.connection.write(app.settings.barteLe);
                }
            } else {
                this.state = TrackerState.CREATED;
            }
        }
        this.saveStateAsync();
    }

    @Override
    public void loadSettings() {
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(this.app.settings.profileName);
        // The unit string also becomes the temperature label, and useFahrenheit is set only for
        // the exact string °F.
        String units = (this.temperatureSlot.label = this.app.settings.temperatureUnit);
        this.humiditySlot.label = "%";
        this.batterySlot.label = "%";
        this.useFahrenheit = units.equals("°F");
        try {
            // The stored correction is in the display unit. For °F it becomes a °C difference by
            // dividing by 1.8, so 1.8 becomes 1.0. A malformed value falls back to 0.
            this.tempCorrection =(float)PreferenceUtils.getDouble(prefs, "temp_corr", 0.0D);
            if (this.useFahrenheit)
                this.tempCorrection =(float) (tempCorrection / 1.8d);
        } catch (NumberFormatException num) {
            this.tempCorrection = 0.0F;
        }
    }

    @Override
    public void saveStateAsync() {
        this.app.getWorkerPool().submit(() -> BaroTempController.this.saveState());
    }

    @Override
    public void onResult(HeartRateZones stats, ThresholdPoint point) {
        long now = System.currentTimeMillis();
        // A publish at 0 s still counts at 39.9 s but no longer at 40 s. A temperature still at
        // the -273.16 marker is never added.
        if (this.temperature > -273.16F && now - this.lastReadTime < 40000) {
            point.addThreshold(2, this.temperature);
            stats.getOrCreateStats(2).addValue(this.temperature);
        }
    }

    @Override
    public void restoreState(boolean enabled) {
        // true discards any saved entry. false restarts the sensor on the main thread when the
        // saved bundle has activo set.
        if (enabled) {
            StateStore.remove("ESTADO_BaroTempe");
        } else {
            BaseBundle bundle = StateStore.load("ESTADO_BaroTempe", null);
            if (bundle != null && bundle.getBoolean("activo", false)) {
                this.loadSettings();
                this.app.runOnMainThread(() -> BaroTempController.this.startSensor());
            }
        }
    }

    @Override
    public TrackerType getType() {
        return TrackerType.BARO_TEMP;
    }

    @Override
    public void start(Object... params) {
        // Unlike startSensor, this path sends barteLe whether or not tracking is active, skipping
        // it only while the connection reports state 9993.
        super.start(params);
        if (this.handler == null)
            this.createHandler();
        this.app.settings.baroTempEnabled = true;
        if (this.connection == null)
            this.connection = new BluetoothConnection(this.app, this.handler, new BleProfiles.NordicUartProfile());
        if (this.connection.getState() != 9993)
            this.connection.write(this.app.settings.barteLe);
        TrackLogger.getInstance().addLocationListener(this);
    }

    @Override
    public void stop() {
        super.stop();
        if (this.connection != null)
            this.connection.stop();
        this.connection = null;
        this.app.settings.baroTempEnabled = false;
        TrackLogger.getInstance().removeLocationListener(this);
        // Stale values are reset so onResult and publishReadings ignore them. The barometer
        // receives a zero pressure, and only the temperature slot is cleared.
        this.temperature = -273.16F;
        this.humidity = 0.0F;
        BarometerManager.getInstance().onPressure(0, true, false);
        this.clearValues();
    }

    public final void updateBattery(int level) {
        // Negative levels are ignored, and nothing is published when no one listens to the battery
        // slot.
        if (level > -1 && values.hasListeners(this.batterySlot.field)) {
            batterySlot.value = String.valueOf(level);
            this.values.publish(this.batterySlot);
        }
    }

    public final void showConnected() {
        Aplicacion app1 = this.app;
        if (app1.settings.baroTempEnabled) {
            String name = app1.getString(R.string.connected_to_device, app1.getString(R.string.pref_bar_tem_hyg));
            this.app.postErrorMessage(name, Toast.LENGTH_LONG, 4);
        }
    }

    public final void handleClosed() {
        Aplicacion app1 = this.app;
        AppSettings sets = app1.settings;
        // A closed link is treated as lost, with a reconnect, when tracking is active or the
        // sensor is not paused. After pause has stopped the connection, only the bt_closed toast
        // is shown.
        boolean enabled = (sets.trackingActive || state != TrackerState.PAUSED);
        if (sets.baroTempEnabled && enabled) {
            this.onConnectionLost();
        } else {
            app1.showToastResourceOnMain(R.string.bt_closed, Toast.LENGTH_LONG, 4);
        }
    }

    public final void parseFrame(int header, byte[] data) {
        // Header 1 carries 4 bytes of pressure, header 2 adds 4 bytes of temperature, header 3
        // carries only temperature and header 4 carries temperature and humidity. Other headers
        // are ignored.
        if ((header == 1 || header == 2) && data.length > 3) {
            // Big-endian 32-bit value divided by 100. For example, bytes 00 01 8B CD give 101325,
            // which becomes 1013.25.
            int p = ((data[0] & 255) << 24) + ((data[1] & 255) << 16) + ((data[2] & 255) << 8) + (data[3] & 255);
            float pressure = (float) p / 100f;
            BarometerManager.getInstance().onPressure(pressure, true, true);
            if (header == 2 && data.length > 7) {
                // Bytes 4 to 7 form a big-endian integer that is used whole, unscaled, plus the
                // correction.
                this.temperature = (float)(((data[4] & 255) << 24) + ((data[5] & 255) << 16) + ((data[6] & 255) << 8) + (data[7] & 255)) + tempCorrection;
                this.publishReadings();
            }
        } else if (header == 3) {
            // Two big-endian bytes in tenths: 00 D7 is 215, which gives 21.5 plus the correction.
            this.temperature =(float)(((data[0] & 255) << 8) + (data[1] & 255)) / 10f +tempCorrection;
            this.publishReadings();
        } else if (header == 4) {
            // The first value is in hundredths, so 2150 gives 21.5. Humidity is read from offset 2
            // and not scaled.
            this.temperature = (float) (ByteDecoder.readInt16(data, 0) / 100.0) + tempCorrection;
            this.humidity =(float) ByteDecoder.readInt16(data, 2);
            this.publishReadings();
        }
    }

    /**
     * The static field is created when the class is first accessed, giving one shared controller.
     */
    public abstract static class InstanceHolder {
        public static final BaroTempController instance = new BaroTempController();

        public static BaroTempController get() {
            return instance;
        }
    }
}
