// ANT+ plugin library (com.dsi.ant): device stand-in; the base of every sensor access channel. No ANT+ plugin service can be reached here, so each access request is answered "dependency not installed".
package com.dsi.ant.plugins.antplus.pccbase;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import unnamed.ChannelState;
import unnamed.RequestResult;

/**
 * A channel to one ANT+ sensor through the ANT+ plugin service. Subclasses say which service they
 * bind to ({@link #l()}) and which service version they need ({@link #k()}).
 */
public abstract class a {

    /** Package of the ANT+ plugin service. */
    public static final String PLUGIN_PACKAGE = "com.dsi.ant.plugins.antplus";
    /** Name shown to the user for the missing service. */
    public static final String PLUGIN_NAME = "ANT+ Plugins Service";

    /** Told when the sensor's channel state changes. */
    public interface d {
        void b(ChannelState state);
    }

    /** Told how an access request ended: the channel on success (else null), the result, the state. */
    public interface e {
        void a(a result, RequestResult resultCode, ChannelState initialDeviceState);
    }

    public ChannelState state = ChannelState.DEAD;
    public int deviceNumber;
    public d stateReceiver;

    /** Name of the service that is missing. */
    public static String h() {
        return PLUGIN_NAME;
    }

    /** Package of the service that is missing. */
    public static String i() {
        return PLUGIN_PACKAGE;
    }

    /**
     * Asks for access to a sensor (device number 0: any) through the given channel object. The
     * answer comes on the main thread; here it is always DEPENDENCY_NOT_INSTALLED with no channel,
     * since the plugin service is not available. The handle releases the request.
     */
    public static com.dsi.ant.plugins.antplus.pccbase.d s(Context context, int deviceNumber, int searchProximity, a pcc, final e resultReceiver, d stateReceiver) {
        pcc.deviceNumber = deviceNumber;
        pcc.stateReceiver = stateReceiver;
        final com.dsi.ant.plugins.antplus.pccbase.d handle = new com.dsi.ant.plugins.antplus.pccbase.d(pcc);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!handle.closed)
                resultReceiver.a(null, RequestResult.DEPENDENCY_NOT_INSTALLED, ChannelState.DEAD);
        });
        return handle;
    }

    /** The current channel state. */
    public ChannelState f() {
        return state;
    }

    public int getDeviceNumber() {
        return deviceNumber;
    }

    /** Lowest plugin service version this channel works with. */
    public abstract int k();

    /** Intent that binds to the plugin service for this sensor type. */
    public abstract Intent l();

    /** Handles an event message from the plugin service. */
    public void o(Message msg) {
    }

    /** Closes the channel; the state receiver hears DEAD. */
    public void release() {
        if (state != ChannelState.DEAD) {
            state = ChannelState.DEAD;
            if (stateReceiver != null)
                stateReceiver.b(state);
        }
    }
}
