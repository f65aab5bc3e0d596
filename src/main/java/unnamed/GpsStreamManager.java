/*
 * Receives GPS data from a stream connection and hands NMEA text lines to an NMEA parser; it can
 * also run an NTRIP client next to the connection. connect creates one main-looper Handler and one
 * stream the first time it runs, writes the device address to the stream, and starts NTRIP if the
 * profile enables it. The stream's events come back as Messages to that handler. The handler caps
 * outgoing byte writes, forwards received lines to parseSentence, shows state toasts, and on a
 * failed or lost connection either schedules reconnectTask or shuts down. The running flag, set by
 * connect and cleared by disconnect, gates parsing and every reconnect decision.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.github.petr_s.nmea.c;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.BufferedReader;
import java.util.concurrent.atomic.AtomicInteger;

/**
 Receives NMEA sentences from an external GPS stream and passes them to the parser; optionally runs an NTRIP client.
 */
public class GpsStreamManager {


    /**
     * Created once, together with the handler, on the first connect and reused by later connects;
     * it stays null until then.
     */
    BluetoothConnectionState stream;
    private Handler handler;
    private NtripClient ntripClient;
    /**
     * Counts byte writes sent by case 101 that have not yet been matched by an 8883 message;
     * disconnect resets it to zero.
     */
    private final AtomicInteger queuedWrites = new AtomicInteger();
    private boolean running;
    private BufferedReader reader;
    /**
     * Only passed back into connect when reconnecting; the retry itself is always posted with a
     * fixed 20000 ms delay.
     */
    private long reconnectDelay;
    private final c nmeaParser;

    public GpsStreamManager(com.github.petr_s.nmea.a nmeaHandler) 
    {
        nmeaParser = new c(nmeaHandler);
    }

    public static int getConnectionState() {
        return BluetoothConnectionState.getCurrentState();
    }

    /**
     * The handler and stream are built only when handler is null, so later calls reuse them. Each
     * call writes the address again and restarts NTRIP.
     */
    public void connect(String sMac,long reconnect_time) {
        running = true;
        reconnectDelay = reconnect_time;
        if (handler == null) {
            createHandler();
            stream = new BluetoothConnectionState(handler, Channel.PayloadType.STRING);
        }
        stream.write(sMac);
        startNtrip();
    }

    /**
     * running is cleared first, so any 8885 or 8886 message that arrives later only shows a toast
     * instead of reconnecting. Removing the pending reconnectTask stops a scheduled retry from
     * reopening the stream. The handler and stream are kept for the next connect.
     */
    public void disconnect() {
        running = false;
        if (ntripClient != null) {
            ntripClient.stop();
            ntripClient = null;
        }
        queuedWrites.set(0);
        if(handler!=null)
        {
            handler.removeCallbacks(reconnectTask);
        }
        if (stream != null) {
            stream.stop();
        }
    }

