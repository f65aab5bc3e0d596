/*
 * Reads temperature, humidity, optional pressure and battery level from one Bluetooth LE sensor by
 * scanning for advertisements from the configured address, then publishes them to dashboard fields
 * and track points. The scan callback forwards each matching result to a Reader, created lazily
 * and chosen by the advertised name. The Reader decodes the bytes, publishes them, stops scanning
 * and re-enables it five seconds later while the service is started. A 20-second watchdog restarts
 * scanning and raises an alert when no reading has arrived for over a minute. saveStateAsync
 * persists whether the service is active, so restoreState can reactivate it.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.List;

public class TempeHumeService extends BaseLogger implements TrackPointListener {
    public final InfoPanel panel;

    public BluetoothAdapter adapter;

    public BluetoothLeScanner scanner;

    /**
     * Wall-clock milliseconds of the last published reading; this throttles publishing (1 s),
     * detects a lost sensor (60 s) and ages out lastTemperature for track points (40 s).
     */
    public long lastReadingTime;

    /**
     * -273.16 marks "no reading"; onResult only uses values above it.
     */
    public float lastTemperature;

    /**
     * Offset added to the raw Celsius reading, kept in Celsius degrees even when the profile gives
     * it in Fahrenheit.
     */
    public double tempCorrection;

    public boolean fahrenheit;

    public Handler handler;
    public final InfoPanel.DashboardValue humidityBox;
    public final InfoPanel.DashboardValue temperatureBox;
    public final InfoPanel.DashboardValue batteryBox;

    public ScanCallback scanCallback;

    /**
     * Rebuilt by loadSettings; setScanEnabled copies it, so loadSettings has to run before
     * scanning starts.
     */
    public ArrayList scanFilters;

    public ScanSettings scanSettings;
    /**
     * Set from the first scan result and kept until stop releases it, so the first advertisement
     * fixes the decoding path.
     */
    public Reader reader;

    public abstract class Reader {
        public abstract void release();

        public abstract void onScan(BluetoothDevice device, ScanRecord scanRecord, int rssi);

        public void onReading(double temperature, double humidity, double pressure, int battery) {
            applyReading(TempeHumeService.this, temperature, humidity, pressure, battery);
            // Turning the watchdog off removes every pending runnable on the handler, including an
            // earlier refresh or connection check, so only the refresh posted next stays queued.
            setScanEnabledFor(TempeHumeService.this, false);
            getHandler(TempeHumeService.this).postDelayed(() -> Reader.this.refresh(), 5000);
        }

        /**
         * Stops first so that re-enabling does not stack a second scan and watchdog on one still
         * running; scanning resumes only while the sensor is on and the state is STARTED.
         */
        public final void refresh() {
            setScanEnabledFor(TempeHumeService.this, false);
            TempeHumeService tempeHumeService = TempeHumeService.this;
            if (tempeHumeService.app.settings.tempeSensorOn && tempeHumeService.state == TrackerState.STARTED) {
                setScanEnabledFor(tempeHumeService, true);
            }
        }
    }

    public class DecoderReader extends Reader {

        public final FrameSplitter splitter;

        public final ReadingDecoder decoder;

        /**
         * The raw bytes of the first advertisement seed the splitter, and the decoder is created
         * from the resulting head frame.
         */
        public DecoderReader(BluetoothDevice device, byte[] manufacturer) {
            super();
            splitter = new FrameSplitter();
            splitter.splitFrames(manufacturer);
            decoder = ReadingDecoder.create(device, null, splitter.getHead());
        }

        @Override
        public void onScan(BluetoothDevice device, ScanRecord scanRecord, int rssi) {
            try {
                splitter.splitFrames(scanRecord.getBytes());
                decoder.update(rssi, device.getName(), splitter.getHead(), splitter.getTail());
                // Pressure comes only from an ExtendedReadingDecoder and is otherwise 0, which
                // publishReading ignores; any exception drops that packet without a reading.
                onReading(decoder.readValue(""), decoder.getHumidity(), decoder instanceof ExtendedReadingDecoder ? decoder.getExtraValue() : 0.0d, decoder.getBattery());
            } catch (Exception unused) {
            }
        }

        @Override
        public void release() {
            decoder.close();
        }
    }

    public class ThermoBeaconReader extends Reader {
        public ThermoBeaconReader() {
            super();
        }

        @Override
        public void release() {
        }

        @Override
        public void onScan(BluetoothDevice device, ScanRecord scanRecord, int rssi) {
            byte[] record;
            // Only a first manufacturer-data entry of exactly 18 bytes is parsed; temperature and
            // humidity are 16-bit values at offsets 10 and 12 in sixteenths, e.g. 360 gives 22.5,
            // and readings above 100 are discarded.
            if (scanRecord.getManufacturerSpecificData() != null && scanRecord.getManufacturerSpecificData().size() != 0 && (record = scanRecord.getManufacturerSpecificData().valueAt(0)).length == 18) {
                double temperature = ((double) ByteDecoder.readInt16(record, 10)) / 16.0d;
                double humidity = ((double) ByteDecoder.readInt16(record, 12)) / 16.0d;
                if (temperature <= 100.0d && humidity <= 100.0d) {
                    int voltage = ByteDecoder.readInt16(record, 8);
                    // Maps the reported voltage to a battery percentage
                    double battery = 0.0d;
                    // Piecewise linear: 2800 gives 60+200*0.1=80, 2550 gives 40+50*0.2=50, 2475
                    // gives 20+25*0.4=30, and below 2450 it stays 0, which is shown as "--".
                    if (voltage >= 3000) {
                        battery = 100.0d;
                    } else if (voltage >= 2600) {
                        battery = 60.0d + (((double) (voltage - 2600)) * 0.1d);
                    } else if (voltage >= 2500) {
                        battery = 40.0d + (((double) (voltage - 2500)) * 0.2d);
                    } else if (voltage >= 2450) {
                        battery = 20.0d + (((double) (voltage - 2450)) * 0.4d);
                    }
                    onReading(temperature, humidity, 0.0d, (int) battery);
                }
            }
        }
    }

    /**
     * Throws RuntimeException when no Bluetooth adapter exists; because Holder builds the instance
     * in its static initializer, getInstance then fails as well.
     */
    public TempeHumeService() {
        this.panel = Aplicacion.instance.messenger;
        temperatureBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.TEMPERATURA_BT);
        humidityBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.HUMEDAD_RELATIVA_BT);
        batteryBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.BATERIA_BT);
        lastTemperature = -273.16f;
        BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            adapter = bluetoothManager.getAdapter();
        }
        if (adapter != null) {
            initScanner();
            return;
        }
        throw new RuntimeException("no BT interface!!");
    }
    private void initScanner() {
        scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List results) {
            }
            @Override
            public void onScanFailed(int errorCode) {
            }
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                // Only results whose address matches the configured sensor and that carry a scan
                // record reach the reader.
                if (device.getAddress().equals(app.settings.tempeLe) && result.getScanRecord() != null) {
                    forwardScan(TempeHumeService.this, device, result.getScanRecord(), result.getRssi());
                }
            }
        };
        scanSettings = new ScanSettings.Builder().setScanMode(1).build();
    }
    public abstract static class Holder {
        /**
         * Eagerly created single instance returned by getInstance.
         */
        public static final TempeHumeService instance = new TempeHumeService();
        public static TempeHumeService get() {
            return instance;
        }
    }

    private void createHandler() {
        handler = new Handler(app.getMainLooper());
    }

    /**
     * Used on restore: registers with the tracker and location listener and marks the sensor on,
     * but leaves the state PAUSED, so scanning waits for resume.
     */
    private void activate() {
        if (handler == null) {
            createHandler();
        }
        app.tracker.addService(this);
        app.settings.tempeSensorOn = true;
        TrackLogger.getInstance().addLocationListener(this);
        state = TrackerState.PAUSED;
        saveStateAsync();
        app.eventBus.post(new VisitableNode(this));
    }
    private void saveActiveFlag() {
        Bundle bundle;
        synchronized (this) {
            // Saved only when the state is not CREATED, so the stored flag is true whenever
            // present; a CREATED service deletes the entry, which restoreState reads as inactive.
            if (state != TrackerState.CREATED) {
                bundle = new Bundle();
                bundle.putBoolean("activo", state != TrackerState.CREATED);
                StateStore.save(bundle, "ESTADO_TEMPE_HUMELogger");
            } else {
                StateStore.remove("ESTADO_TEMPE_HUMELogger");
            }
        }
    }
    /**
     * Restores the sentinel so onResult stops adding temperatures, and clears the boxes and
     * barometer.
     */
    private void resetReadings() {
        lastTemperature = -273.16f;
        humidityBox.clear();
        temperatureBox.clear();
        BarometerManager.getInstance().reset();
    }

    // Scans while enabled and checks the connection again after 20 seconds
    private void setWatchdog(boolean enabled) {
        if (enabled) {

            // The handler must already exist; start and activate create it before arming.
            Handler handler = getHandler(this);

            handler.postDelayed( () ->

                    checkConnection()

            , 20000);
            setScanEnabled(true);
            return;
        }
        // Clears every pending runnable on this handler, the five-second refresh as well as the
        // connection check.
        getHandler(this).removeCallbacksAndMessages(null);
        setScanEnabled(false);
    }

    /**
     * Runs 20 s after each arm: it cancels pending work, re-arms only while the sensor is on and
     * STARTED, and alerts when the last reading is over 60 s old, e.g. a reading at t=0 and a
     * check at t=61 s plays the ringtone and shows a toast.
     */
    public final void checkConnection() {
        setWatchdog(false);
        if (app.settings.tempeSensorOn && state == TrackerState.STARTED) {
            setWatchdog(true);
            if (System.currentTimeMillis() - lastReadingTime > 60000) {
                AlertSoundManager.playSound(app.settings.appRingtone);
                app.showToastResourceOnMain(R.string.bt_con_lost_plus, 1, 2);
            }
        }
    }

    public final void publishReading(double temperature, double humidity, double pressure, int battery) {
        long currentTimeMillis = System.currentTimeMillis();
        // Readings within 1 s of the previous one are dropped.
        if (currentTimeMillis - lastReadingTime >= 1000) {
            lastReadingTime = currentTimeMillis;
            // The correction is applied in Celsius before conversion, e.g. 20.0 plus 0.5 gives
            // 20.5, shown as 68.9 in Fahrenheit, while lastTemperature keeps 20.5.
            double value = temperature + tempCorrection;
            lastTemperature = (float) value;
            if (fahrenheit) {
                value = (value * 1.8d) + 32.0d;
            }
            InstrumentFormatter.format(humidityBox, humidity, "%,.2f");
            InstrumentFormatter.format(temperatureBox, value, "%,.2f");
            // Pressure is forwarded only when positive; each box is published only if something
            // listens to its field.
            if (pressure > 0.0d) {
                BarometerManager.getInstance().onPressure(pressure, true, false);
            }
            batteryBox.value = battery > 0 ? String.valueOf(battery) : "--";
            if (panel.hasListeners(humidityBox.field)) {
                panel.publish(humidityBox);
            }
            if (panel.hasListeners(temperatureBox.field)) {
                panel.publish(temperatureBox);
            }
            if (panel.hasListeners(batteryBox.field)) {
                panel.publish(batteryBox);
            }
        }
    }

    public final void setScanEnabled(boolean enabled) {
        // The scanner is fetched lazily, and nothing happens while the adapter is off.
        if (this.scanner == null) {
            BluetoothAdapter bluetoothAdapter = adapter;
            if (bluetoothAdapter != null) {
                scanner = bluetoothAdapter.getBluetoothLeScanner();
            }
        }
        BluetoothLeScanner bluetoothLeScanner = scanner;
        if (bluetoothLeScanner != null && adapter.isEnabled()) {
            if (enabled) {
                bluetoothLeScanner.startScan(new ArrayList(scanFilters), scanSettings, scanCallback);
            } else {
                bluetoothLeScanner.stopScan(scanCallback);
            }
        }
    }

    @Override
    public void pause() {
        // Ignored while settings are suspended; only STARTED moves to PAUSED and stops scanning,
        // but the state is saved either way.
        if (state == TrackerState.STARTED && !app.settings.suspended) {
            state = TrackerState.PAUSED;
            setWatchdog(false);
        }
        saveStateAsync();
    }

    @Override
    public void resume() {
        // PAUSED becomes STARTED and arms the watchdog only if the sensor is still on; otherwise
        // it falls back to CREATED, which makes saveActiveFlag delete the stored flag.
        if (state == TrackerState.PAUSED && !app.settings.suspended) {
            if (app.settings.tempeSensorOn) {
                state = TrackerState.STARTED;
                setWatchdog(true);
            } else {
                state = TrackerState.CREATED;
            }
        }
        saveStateAsync();
    }

    @Override
    public void loadSettings() {
        ScanFilter.Builder filter = new ScanFilter.Builder();
        filter.setDeviceAddress(app.settings.tempeLe);
        scanFilters = new ArrayList();
        scanFilters.add(filter.build());
        String str = app.settings.temperatureUnit;
        temperatureBox.label = str;
        humidityBox.label = "%";
        batteryBox.label = "%";
        // Fahrenheit is selected only when the unit is exactly "°F".
        fahrenheit = str.equals("°F");
        SharedPreferences profilePrefs = ProfileUtils.getProfilePrefs(app.settings.profileName);
        try {
            tempCorrection = PreferenceUtils.getDouble(profilePrefs, "temp_corr", 0.0d);
            if (fahrenheit) {
                // The profile value is in the display unit, so a Fahrenheit offset is divided by
                // 1.8, e.g. 0.9 becomes 0.5 Celsius degrees; an unparsable value becomes 0.
                tempCorrection /= 1.8d;
            }
        } catch (NumberFormatException unused) {
            tempCorrection = 0.0d;
        }
    }

    @Override
    public void saveStateAsync() {
        app.getWorkerPool().submit(() -> saveActiveFlag());
    }

    @Override
    public void onResult(HeartRateZones zones, ThresholdPoint point) {
        long currentTimeMillis = System.currentTimeMillis();
        float f = lastTemperature;
        // Adds the temperature under key 2 to the point and the stats only when a real reading
        // exists and is under 40 s old.
        if (f > -273.16f && currentTimeMillis - lastReadingTime < 40000) {
            point.addThreshold(2, f);
            zones.getOrCreateStats(2).addValue(lastTemperature);
        }
    }

    @Override
    public void restoreState(boolean delete) {
        if (delete) {
            StateStore.remove("ESTADO_TEMPE_HUMELogger");
        } else {
            BaseBundle loadedBundle = StateStore.load("ESTADO_TEMPE_HUMELogger", null);
            // Settings load before activation so the scan filter and units are ready when resume
            // starts scanning.
            if (loadedBundle != null && loadedBundle.getBoolean("activo", false)) {
                loadSettings();
                app.runOnMainThread(() -> activate() );
            }
        }
    }

    @Override
    public TrackerService.TrackerType getType() {
        return TrackerService.TrackerType.TEMPE_HUME;
    }

    @Override
    public void start(Object... params) {
        super.start(params);
        // The handler is created first because setWatchdog posts to it.
        if (handler == null) {
            createHandler();
        }
        app.settings.tempeSensorOn = true;
        setWatchdog(true);
        TrackLogger.getInstance().addLocationListener(this);
        saveStateAsync();
    }

    @Override
    public void stop() {
        super.stop();
        // Releasing and clearing the reader lets the next scan choose a fresh one.
        Reader reader2 = reader;
        if (reader2 != null) {
            reader2.release();
        }
        reader = null;
        app.settings.tempeSensorOn = false;
        TrackLogger.getInstance().removeLocationListener(this);
        setWatchdog(false);
        saveStateAsync();
        resetReadings();
    }

    public final void onScanResult(BluetoothDevice device, ScanRecord record, int rssi) {
        if (record != null) {
            if (reader == null) {
                reader = createReader(device, record);
            }
            reader.onScan(device, record, rssi);
        }
    }

    public final Reader createReader(BluetoothDevice device, ScanRecord record) {
        // The advertised name "ThermoBeacon" selects the fixed-layout parser; any other name uses
        // the decoder path, seeded with the full record bytes.
        return "ThermoBeacon".equals(record.getDeviceName()) ? new ThermoBeaconReader() : new DecoderReader(device, record.getBytes());
    }

    /**
     * Static bridges the inner classes and the scan callback use to reach instance members.
     */
    public static void forwardScan(TempeHumeService self, BluetoothDevice device, ScanRecord record, int rssi) {
        self.onScanResult(device, record, rssi);
    }

    public static void setScanEnabledFor(TempeHumeService self, boolean enable) {
        self.setWatchdog(enable);
    }

    public static Handler getHandler(TempeHumeService self) {
        return self.handler;
    }

    public static void applyReading(TempeHumeService self, double temp, double humidity, double pressure, int battery) {
        self.publishReading(temp, humidity, pressure, battery);
    }

    public static BaseLogger getInstance() {
        return Holder.get();
    }
}
