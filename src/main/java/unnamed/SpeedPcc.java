/*
 * Wraps an ANT+ bike speed channel. requestAccess makes an instance, records whether the sensor is
 * the combined speed and cadence kind, and passes the instance with the result and state receivers
 * to a.s, returning its handle to the caller. Each subscribe method stores its receiver in a
 * field, then hands its event code to z when the receiver is non-null or to B when it is null, so
 * passing null clears that receiver. l() names the plugin's BikeSpdCadService component as the
 * intent target.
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
 * ANT+ bike speed (or the speed half of a combined speed and cadence sensor) channel.
 */
public class SpeedPcc extends b {
    /**
     * One code per receiver kind; each subscribe method passes only its own code, so the three
     * values must stay distinct.
     */
    public static final int EVENT_SPEED = 201;
    public static final int EVENT_DISTANCE = 202;
    public static final int EVENT_DATA = 203;

    /**
     * Set by requestAccess before the instance reaches a.s, and reported back by isCombinedSensor.
     */
    public boolean combinedSensor;

    /** Speed worked out from wheel revolutions and the wheel circumference (m). */
    public abstract static class SpeedReceiver {
        public final BigDecimal wheelCircumference;

        public SpeedReceiver(BigDecimal wheelCircumference) {
            this.wheelCircumference = wheelCircumference;
        }

        public abstract void onCalculatedSpeed(long estTimestamp, EnumSet eventFlags, BigDecimal speed);
    }

    /** Distance worked out from wheel revolutions and the wheel circumference (m). */
    public abstract static class DistanceReceiver {
        public final BigDecimal wheelCircumference;

        public DistanceReceiver(BigDecimal wheelCircumference) {
            this.wheelCircumference = wheelCircumference;
        }

        public abstract void onCalculatedDistance(long estTimestamp, EnumSet eventFlags, BigDecimal distance);
    }

    public interface PageReceiver {
        void onNewPage(long estTimestamp, EnumSet<ResultFlag> eventFlags, BigDecimal value, DataPage page);
    }

    /**
     * Each of these is null until its subscribe call, and goes back to null when that call is
     * given null.
     */
    public SpeedReceiver speedReceiver;
    public DistanceReceiver distanceReceiver;
    public PageReceiver pageReceiver;

    public static com.dsi.ant.plugins.antplus.pccbase.d requestAccess(Context context, int deviceNumber, int searchProximity, boolean isSpdCadCombinedSensor, a.e resultReceiver, a.d stateReceiver) {
        SpeedPcc pcc = new SpeedPcc();
        pcc.combinedSensor = isSpdCadCombinedSensor;
        return a.s(context, deviceNumber, searchProximity, pcc, resultReceiver, stateReceiver);
    }

    public void subscribeSpeedEvent(SpeedReceiver receiver) {
        speedReceiver = receiver;
        if (receiver != null) z(EVENT_SPEED); else B(EVENT_SPEED);
    }

    public void subscribeDistanceEvent(DistanceReceiver receiver) {
        distanceReceiver = receiver;
        if (receiver != null) z(EVENT_DISTANCE); else B(EVENT_DISTANCE);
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
        // Package and class are both built from PLUGIN_PACKAGE, so the service is looked up inside
        // the plugin's own package.
        return new Intent().setComponent(new ComponentName(PLUGIN_PACKAGE, PLUGIN_PACKAGE + ".bikespdcad.BikeSpdCadService"));
    }
}
