/*
 * Reads NMEA and AIS text lines from a TCP socket, a Bluetooth link or USB serial, chosen from
 * settings, and turns them into location updates, AIS events and dashboard values. start connects
 * and sets connected, and stop disconnects; connect records tcpMode or btMode so that disconnect
 * tears down the same transport. Lines reach parseNmea either from the TCP reader thread or as
 * messages to a main-looper Handler. Parsed values are written into shared DashboardValue objects
 * and then published on the main thread. A lost connection plays a sound, shows a notice and
 * retries after 20 s through reconnectIfNeeded.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;

public class NmeaReceiver {
    public final InfoPanel panel;
    public final EventBus eventBus;
    public final AisDecoder aisDecoder;
    public final Aplicacion app;

    /**
     * Set by start and cleared by stop. While it is false, TCP lines are skipped and handler
     * errors only show a closed notice instead of retrying.
     */
    public boolean connected;
    /**
     * These flags record which transport connect opened, so disconnect closes the same one even if
     * settings change in between; both false means USB.
     */
    public boolean tcpMode;
    public boolean btMode;
    public LocationListener locationListener;

    public Handler handler;
    public BluetoothConnectionState btThread;
    public CancelableTask tcpThread;
    /**
     * Volatile so that disconnect or a new connectTcp on another thread can close the socket the
     * reader thread is blocked on.
     */
    private volatile Socket tcpSocket;

    /**
     * Each value is filled in by parseNmea on the receiving thread and then handed to the panel on
     * the main thread.
     */
    public final InfoPanel.DashboardValue dbsView;
    public final InfoPanel.DashboardValue dbtView;
    public final InfoPanel.DashboardValue awsView;
    public final InfoPanel.DashboardValue awaView;
    public final InfoPanel.DashboardValue twaView;
    public final InfoPanel.DashboardValue twsView;
    public final InfoPanel.DashboardValue hdmView;

    public NmeaReceiver() {
        app = Aplicacion.instance;
        panel = app.messenger;
        eventBus = app.eventBus;

        aisDecoder = new AisDecoder();

        dbsView = new InfoPanel.DashboardValue(InfoPanel.DashboardField.DBS);
        dbtView = new InfoPanel.DashboardValue(InfoPanel.DashboardField.DBT);
        awsView = new InfoPanel.DashboardValue(InfoPanel.DashboardField.AWS);
        awaView = new InfoPanel.DashboardValue(InfoPanel.DashboardField.AWA);
        twaView = new InfoPanel.DashboardValue(InfoPanel.DashboardField.TWA);
        twsView = new InfoPanel.DashboardValue(InfoPanel.DashboardField.TWS);
        hdmView = new InfoPanel.DashboardValue(InfoPanel.DashboardField.HDM);
    }

    /**
     * The instance is built when InstanceHolder is first initialised, that is on the first
     * getInstance call, so Aplicacion.instance must already be set by then.
     */
    public abstract static class InstanceHolder {
        public static final NmeaReceiver instance = new NmeaReceiver();

        public static NmeaReceiver get() {
            return instance;
        }
    }

    public static NmeaReceiver getInstance() {
        return InstanceHolder.get();
    }

    public void clearLocationListener() {
        locationListener = null;
    }

    public void stop() {
        disconnect();
        connected = false;
    }

    /**
     * connected is set only after connect returns, so lines the TCP task reads before that are
     * dropped by the check in its loop.
     */
    public void start() {
        if (!connected) {
            updateUnits();
            connect();
            connected = true;
        }
    }

    public void setLocationListener(LocationListener listener) {
        locationListener = listener;
    }

    /**
     * Labels follow the current settings and are refreshed on each start, so a unit change takes
     * effect after a stop and a new start.
     */
    public final void updateUnits() {
        dbsView.label = app.settings.depthLabel;
        dbtView.label = app.settings.depthLabel;
        awsView.label = app.settings.speedUnit;
        twsView.label = app.settings.speedUnit;
        awaView.label = "°";
        twaView.label = "°";
        hdmView.label = "°";
    }

    /**
     * The retry is scheduled only if a handler exists, which connectBluetooth, connectUsb and
     * createHandler set up. After 20 s, reconnectIfNeeded reconnects only if the receiver is still
     * connected.
     */
    public final void handleConnectionLost() {
        AlertSoundManager.playSound(app.settings.appRingtone);
        app.showToastResourceOnMain(R.string.con_lost_plus, Toast.LENGTH_LONG, 2);
        if (handler != null) {
            handler.postDelayed(() -> reconnectIfNeeded(), 20000L);
        }
    }

    /**
     * The length comes from the caller, and lines of six characters or fewer are ignored. Branches
     * are tried in order and the first match wins, so a line containing both "DBS," and "DBT," is
     * handled as DBS. Only $GPRMC and !AIVDM must be prefixes; the other tags match anywhere in
     * the line.
     */
    public final void parseNmea(String nmea, int length) {
        if (DebugLog.enabled) {
            DebugLog.getInstance().log(nmea);
        }

        if (length > 6) {
            if (nmea.startsWith("$GPRMC")) {
                if (app.settings.gprmcEnabled) {
                    parseGprmc(nmea.trim());
                }
            } else if (nmea.startsWith("!AIVDM")) {
                // A malformed AIS sentence throws here and is dropped silently.
                try {
                    AisDecoder.AisMessage message = aisDecoder.decode(nmea.trim());
                    if (message != null) {
                        eventBus.post(new AisEvent(message, false));
                    }
                } catch (Exception e) {
                }
            } else if (nmea.contains("DBS,")) {
                // Depth, heading and wind values are formatted only when the panel has a listener
                // for that field, so unused instruments skip the parsing.
                if (panel.hasListeners(dbsView.field)) {
                    float depth = NmeaParser.parseDbs(nmea.trim(), (short) 1);
                    InstrumentFormatter.setFormattedValue(dbsView, depth, "%,.2f");
                    app.runOnMainThread(() -> refreshDbs());
                }
            } else if (nmea.contains("DBT,")) {
                if (panel.hasListeners(dbtView.field)) {
                    float depth = NmeaParser.parseDbt(nmea.trim(), (short) 1);
                    InstrumentFormatter.setFormattedValue(dbtView, depth, "%,.2f");
                    app.runOnMainThread(() -> refreshDbt());
                }
            } else if (nmea.contains("HDM,")) {
                if (panel.hasListeners(hdmView.field)) {
                    float heading = NmeaParser.parseHdm(nmea.trim());
                    InstrumentFormatter.setFormattedValue(hdmView, heading, "%,.2f");
                    app.runOnMainThread(() -> refreshHdm());
                }
            } else if (nmea.contains("VWR,")) {
                // Speed is multiplied by 0.51444444444 and then scaled by the user's converter.
                // The whole part goes into value and the fraction into unit: a scaled 12.75 gives
                // value "12" and unit ".75", or ":45" when the converter factor exceeds 10, where
                // the fraction is shown in sixtieths.
                SpeedAndCourse speedAndCourse = NmeaParser.parseVwr(nmea);
                if (speedAndCourse != null) {
                    if (panel.hasListeners(awaView.field) || panel.hasListeners(awsView.field)) {
                        awaView.value = String.format(Aplicacion.fallbackLocale, "%03d", speedAndCourse.course);
                        double speed = app.settings.speedConverter.scale(speedAndCourse.speed * 0.51444444444);
                        awsView.value = String.valueOf((int) speed);
                        if (app.settings.speedConverter.getFactor() > 10.0D) {
                            awsView.unit = String.format(Aplicacion.fallbackLocale, ":%02d", (int) (60.0D * (speed - (int) speed)));
                        } else {
                            awsView.unit = String.format(Aplicacion.fallbackLocale, ".%02d", (int) (100.0D * (speed - (int) speed)));
                        }
                        app.runOnMainThread(() -> refreshApparentWind());
                    }
                }
            } else if (nmea.contains("MWV,")) {
                SpeedAndCourse speedAndCourse = NmeaParser.parseMwv(nmea);
                if (speedAndCourse != null) {
                    double speed = app.settings.speedConverter.scale(speedAndCourse.speed * 0.51444444444);
                    // The concrete type returned by parseMwv picks the apparent-wind pair
                    // (IntervalValue) or the true-wind pair (RoutePointKey); any other type is
                    // ignored.
                    if (speedAndCourse instanceof IntervalValue) {
                        if (panel.hasListeners(awaView.field) || panel.hasListeners(awsView.field)) {
                            awsView.value = String.valueOf((int) speed);
                            if (app.settings.speedConverter.getFactor() > 10.0D) {
                                awsView.unit = String.format(Aplicacion.fallbackLocale, ":%02d", (int) (60.0D * (speed - (int) speed)));
                            } else {
                                awsView.unit = String.format(Aplicacion.fallbackLocale, ".%02d", (int) (100.0D * (speed - (int) speed)));
                            }
                            awaView.value = String.format(Aplicacion.fallbackLocale, "%03d", speedAndCourse.course);
                            app.runOnMainThread(() -> refreshApparentWindMwv());
                        }
                    } else if (speedAndCourse instanceof RoutePointKey) {
                        if (panel.hasListeners(twsView.field) || panel.hasListeners(twaView.field)) {
                            twsView.value = String.valueOf((int) speed);
                            if (app.settings.speedConverter.getFactor() > 10.0D) {
                                twsView.unit = String.format(Aplicacion.fallbackLocale, ":%02d", (int) (60.0D * (speed - (int) speed)));
                            } else {
                                twsView.unit = String.format(Aplicacion.fallbackLocale, ".%02d", (int) (100.0D * (speed - (int) speed)));
                            }
                            twaView.value = String.format(Aplicacion.fallbackLocale, "%03d", speedAndCourse.course);
                            app.runOnMainThread(() -> refreshTrueWind());
                        }
                    }
                }
            }
        }
    }

    /**
     * Only sentences that pass the checksum, have at least 12 fields and have non-empty fields 7
     * and 8 are used, and a parse failure in any field is ignored. The time is the device clock,
     * not the time carried in the sentence.
     */
    public final void parseGprmc(String sentence) {
        if (NmeaChecksum.isValid(sentence)) {
            String[] fields = sentence.split(",");
            if (fields.length >= 12 && !fields[7].isEmpty() && !fields[8].isEmpty()) {
                try {
                    float speed = Float.parseFloat(fields[7]) * 0.514444F;
                    float bearing = Float.parseFloat(fields[8]);
                    double latitude = parseLatitude(fields[3], fields[4]);
                    double longitude = parseLongitude(fields[5], fields[6]);

                    Location location = new Location("gps");
                    location.setLatitude(latitude);
                    location.setLongitude(longitude);
                    location.setBearing(bearing);
                    location.setSpeed(speed);
                    location.setTime(System.currentTimeMillis());

                    // The location is built even without a listener. dispatchLocation rereads the
                    // field on the main thread, so a listener cleared in between receives nothing.
                    if (locationListener != null) {
                        app.runOnMainThread(() -> dispatchLocation(location));
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    public final void dispatchLocation(Location location) {
        LocationListener listener = locationListener;
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    /**
     * The value is ddmm.mmm: "4807.038" with "N" gives 48 + 7.038/60 = 48.1173, and "S" negates
     * it. Any other letter leaves the value positive.
     */
    public final double parseLatitude(String value, String hemisphere) {
        double lat = Double.parseDouble(value.substring(0, 2)) + Double.parseDouble(value.substring(2)) / 60.0;
        return hemisphere.equals("S") ? -lat : lat;
    }

    /**
     * Works like parseLatitude but with three degree digits: "01131.000" with "W" gives -(11 +
     * 31/60) = -11.5167.
     */
    public final double parseLongitude(String value, String hemisphere) {
        double lon = Double.parseDouble(value.substring(0, 3)) + Double.parseDouble(value.substring(3)) / 60.0;
        return hemisphere.equals("W") ? -lon : lon;
    }

    public final void connect() {
        if (DebugLog.enabled) {
            DebugLog.getInstance().log("Connect..." + System.currentTimeMillis());
        }

        // Settings are checked in order: IP first, then Bluetooth, and USB otherwise.
        if (app.settings.nmeaIp) {
            connectTcp();
            tcpMode = true;
        } else if (app.settings.nmeaBt) {
            connectBluetooth();
            btMode = true;
        } else {
            connectUsb();
        }
    }

    public final void connectBluetooth() {
        if (handler == null) {
            createHandler();
        }
        if (btThread == null) {
            btThread = new BluetoothConnectionState(handler, Channel.PayloadType.STRING);
        }
        btThread.connect(app.settings.externalAis);
    }

    /**
     * The previous task is cancelled and its socket closed first. This ends a blocked readLine in
     * the old task, which then exits without a notice because its cancelled flag is set.
     */
    public final void connectTcp() {
        if (tcpThread != null) {
            tcpThread.cancel();
        }
        closeTcpSocket();

        tcpThread = new CancelableTask() {
            @Override
            public void run() {
                BufferedReader reader = null;
                try {
                    try (Socket socket = new Socket()) {
                        // Published before connecting, so the socket can be closed from outside
                        // during the 10 s connect as well as during a blocked read.
                        tcpSocket = socket;
                        if (DebugLog.enabled) {
                            DebugLog.getInstance().log("Connect, by IP: " + Aplicacion.instance.settings.aisIp);
                        }
                        String[] tcpParts = Aplicacion.instance.settings.aisIp.split(":");
                        // aisIp must be "host:port"; a missing or non-numeric port throws and
                        // takes the error path. The connect gives up after 10 s.
                        socket.connect(new InetSocketAddress(tcpParts[0], Integer.parseInt(tcpParts[1])), 10000);
                        reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        // The cancel flag is checked between lines; a cancel also closes the socket.
                        while (!cancelled) {
                            String line = reader.readLine();
                            if (line == null) {
                                throw new EOFException();
                            }
                            if (connected) {
                                parseNmea(line, line.length());
                            }
                        }
                    }
                } catch (Exception e) {
                    if (DebugLog.enabled) {
                        DebugLog.getInstance().log("Error, by IP: " + (e.getMessage() != null ? e.getMessage() : ""));
                    }
                    // Any failure of a task not cancelled, including a bad address, shows an
                    // error and goes through handleConnectionLost.
                    if (!cancelled) {
                        Aplicacion.instance.showToastResourceOnMain(R.string.error_ais, Toast.LENGTH_LONG, 3);
                        handleConnectionLost();
                    }
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        };
        tcpThread.start();
    }

    private void closeTcpSocket() {
        // The field is cleared before closing, so a repeated call finds null and does nothing.
        Socket socket = tcpSocket;
        tcpSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    public final void connectUsb() {
        if (handler == null) {
            createHandler();
        }
        if (!UsbSerialManager.getInstance().connect(handler)) {
            app.showToastResourceOnMain(R.string.usb_not_found, Toast.LENGTH_LONG, 3);
            handleConnectionLost();
        }
    }

    /**
     * In Bluetooth mode the thread object is only stopped and kept, and connectBluetooth reuses it
     * on the next connect.
     */
    public final void disconnect() {
        if (DebugLog.enabled) {
            DebugLog.getInstance().log("Disconnect... " + new Date());
        }
        if (tcpMode) {
            if (tcpThread != null) {
                tcpThread.cancel();
                tcpThread = null;
            }
            closeTcpSocket();
        } else if (btMode) {
            if (btThread != null) {
                btThread.stop();
            }
        } else {
            UsbSerialManager.getInstance().disconnect();
        }
        tcpMode = false;
        btMode = false;
    }

    public final void createHandler() {
        // Bound to the main looper, so every message, including NMEA lines from Bluetooth or USB,
        // is handled on the main thread. Message 8882 carries the line in obj and its length in
        // arg1.
        handler = new Handler(Aplicacion.instance.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 8881:
                        if (msg.arg1 == 9993) {
                            app.showToastResourceOnMain(R.string.ais_tracking, Toast.LENGTH_LONG, 4);
                        }
                        break;
                    // The codes that signal a closed link share one pattern: while connected they
                    // go through handleConnectionLost and its delayed retry, and after stop they
                    // only show a closed notice.
                    case 8885:
                        if (connected) {
                            handleConnectionLost();
                        } else {
                            app.showToastResourceOnMain(R.string.bt_closed, Toast.LENGTH_LONG, 3);
                        }
                        break;
                    case 8882:
                        parseNmea((String) msg.obj, msg.arg1);
                        break;
                    case 8886:
                        if (connected) {
                            handleConnectionLost();
                        } else {
                            app.showToastResourceOnMain(R.string.bt_closed, Toast.LENGTH_LONG, 4);
                        }
                        break;
                    case 14893875:
                        if (connected) {
                            app.showToastResourceOnMain(R.string.usb_not_permission, Toast.LENGTH_LONG, 2);
                            handleConnectionLost();
                        } else {
                            app.showToastResourceOnMain(R.string.usb_closed, Toast.LENGTH_LONG, 4);
                        }
                        break;
                    case 14935011:
                        if (connected) {
                            app.showToastResourceOnMain(R.string.usb_con_lost_plus, Toast.LENGTH_LONG, 2);
                            handleConnectionLost();
                        } else {
                            app.showToastResourceOnMain(R.string.usb_closed, Toast.LENGTH_LONG, 4);
                        }
                        break;
                    case 14935027:
                        if (connected) {
                            app.showToastResourceOnMain(R.string.usb_not_found, Toast.LENGTH_LONG, 2);
                            handleConnectionLost();
                        } else {
                            app.showToastResourceOnMain(R.string.usb_closed, Toast.LENGTH_LONG, 4);
                        }
                        break;
                }
            }
        };
    }

    public final void reconnectIfNeeded() {
        if (connected) {
            // && binds tighter than ||, so the IP or USB setting always reconnects, while
            // Bluetooth reconnects only if its thread exists and is not in state 9993. connect
            // does not disconnect first; connectTcp cancels the old task itself.
            if (app.settings.nmeaIp || app.settings.nmeaUsb || app.settings.nmeaBt && btThread != null && btThread.getState() != 9993) {
                connect();
            }
        }
    }

    public final void refreshDbs() {
        panel.publish(dbsView);
    }

    public final void refreshDbt() {
        panel.publish(dbtView);
    }

    public final void refreshHdm() {
        panel.publish(hdmView);
    }

    public final void refreshApparentWind() {
        panel.publishAll(awsView, awaView);
    }

    public final void refreshApparentWindMwv() {
        panel.publishAll(awsView, awaView);
    }

    public final void refreshTrueWind() {
        panel.publishAll(twsView, twaView);
    }
}
