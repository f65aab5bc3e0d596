/*
 * Reads tyre pressure and temperature from Bluetooth LE advertisements sent by up to four
 * configured sensor addresses and publishes them as dashboard values. Starting registers one scan
 * filter per configured address and begins a low-power scan; the callback passes devices named
 * TPMS or BR to parseAdvertisement, which decodes the payload, may sound an alarm, and hands the
 * values to updateSensor for unit conversion, low-pressure colouring and publishing on the
 * messenger. While active, a handler stops and restarts the scan every hour. Whether the logger is
 * running is saved to StateStore on a worker thread, and restoreState reads it back to start
 * again. A single shared instance is created by Instance.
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
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.SparseArray;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.List;

import unnamed.InfoPanel.DashboardField;
import unnamed.InfoPanel.DashboardValue;
import unnamed.TrackerService.TrackerState;
import unnamed.TrackerService.TrackerType;

public class TpmsScanner extends BaseLogger {
    /**
     * Values go out through this messenger only when it has listeners for their field.
     */
    public final InfoPanel tyreStore;
    public final DashboardValue p1Sensor, p2Sensor, p3Sensor, p4Sensor;
    public final DashboardValue t1Sensor, t2Sensor, t3Sensor, t4Sensor;
    /**
     * All eight values, four pressures then four temperatures, which stop clears and republishes.
     */
    public final List sensors;
    public Handler uiHandler;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner leScanner;
    /**
     * Set by both start methods and cleared by stop; pauseScan restarts scanning only while this
     * is true.
     */
    public boolean active;
    /**
     * Time of the last low-pressure sound, used to play it at most once per 8000 ms; it starts at
     * 0, so the first low reading plays.
     */
    public long lastAlarmMillis;
    /**
     * Set by loadSettings from the configured addresses; they decide which scan filters are built
     * and which cached readings are republished.
     */
    public boolean hasSensorA, hasSensorB, hasSensorC, hasSensorD;
    public boolean useFahrenheit;
    /**
     * Raw, unconverted readings kept so loadSettings can republish them in new units; a pressure
     * of 0 counts as no reading.
     */
    public double lastTempA, lastPressureA, lastTempB, lastPressureB,
            lastTempC, lastPressureC, lastTempD, lastPressureD;

    /**
     * The same callback object is passed to both startScan and stopScan, because Android
     * identifies the scan to stop by its callback.
     */
    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord != null) {
                String dName = scanRecord.getDeviceName();
                SparseArray manufacturerData = scanRecord.getManufacturerSpecificData();
                if (manufacturerData != null && manufacturerData.size() > 0) {
                    // Only the first manufacturer entry is used; the name prefix and minimum
                    // length guard the fixed offsets that parseAdvertisement reads, and
                    // parseAdvertisement picks its layout by payload length alone.
                    byte[] payload = (byte[]) manufacturerData.valueAt(0);
                    if (payload.length >= 16 && dName != null && dName.startsWith("TPMS")) {
                        TpmsScanner.dispatchData(TpmsScanner.this, device.getAddress(), (byte[]) manufacturerData.valueAt(0));
                    } else if (payload.length >= 5 && dName != null && dName.startsWith("BR")) {
                        TpmsScanner.dispatchData(TpmsScanner.this, device.getAddress(), (byte[]) manufacturerData.valueAt(0));
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List results) {
        }

        @Override
        public void onScanFailed(int errorCode) {
        }
    };

    public final ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();

    private void initHandler() {
        uiHandler = new Handler(Aplicacion.instance.getMainLooper());
    }

    private void scan(boolean scan) {
        // The adapter and LE scanner are looked up lazily and kept; with no adapter, no scanner or
        // Bluetooth switched off, the request is dropped silently.
        if (bluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        }
        if (bluetoothAdapter == null) {
            return;
        }
        if (leScanner == null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        if (leScanner == null || !bluetoothAdapter.isEnabled()) {
            return;
        }
        if (scan) {
            List<ScanFilter> filters = new ArrayList<>();
            if (hasSensorA) {
                filters.add(new ScanFilter.Builder().setDeviceAddress(app.settings.tpms1Le).build());
            }
            if (hasSensorB) {
                filters.add(new ScanFilter.Builder().setDeviceAddress(app.settings.tpms2Le).build());
            }
            if (hasSensorC) {
                filters.add(new ScanFilter.Builder().setDeviceAddress(app.settings.tpms3Le).build());
            }
            if (hasSensorD) {
                filters.add(new ScanFilter.Builder().setDeviceAddress(app.settings.tpms4Le).build());
            }
            leScanner.startScan(filters, scanSettings, scanCallback);
        } else {
            leScanner.stopScan(scanCallback);
        }
    }

    // Scanning is restarted every hour
    private void scheduleScan(boolean schedule) {
        if (schedule) {
            // The token tags this callback so removeCallbacksAndMessages can cancel it; pauseScan
            // stops the scan and, while active, calls startScan, which posts the next callback, so
            // the cycle repeats every 3600000 ms. uiHandler must exist by now, and both start
            // methods create it.
            uiHandler.postAtTime(this::pauseScan, "ESTADO_TPMSLogger", SystemClock.uptimeMillis() + 3600000);
            scan(true);
            return;
        }
        // Cancels the pending hourly restart before stopping, so a stopped logger is not
        // restarted.
        uiHandler.removeCallbacksAndMessages("ESTADO_TPMSLogger");
        scan(false);
    }

    public static void dispatchData(TpmsScanner scanner, String address, byte[] data) {
        scanner.parseAdvertisement(address, data);
    }

    private void pauseScan() {
        scan(false);
        if (active) {
            startScan();
        }
    }

    public static BaseLogger getInstance() {
        return Instance.get();
    }

    private void saveState() {
        synchronized (this) {
            if (state != TrackerState.CREATED) {
                Bundle bundle = new Bundle();
                // Inside this branch the flag is always true; a CREATED state removes the entry
                // instead, so restoreState restarts only loggers that had got past CREATED.
                bundle.putBoolean("activo", state != TrackerState.CREATED);
                StateStore.save(bundle, "ESTADO_TPMSLogger");
            } else {
                StateStore.remove("ESTADO_TPMSLogger");
            }
        }
    }

    /**
     * Used by restoreState: registers with the tracker and enters PAUSED, scanning at once only
     * when sensors stay on while paused and otherwise leaving resume to start the scan.
     */
    private void start() {
        if (uiHandler == null) {
            initHandler();
        }
        active = true;
        app.settings.tpmsActive = true;
        app.tracker.addService(this);
        if (app.settings.keepSensorsWhilePaused) {
            startScan();
        }
        state = TrackerState.PAUSED;
        saveStateAsync();
        Aplicacion.instance.eventBus.post(new VisitableNode(this));
    }

    @Override
    public void pause() {
        // Scanning stops only on a change from STARTED to PAUSED while sensors are not kept on
        // during pauses; in every case the new state is saved.
        if (state == TrackerState.STARTED && !app.settings.keepSensorsWhilePaused) {
            state = TrackerState.PAUSED;
            scheduleScan(false);
        } else {
            state = TrackerState.PAUSED;
        }
        saveStateAsync();
    }

    @Override
    public void resume() {
        // Scanning restarts only when leaving PAUSED with sensors that were switched off during
        // the pause.
        if (state == TrackerState.PAUSED && !app.settings.keepSensorsWhilePaused) {
            state = TrackerState.STARTED;
            startScan();
        } else {
            state = TrackerState.STARTED;
        }
    }

    @Override
    public void loadSettings() {
        AppSettings settings = app.settings;
        t1Sensor.label = settings.temperatureUnit;
        p1Sensor.label = settings.tireUnits;
        t2Sensor.label = settings.temperatureUnit;
        p2Sensor.label = settings.tireUnits;
        t3Sensor.label = settings.temperatureUnit;
        p3Sensor.label = settings.tireUnits;
        t4Sensor.label = settings.temperatureUnit;
        p4Sensor.label = settings.tireUnits;
        // Any label other than °F keeps the readings in Celsius.
        useFahrenheit = t1Sensor.label.equals("°F");
        // Sensor addresses are full MAC addresses (17 characters)
        String str = settings.tpms1Le;
        hasSensorA = str != null && str.length() == 17;
        String str2 = settings.tpms2Le;
        hasSensorB = str2 != null && str2.length() == 17;
        String str3 = settings.tpms3Le;
        hasSensorC = str3 != null && str3.length() == 17;
        String str4 = settings.tpms4Le;
        hasSensorD = str4 != null && str4.length() == 17;
        // Republishes the cached raw readings so that changed units or factors show at once.
        if (hasSensorA && lastPressureA != 0.0d) {
            updateSensor(settings.tpms1Le, lastPressureA, lastTempA);
        }
        if (hasSensorB && lastPressureB != 0.0d) {
            updateSensor(settings.tpms2Le, lastPressureB, lastTempB);
        }
        if (hasSensorC && lastPressureC != 0.0d) {
            updateSensor(settings.tpms3Le, lastPressureC, lastTempC);
        }
        if (hasSensorD && lastPressureD != 0.0d) {
            updateSensor(settings.tpms4Le, lastPressureD, lastTempD);
        }
    }

    @Override
    public void saveStateAsync() {
        // saveState runs on the worker pool, and its synchronized block serializes overlapping
        // saves.
        app.getWorkerPool().submit(this::saveState);
    }

    @Override
    public void restoreState(boolean reset) {
        // A reset only drops the saved state and does not start anything.
        if (reset) {
            StateStore.remove("ESTADO_TPMSLogger");
            return;
        }
        BaseBundle bundle = StateStore.load("ESTADO_TPMSLogger", null);
        // A missing entry or a false flag leaves the logger stopped; otherwise settings are loaded
        // before start is run on the main thread.
        if (bundle != null && bundle.getBoolean("activo", false)) {
            loadSettings();
            app.runOnMainThread(this::start);
        }
    }

    @Override
    public TrackerType getType() {
        return TrackerType.TPMS;
    }

    @Override
    public void start(Object... objects) {
        // The hasSensor flags come from loadSettings, so when no address is configured active is
        // still set but no scan begins.
        super.start(objects);
        if (uiHandler == null) {
            initHandler();
        }
        active = true;
        app.settings.tpmsActive = true;
        if (hasSensorA || hasSensorB || hasSensorC || hasSensorD) {
            startScan();
        }
        saveStateAsync();
    }

    @Override
    public void stop() {
        // Readings are zeroed so a later loadSettings finds nothing to republish; the scan and its
        // hourly restart are then cancelled.
        lastTempA = 0.0d;
        lastPressureA = 0.0d;
        lastTempB = 0.0d;
        lastPressureB = 0.0d;
        lastTempC = 0.0d;
        lastPressureC = 0.0d;
        lastTempD = 0.0d;
        lastPressureD = 0.0d;
        super.stop();
        scheduleScan(false);
        app.settings.tpmsActive = false;
        active = false;
        saveStateAsync();
        for (DashboardValue value : (List<DashboardValue>) sensors) {
            value.clear();
            // Each cleared value is published so listeners stop showing stale readings.
            if (tyreStore.hasListeners(value.field)) {
                tyreStore.publish(value);
            }
        }
    }

    public TpmsScanner() {
        tyreStore = Aplicacion.instance.messenger;
        p1Sensor = new DashboardValue(DashboardField.TPMS_P1);
        p2Sensor = new DashboardValue(DashboardField.TPMS_P2);
        p3Sensor = new DashboardValue(DashboardField.TPMS_P3);
        p4Sensor = new DashboardValue(DashboardField.TPMS_P4);
        t1Sensor = new DashboardValue(DashboardField.TPMS_T1);
        t2Sensor = new DashboardValue(DashboardField.TPMS_T2);
        t3Sensor = new DashboardValue(DashboardField.TPMS_T3);
        t4Sensor = new DashboardValue(DashboardField.TPMS_T4);
        sensors = new ArrayList(ListFactory.listOfEight(p1Sensor, p2Sensor, p3Sensor, p4Sensor, t1Sensor, t2Sensor, t3Sensor, t4Sensor));
    }

    /**
     * Stores the raw pressure and temperature, converts them for display, sets the low-pressure
     * colour and publishes both values to any listeners.
     */
    public final void updateSensor(String address, double pressure, double temp) {
        DashboardValue tempValue;
        DashboardValue pressureValue;
        AppSettings settings = app.settings;
        // Pressure is scaled by tireFactor for display. Celsius is converted when Fahrenheit
        // is set: 20 °C gives 68 °F.
        double pressureConv = (pressure * settings.tireFactor);
        double tempConv = useFahrenheit ? (1.8 * temp) + 32.0 : temp;
        // Addresses are matched against settings 1 to 4 in order; an unknown address returns
        // before anything is stored or published.
        if (address.equals(settings.tpms1Le)) {
            tempValue = t1Sensor;
            pressureValue = p1Sensor;
            lastPressureA = pressure;
            lastTempA = temp;
        } else if (address.equals(settings.tpms2Le)) {
            tempValue = t2Sensor;
            pressureValue = p2Sensor;
            lastPressureB = pressure;
            lastTempB = temp;
        } else if (address.equals(settings.tpms3Le)) {
            tempValue = t3Sensor;
            pressureValue = p3Sensor;
            lastPressureC = pressure;
            lastTempC = temp;
        } else if (address.equals(settings.tpms4Le)) {
            tempValue = t4Sensor;
            pressureValue = p4Sensor;
            lastPressureD = pressure;
            lastTempD = temp;
        } else {
            return;
        }
        // Low pressure is highlighted in red
        if (pressure < ((double) settings.pressAlarm0)) {
            // id holds the colour: -65536 is opaque red and 0 is none. visible is set only when
            // the colour changes. The check uses raw pressure, so pressAlarm0 is in raw units.
            if (pressureValue.id == 0) {
                pressureValue.id = -65536;
                pressureValue.visible = true;
            }
        } else if (pressureValue.id != 0) {
            pressureValue.id = 0;
            pressureValue.visible = true;
        }
        // The pattern gives two decimals with grouping separators.
        InstrumentFormatter.format(tempValue, tempConv, "%,.2f");
        InstrumentFormatter.format(pressureValue, pressureConv, "%,.2f");
        if (tyreStore.hasListeners(tempValue.field)) {
            tyreStore.publish(tempValue);
        }
        if (tyreStore.hasListeners(pressureValue.field)) {
            tyreStore.publish(pressureValue);
        }
    }

    // Long (16+ byte) and short advertisement layouts are supported
    public final void parseAdvertisement(String address, byte[] data) {
        double temp, pressure;
        if (data.length >= 16) {
            // The long layout holds pressure as a 24-bit little-endian value in bytes 6 to 8 and
            // temperature in hundredths in bytes 10 to 12; for example, bytes 0xC4, 0x09, 0x00
            // give 2500, shown as 25.00.
            pressure = (double) ((((data[6] & 255) + ((data[7] & 255) << 8)) + ((data[8] & 255) << 16)));
            temp = ((double) ((((data[10] & 255) + ((data[11] & 255) << 8)) + ((data[12] & 255) << 16)))) / 100.0d;
        } else {
            // The short layout reads bytes 1 and 2 big-endian and subtracts 147: 0x00, 0xFA gives
            // 250, then 103, times 689.476 is 71016.028; values below 147 are clamped to 0.
            pressure = Math.max(0.0d, 689.476d * ((double) (((data[1] & 255) << 8) + (data[2] & 255) - 147)));
            // Temperature is byte 0 as an unsigned whole number, with no offset.
            temp = (double) (data[0] & 255);
        }
        if (pressure < ((double) app.settings.pressAlarm0)) {
            long now = System.currentTimeMillis();
            // Throttles the sound to once per 8 seconds, while the reading itself is still shown
            // each time.
            if (now - lastAlarmMillis > 8000L) {
                lastAlarmMillis = now;
                AlertSoundManager.playSound(null);
            }
        }
        updateSensor(address, pressure, temp);
    }

    public final void startScan() {
        scheduleScan(true);
    }

    public abstract static class Instance {
        /**
         * The JVM initializes this holder on first access, so the scanner is created on the first
         * get, and Aplicacion.instance with its messenger must already exist by then.
         */
        public static final TpmsScanner INSTANCE = new TpmsScanner();

        public static TpmsScanner get() {
            return INSTANCE;
        }
    }
}
