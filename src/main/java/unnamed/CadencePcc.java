/*
 * Requests access to an ANT+ bike cadence channel and lets callers register receivers for three
 * kinds of event. requestAccess makes a new instance holding the combined-sensor flag and hands it
 * to a.s with the result and state receivers, returning what a.s returns. Each subscribe method
 * stores its receiver in a public field. It then passes its event code to z, or to B when the
 * receiver is null, so a null receiver clears that subscription.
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
 * ANT+ bike cadence (or the cadence half of a combined speed and cadence sensor) channel.
 */
public class CadencePcc extends b {
    /**
     * The subscribe methods hand these event codes to z and B, one code for each receiver kind.
     */
    public static final int EVENT_CADENCE = 201;
    public static final int EVENT_CADENCE_TIME = 202;
    public static final int EVENT_DATA = 203;

    /**
     * Only requestAccess sets this flag; isCombinedSensor reports it.
     */
    public boolean combinedSensor;

    public interface CadenceReceiver {
        void onNewCadence(long estTimestamp, EnumSet<ResultFlag> eventFlags, BigDecimal cadence);
    }

    /** Cadence with the time of the last crank event (1/1024 s). */
    public interface CadenceTimeReceiver {
        void onNewCadenceTime(long estTimestamp, EnumSet<ResultFlag> eventFlags, BigDecimal cadence, long eventTime);
    }

    public interface PageReceiver {
        void onNewPage(long estTimestamp, EnumSet<ResultFlag> eventFlags, BigDecimal cadence, DataPage page);
    }

    public CadenceReceiver cadenceReceiver;
    public CadenceTimeReceiver cadenceTimeReceiver;
    public PageReceiver pageReceiver;

    public static com.dsi.ant.plugins.antplus.pccbase.d requestAccess(Context context, int deviceNumber, int searchProximity, boolean isSpdCadCombinedSensor, a.e resultReceiver, a.d stateReceiver) {
        CadencePcc pcc = new CadencePcc();
        pcc.combinedSensor = isSpdCadCombinedSensor;
        return a.s(context, deviceNumber, searchProximity, pcc, resultReceiver, stateReceiver);
    }

    public void subscribeCadenceEvent(CadenceReceiver receiver) {
        cadenceReceiver = receiver;
        if (receiver != null) z(EVENT_CADENCE); else B(EVENT_CADENCE);
    }

    public void subscribeCadenceTimeEvent(CadenceTimeReceiver receiver) {
        cadenceTimeReceiver = receiver;
        if (receiver != null) z(EVENT_CADENCE_TIME); else B(EVENT_CADENCE_TIME);
    }

    public void subscribeDataPageEvent(PageReceiver receiver) {
        pageReceiver = receiver;
        if (receiver != null) z(EVENT_DATA); else B(EVENT_DATA);
    }

    public boolean isCombinedSensor() {
        return combinedSensor;
    }

    @Override
    public int k() {
        return 0;
    }

    @Override
    public Intent l() {
        // The returned Intent targets the BikeSpdCadService component in the plugin package.
        return new Intent().setComponent(new ComponentName(PLUGIN_PACKAGE, PLUGIN_PACKAGE + ".bikespdcad.BikeSpdCadService"));
    }
}
