/*
 * Declares an ANT+ foot-pod plugin client on the library base classes a and b. requestAccess
 * passes a new instance and the caller's receivers to a.s. Each subscribe method stores its
 * receiver in a field and then calls z with the event code when the receiver is non-null, or B
 * when it is null. l() names the plugin's stride service component.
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
 * ANT+ stride-based speed and distance monitor (foot pod) channel.
 */
public class PodometerPcc extends b {
    /**
     * Event codes 201 to 205, one per receiver field, passed on by subscribe.
     */
    public static final int EVENT_SPEED = 201;
    public static final int EVENT_CADENCE = 202;
    public static final int EVENT_DISTANCE = 203;
    public static final int EVENT_TIME = 204;
    public static final int EVENT_EMPTY = 205;

    /** A decimal reading: speed (m/s), cadence (strides/min) or distance (m). */
    public interface ValueReceiver {
        /**
         * Called with an estimated timestamp, the event's flags and the decoded value.
         */
        void onNewValue(long estTimestamp, EnumSet<ResultFlag> eventFlags, BigDecimal value);
    }

    /** A count reading: time (1/200 s ticks) or an empty-page stamp. */
    public interface CountReceiver {
        void onNewCount(long estTimestamp, EnumSet<ResultFlag> eventFlags, long value);
    }

    /**
     * Each field holds the last receiver given to its subscribe method, or null once null was
     * passed.
     */
    public ValueReceiver speedReceiver, cadenceReceiver, distanceReceiver;
    public CountReceiver timeReceiver, emptyReceiver;

    /**
     * Builds a fresh PodometerPcc on each call and returns whatever a.s returns for it.
     */
    public static com.dsi.ant.plugins.antplus.pccbase.d requestAccess(Context context, int deviceNumber, int searchProximity, a.e resultReceiver, a.d stateReceiver) {
        return a.s(context, deviceNumber, searchProximity, new PodometerPcc(), resultReceiver, stateReceiver);
    }

    /**
     * Only null-ness of the receiver matters here; its type is not matched against the event code.
     */
    public void subscribe(int event, Object receiver) {
        if (receiver != null)
            z(event);
        else
            B(event);
    }

    public void subscribeSpeedEvent(ValueReceiver receiver) {
        speedReceiver = receiver;
        subscribe(EVENT_SPEED, receiver);
    }

    public void subscribeCadenceEvent(ValueReceiver receiver) {
        cadenceReceiver = receiver;
        subscribe(EVENT_CADENCE, receiver);
    }

    public void subscribeDistanceEvent(ValueReceiver receiver) {
        distanceReceiver = receiver;
        subscribe(EVENT_DISTANCE, receiver);
    }

    public void subscribeTimeEvent(CountReceiver receiver) {
        timeReceiver = receiver;
        subscribe(EVENT_TIME, receiver);
    }

    public void subscribeEmptyEvent(CountReceiver receiver) {
        emptyReceiver = receiver;
        subscribe(EVENT_EMPTY, receiver);
    }

    @Override
    public int k() {
        return 0;
    }

    @Override
    public Intent l() {
        // The component's package is PLUGIN_PACKAGE itself and its class is PLUGIN_PACKAGE plus
        // ".stridesdm.StrideSdmService".
        return new Intent().setComponent(new ComponentName(PLUGIN_PACKAGE, PLUGIN_PACKAGE + ".stridesdm.StrideSdmService"));
    }
}
