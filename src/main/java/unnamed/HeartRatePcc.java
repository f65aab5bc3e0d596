/*
 * Declares an ANT+ heart-rate channel: a receiver interface for decoded beats, the state enum
 * carried with each value, and the event code 201 they arrive under. requestAccess hands a fresh
 * instance and the caller's receivers to a.s and returns its result. subscribeHeartRateEvent keeps
 * the receiver in a public field before passing the event code on.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dsi.ant.plugins.antplus.pccbase.a;
import com.dsi.ant.plugins.antplus.pccbase.b;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * ANT+ heart rate monitor channel.
 */
public class HeartRatePcc extends b {
    public static final int EVENT_HEART_RATE = 201;

    /** Whether a heart rate is live or a held/initial value. */
    public enum DataState {
        LIVE_DATA, ZERO_DETECTED, INITIAL_VALUE, UNRECOGNIZED
    }

    public interface HeartRateReceiver {
        void onNewHeartRateData(long estTimestamp, EnumSet<ResultFlag> eventFlags, int computedHeartRate, long heartBeatCount, BigDecimal heartBeatEventTime, DataState dataState);
    }

    public HeartRateReceiver heartRateReceiver;

    public static com.dsi.ant.plugins.antplus.pccbase.d requestAccess(Context context, int deviceNumber, int searchProximity, a.e resultReceiver, a.d stateReceiver) {
        return a.s(context, deviceNumber, searchProximity, new HeartRatePcc(), resultReceiver, stateReceiver);
    }

    public void subscribeHeartRateEvent(HeartRateReceiver receiver) {
        heartRateReceiver = receiver;
        // A non-null receiver sends EVENT_HEART_RATE to z; null sends it to B after the stored
        // receiver has been cleared.
        if (receiver != null)
            z(EVENT_HEART_RATE);
        else
            B(EVENT_HEART_RATE);
    }

    @Override
    public int k() {
        return 0;
    }

    @Override
    public Intent l() {
        return new Intent().setComponent(new ComponentName(PLUGIN_PACKAGE, PLUGIN_PACKAGE + ".heartrate.HeartRateService"));
    }
}