    private void createHandler() {
        // Bound to the main looper, so every message case and reconnectTask run one after another
        // on the main thread.
        handler = new Handler(Aplicacion.instance.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // 9993 is the connected state of the stream
                switch (msg.what) {
                    // A payload is written only while the stream reports 9993 and fewer than 10
                    // writes are outstanding. Otherwise it is dropped, not queued. Example: with
                    // the counter at 10, payloads are discarded until an 8883 message brings it
                    // back to 9.
                    case 101: {
                        if (stream.getState() == 9993 && queuedWrites.get() < 10) {
                            queuedWrites.incrementAndGet();
                            stream.sendBytes((byte[]) msg.obj);
                        }
                        break;
                    }
                    case 8883: {
                        queuedWrites.decrementAndGet();
                        break;
                    }
                    case 8882: {
                        // arg1 is the length parseSentence checks; a line shorter than 7 is
                        // dropped.
                        parseSentence((String) msg.obj, msg.arg1);
                        break;
                    }
                    case 8881: {
                        // Only the 9993 state gives feedback; every other state value is ignored.
                        switch (msg.arg1) {
                            case 9993: {
                                Aplicacion.instance.showToastResourceOnMain(R.string.gps_tracking, 1, 4);
                                break;
                            }
                        }
                        break;
                    }
                    case 8885: {
                        // While running, a failure plays the ringtone and then either schedules a
                        // retry (btReconnect) or gives up completely through disconnect and
                        // TrackLogger.tryRestart.
                        if (running) {
                            AlertSoundManager.playSound(Aplicacion.instance.settings.appRingtone);
                            if (Aplicacion.instance.settings.btReconnect) {
                                onConnectionLost();
                            } else {
                                Aplicacion.instance.showToastResourceOnMain(R.string.bt_not_con, 1, 2);
                                disconnect();
                                TrackLogger.getInstance().tryRestart();
                            }
                        } else {
                            Aplicacion.instance.showToastResourceOnMain(R.string.bt_not_con, 1, 4);
                        }
                        break;
                    }
                    case 8886: {
                        // Unlike 8885, this case reconnects whenever running is set, whatever
                        // btReconnect says.
                        if (running) {
                            onConnectionLost();
                        } else {
                            Aplicacion.instance.showToastResourceOnMain(R.string.bt_closed, 1, 4);
                        }
                        break;
                    }
                    case 112: {
                        // The client is dropped and starts again only when startNtrip next runs,
                        // that is, on the next connect.
                        Aplicacion.instance.showToastResourceOnMain(R.string.ntrip_sourcetable, 1, 3);
                        if (ntripClient != null) {
                            ntripClient.stop();
                        }
                        ntripClient = null;
                        break;
                    }
                }
            }
        };
    }

    /**
     * Kept in a field so that removeCallbacks can find the exact instance that was posted.
     */
    private final Runnable reconnectTask = () -> reconnectIfNeeded();

    /**
     * Reconnects with the current btDeviceAddress setting, not the address first given to connect,
     * and only while running and not in state 9993.
     */
    public void reconnectIfNeeded() {
        if (running) {
            if (stream.getState() != 9993) {
                connect(Aplicacion.instance.settings.btDeviceAddress, reconnectDelay);
            }
        }
    }

    public void onConnectionLost() {
        Aplicacion.instance.showToastResourceOnMain(R.string.bt_con_lost_plus, 1, 2);
        // Stopping NTRIP here matters because the retry goes through connect, which starts a fresh
        // client.
        if (ntripClient != null) {
            ntripClient.stop();
            ntripClient = null;
        }
        if(handler!=null)
        {
            // Removing before posting keeps at most one retry pending, however many loss messages
            // arrive.
            handler.removeCallbacks(reconnectTask);
            handler.postDelayed(reconnectTask, 20000);
        }
    }

    public void setNmeaFlag(boolean flag) {
        nmeaParser.q(flag);
    }

    /**
     * Reads one line from the reader, parses it and reschedules itself after 100 ms.
     */
    private final Runnable readLoop = new Runnable() {
        @Override
        public void run() {
            if (reader != null) {
                String sentence = null;
                try {
                    sentence = reader.readLine();
                } catch (Exception ignore) {
                }
                if (sentence != null) {
                    parseSentence(sentence, sentence.length());
                    handler.postDelayed(readLoop, 100);
                } else {
                    // Reader no available more, close it
                    try {
                        reader.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        }
    };

    public void startNtrip() {
        
        // The "ntrip_use" profile flag is read on every call. An old client is stopped before it
        // is replaced, so only one client runs at a time.
        if(ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getBoolean("ntrip_use", false)) {
            if (ntripClient != null)
                ntripClient.stop();
            ntripClient = new NtripClient();
            // The client gets this manager's handler as its output target.
            ntripClient.setOutHandler(handler);
            ntripClient.start();
        }

    }

    private void parseSentence(final String sR, final int num) {
        if (running) {
            // Example: a 6-character line is ignored and a 7-character line goes to nmeaParser.o,
            // but only while running.
            if (num > 6) {
                nmeaParser.o(sR);
            }
        }
    }


}
