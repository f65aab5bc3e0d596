/*
 * Describes a temperature sensor channel: requestAccess passes a new instance and the caller's two
 * receivers to a.s, subscribeTemperatureEvent keeps the callback for event id 201, and l names the
 * service component to use.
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
 * ANT+ temperature sensor channel.
 */
public class TemperaturePcc extends b {
    public static final int EVENT_TEMPERATURE = 201;

    public interface TemperatureReceiver {
        void onNewTemperatureData(long estTimestamp, EnumSet<ResultFlag> eventFlags, BigDecimal currentTemperature, long eventCount, BigDecimal highLast24Hours, BigDecimal lowLast24Hours);
    }

    public TemperatureReceiver temperatureReceiver;

    public static com.dsi.ant.plugins.antplus.pccbase.d requestAccess(Context context, int deviceNumber, int searchProximity, a.e resultReceiver, a.d stateReceiver) {
        return a.s(context, deviceNumber, searchProximity, new TemperaturePcc(), resultReceiver, stateReceiver);
    }

    /**
     * A non-null receiver leads to z with event 201, and null leads to B with the same id; the
     * field is set first either way.
     */
    public void subscribeTemperatureEvent(TemperatureReceiver receiver) {
        temperatureReceiver = receiver;
        if (receiver != null)
            z(EVENT_TEMPERATURE);
        else
            B(EVENT_TEMPERATURE);
    }

    @Override
    public int k() {
        return 0;
    }

    @Override
    public Intent l() {
        // The component is PLUGIN_PACKAGE plus the fixed environment service suffix.
        return new Intent().setComponent(new ComponentName(PLUGIN_PACKAGE, PLUGIN_PACKAGE + ".environment.EnvironmentService"));
    }
}
