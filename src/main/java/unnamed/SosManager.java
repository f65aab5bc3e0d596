package unnamed;

import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivitySOS;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The SOS alarm. While the SOS watch runs (SmsController.start, settings.sosRunning), a SosEvent
 * from the track logger starts a countdown shown by ActivitySOS over the lock screen. Unless the
 * user cancels or disables it, at zero the SOS text with the last position goes by SMS to the
 * numbers of the "sos_phones" preference.
 */
public class SosManager implements SosEvent.Listener {

    public enum State { INICIAL, CUENTA_ATRAS, ENVIANDO, ERROR, ENVIADOS }

    public interface Listener {
        void onStateChanged();
    }

    public static final long COUNTDOWN_MS = 30000L;
    public static final long TICK_MS = 500L;

    private static SosManager instance;

    private final List<Listener> listeners = new ArrayList<>();
    private final Runnable tick = this::onTick;
    private State state = State.INICIAL;
    private long deadline;
    private String errorText = "";
    private String sentText = "";

    public static synchronized SosManager getInstance() {
        if (instance == null) {
            instance = new SosManager();
            Aplicacion.instance.eventBus.subscribe(SosEvent.TYPE, instance);
        }
        return instance;
    }

    /** A new alarm starts only from the initial state and while the SOS watch runs. */
    @Override
    public void onSosEvent(SosEvent event) {
        Aplicacion.instance.runOnMainThread(() -> {
            if (state != State.INICIAL || !Aplicacion.instance.settings.sosRunning) return;
            deadline = SystemClock.elapsedRealtime() + COUNTDOWN_MS;
            setState(State.CUENTA_ATRAS);
            Intent intent = new Intent(Aplicacion.instance, ActivitySOS.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Aplicacion.instance.startActivity(intent);
            Aplicacion.instance.postDelayed(tick, TICK_MS);
        });
    }

    private void onTick() {
        if (state != State.CUENTA_ATRAS) return;
        if (getCountdownMillis() > 0) {
            notifyListeners();
            Aplicacion.instance.postDelayed(tick, TICK_MS);
        } else {
            send();
        }
    }

    private void send() {
        setState(State.ENVIANDO);
        String phones = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getString("sos_phones", "");
        StringBuilder sent = new StringBuilder();
        try {
            Location loc = TrackLogger.getInstance().lastLocation;
            String position = loc == null ? "" : String.format(Locale.US, "%.6f,%.6f", loc.getLatitude(), loc.getLongitude());
            // the default SMS subscription's manager (the plain default one asks the phone service which it is)
            SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(SubscriptionManager.getDefaultSmsSubscriptionId());
            ArrayList<String> parts = smsManager.divideMessage(Aplicacion.instance.getString(R.string.sos_msg, position));
            for (String phone : phones.split(",")) {
                phone = phone.trim();
                if (phone.isEmpty()) continue;
                smsManager.sendMultipartTextMessage(phone, null, parts, null, null);
                sent.append(sent.length() == 0 ? "" : ", ").append(phone);
            }
            if (sent.length() == 0) throw new IllegalStateException(Aplicacion.instance.getString(R.string.sos_no_phones));
            sentText = sent.toString();
            setState(State.ENVIADOS);
        } catch (Exception e) {
            errorText = e.getMessage() != null ? e.getMessage() : e.toString();
            setState(State.ERROR);
        }
    }

    /** Stops the countdown; a later event may start the alarm again. */
    public void cancel() {
        Aplicacion.instance.mainHandler.removeCallbacks(tick);
        setState(State.INICIAL);
    }

    /** Stops the countdown and the SOS watch itself. */
    public void disable() {
        cancel();
        TrackLogger.getInstance().stopSosAlarm();
    }

    public State getState() {
        return state;
    }

    public long getCountdownMillis() {
        return Math.max(0L, deadline - SystemClock.elapsedRealtime());
    }

    /** Whole seconds left, rounded up. */
    public int getCountdownValue() {
        return (int) ((getCountdownMillis() + 999L) / 1000L);
    }

    public String getErrorText() {
        return errorText;
    }

    public String getSentText() {
        return sentText;
    }

    public synchronized void addListener(Listener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void setState(State newState) {
        state = newState;
        notifyListeners();
    }

    private void notifyListeners() {
        List<Listener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (Listener listener : copy) listener.onStateChanged();
    }
}
