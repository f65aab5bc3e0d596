/*
 * Connects to an external environment-sensor plugin service and passes its readings to one
 * registered listener. requestAccess gives a new instance and the caller's receivers to the static
 * a.s helper, and l() names the service component to bind. setListener and o() share the message
 * code 201: a non-null listener calls z(201) and null calls B(201). In o(), code 201 is unpacked
 * for the listener and other codes go to the superclass.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.dsi.ant.plugins.antplus.pccbase.b;

import java.math.BigDecimal;
import java.util.EnumSet;

public class EnvironmentPcc extends b {

    public EnvironmentListener listener;

    public interface EnvironmentListener {
        void onEnvironmentData(long estTimestamp, EnumSet<ResultFlag> eventFlags, BigDecimal currentTemperature, long eventCount, BigDecimal lowLast24Hours, BigDecimal highLast24Hours);
    }

    public static com.dsi.ant.plugins.antplus.pccbase.d requestAccess(Context context, int deviceNumber, int searchProximity,
            com.dsi.ant.plugins.antplus.pccbase.a.e deviceStateChangeReceiver, com.dsi.ant.plugins.antplus.pccbase.a.d pcc) {
        return com.dsi.ant.plugins.antplus.pccbase.a.s(context, deviceNumber, searchProximity, new EnvironmentPcc(), deviceStateChangeReceiver, pcc);
    }

    public void setListener(EnvironmentListener listener) {
        this.listener = listener;
        if (this.listener != null) {
            z(201);
        } else {
            B(201);
        }
    }

    @Override
    public int k() {
        return 0;
    }

    @Override
    public Intent l() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.dsi.ant.plugins.antplus", "com.dsi.ant.plugins.antplus.environment.EnvironmentService"));
        return intent;
    }

    @Override
    public void o(Message msg) {
        // A 201 message that arrives while listener is null is dropped without reaching the
        // superclass.
        if (msg.arg1 != 201) {
            super.o(msg);
        } else if (listener != null) {
            Bundle data = msg.getData();
            // Temperatures are read as Serializable and cast to BigDecimal; the event flags arrive
            // as a long bit mask that ResultFlag.fromMask turns into an EnumSet.
            listener.onEnvironmentData(data.getLong("long_EstTimestamp"), ResultFlag.fromMask(data.getLong("long_EventFlags")), (BigDecimal) data.getSerializable("decimal_currentTemperature"), data.getLong("long_eventCount"), (BigDecimal) data.getSerializable("decimal_lowLast24Hours"), (BigDecimal) data.getSerializable("decimal_highLast24Hours"));
        }
    }
}
