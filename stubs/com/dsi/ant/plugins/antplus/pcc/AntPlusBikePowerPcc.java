// ANT+ plugin library (com.dsi.ant): device stand-in; the bike power meter channel and its event receivers.
package com.dsi.ant.plugins.antplus.pcc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dsi.ant.plugins.antplus.pccbase.a;
import com.dsi.ant.plugins.antplus.pccbase.b;

import java.math.BigDecimal;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import unnamed.ResultFlag;

/**
 * Power meter channel. Each subscribe method sets (or, with null, clears) one receiver.
 */
public class AntPlusBikePowerPcc extends b {

    /** Which power meter page a value came from. */
    public enum l {
        POWER_ONLY_DATA, WHEEL_TORQUE_DATA, CRANK_TORQUE_DATA, CTF_DATA, INVALID, UNRECOGNIZED
    }

    /** Auto-zero status. */
    public enum e {
        NOT_SUPPORTED, ON, OFF, UNRECOGNIZED
    }

    /** Kind of calibration message. */
    public enum CalibrationId {
        GENERAL_CALIBRATION_SUCCESS, GENERAL_CALIBRATION_FAIL, CUSTOM_CALIBRATION_RESPONSE,
        CUSTOM_CALIBRATION_UPDATE_SUCCESS, CTF_ZERO_OFFSET, UNRECOGNIZED
    }

    /** Crank length state. */
    public enum CrankLengthStatus {
        INVALID_CRANK_LENGTH, DEFAULT_USED, SET_MANUALLY, SET_AUTOMATICALLY, UNRECOGNIZED
    }

    /** A calibration message: its kind (b), and the manufacturer's raw bytes (e). */
    public static class CalibrationMessage {
        public final CalibrationId b;
        public final Integer calibrationData;
        public final byte[] e;

        public CalibrationMessage(CalibrationId id, Integer calibrationData, byte[] rawData) {
            this.b = id;
            this.calibrationData = calibrationData;
            this.e = rawData == null ? new byte[0] : rawData;
        }
    }

    /** Crank parameters reported by the meter. */
    public static class CrankParameters {
        public final CrankLengthStatus crankLengthStatus;
        public final BigDecimal fullCrankLength;

        public CrankParameters(CrankLengthStatus status, BigDecimal fullCrankLength) {
            this.crankLengthStatus = status;
            this.fullCrankLength = fullCrankLength;
        }

        /** Crank length state. */
        public CrankLengthStatus a() {
            return crankLengthStatus;
        }
    }

    /** Speed (km/h) worked out from the wheel circumference (m). */
    public abstract static class g {
        public final BigDecimal wheelCircumference;

        public g(BigDecimal wheelCircumference) {
            this.wheelCircumference = wheelCircumference;
        }

        public abstract void a(long estTimestamp, EnumSet eventFlags, l dataSource, BigDecimal calculatedSpeed);
    }

    /** Distance (m) worked out from the wheel circumference (m). */
    public abstract static class f {
        public final BigDecimal wheelCircumference;

        public f(BigDecimal wheelCircumference) {
            this.wheelCircumference = wheelCircumference;
        }

        public abstract void a(long estTimestamp, EnumSet eventFlags, l dataSource, BigDecimal calculatedDistance);
    }

    public interface SourceValueReceiver {
        void a(long estTimestamp, EnumSet<ResultFlag> eventFlags, l dataSource, BigDecimal value);
    }

    public interface EventTimeReceiver {
        void a(long estTimestamp, EnumSet<ResultFlag> eventFlags, long eventCount, int count, long eventTime);
    }

    public interface RevolutionReceiver {
        void a(long estTimestamp, EnumSet<ResultFlag> eventFlags, boolean isPedalPowerRevolutionCount, int revolutionCount);
    }

    public interface CrankDataReceiver {
        void a(long estTimestamp, EnumSet<ResultFlag> eventFlags, long manufacturerSpecific, long eventCount, BigDecimal value1, BigDecimal value2);
    }

    public interface TorqueReceiver {
        void a(long estTimestamp, EnumSet<ResultFlag> eventFlags, long eventCount, BigDecimal torque, BigDecimal torqueTicksAccumulated);
    }

    public interface BalanceReceiver {
        void a(long estTimestamp, EnumSet<ResultFlag> eventFlags, long eventCount, boolean rightPedalIndicator, BigDecimal left, BigDecimal right);
    }

    public interface CalibrationReceiver {
        void a(long estTimestamp, EnumSet<ResultFlag> eventFlags, CalibrationMessage message);
    }

    public interface AutoZeroReceiver {
        void a(long estTimestamp, EnumSet<ResultFlag> eventFlags, e status);
    }

    public interface CrankParametersReceiver {
        void a(long estTimestamp, EnumSet<ResultFlag> eventFlags, CrankParameters parameters);
    }

    /** Power meter events, each with its plugin event code. */
    public enum Event {
        RAW_POWER(201), CALCULATED_CADENCE(202), ACCUMULATED_POWER(203), WHEEL_SPEED(204), WHEEL_DISTANCE(205),
        EVENT_TIME(206), REVOLUTIONS(207), CRANK_TORQUE(208), WHEEL_TORQUE(209), TORQUE(210), BALANCE(211),
        CALIBRATION(212), AUTO_ZERO(213), CRANK_PARAMETERS(214);

        public final int code;

        Event(int code) {
            this.code = code;
        }
    }

    public final Map<Event, Object> receivers = new EnumMap<>(Event.class);

    /** Asks for access to a power meter (see {@link a#s}). */
    public static com.dsi.ant.plugins.antplus.pccbase.d I(Context context, int deviceNumber, int searchProximity, a.e resultReceiver, a.d stateReceiver) {
        return a.s(context, deviceNumber, searchProximity, new AntPlusBikePowerPcc(), resultReceiver, stateReceiver);
    }

    public void set(Event event, Object receiver) {
        if (receiver != null) {
            receivers.put(event, receiver);
            z(event.code);
        } else {
            receivers.remove(event);
            B(event.code);
        }
    }

    /** Instantaneous power. */
    public void X(SourceValueReceiver receiver) {
        set(Event.RAW_POWER, receiver);
    }

    /** Instantaneous cadence. */
    public void Y(SourceValueReceiver receiver) {
        set(Event.CALCULATED_CADENCE, receiver);
    }

    /** Accumulated power. */
    public void W(SourceValueReceiver receiver) {
        set(Event.ACCUMULATED_POWER, receiver);
    }

    /** Calculated wheel speed. */
    public void a0(g receiver) {
        set(Event.WHEEL_SPEED, receiver);
    }

    /** Calculated wheel distance. */
    public void Z(f receiver) {
        set(Event.WHEEL_DISTANCE, receiver);
    }

    /** Event count and time. */
    public void i0(EventTimeReceiver receiver) {
        set(Event.EVENT_TIME, receiver);
    }

    /** Revolution count. */
    public void e0(RevolutionReceiver receiver) {
        set(Event.REVOLUTIONS, receiver);
    }

    /** Crank torque page: cadence and accumulated power. */
    public void j0(CrankDataReceiver receiver) {
        set(Event.CRANK_TORQUE, receiver);
    }

    /** Wheel torque page: speed and accumulated distance. */
    public void g0(CrankDataReceiver receiver) {
        set(Event.WHEEL_TORQUE, receiver);
    }

    /** Torque. */
    public void o0(TorqueReceiver receiver) {
        set(Event.TORQUE, receiver);
    }

    /** Left/right pedal power. */
    public void f0(BalanceReceiver receiver) {
        set(Event.BALANCE, receiver);
    }

    /** Calibration messages. */
    public void b0(CalibrationReceiver receiver) {
        set(Event.CALIBRATION, receiver);
    }

    /** Auto-zero status. */
    public void V(AutoZeroReceiver receiver) {
        set(Event.AUTO_ZERO, receiver);
    }

    /** Crank parameters. */
    public void c0(CrankParametersReceiver receiver) {
        set(Event.CRANK_PARAMETERS, receiver);
    }

    @Override
    public int k() {
        return 0;
    }

    @Override
    public Intent l() {
        return new Intent().setComponent(new ComponentName(PLUGIN_PACKAGE, PLUGIN_PACKAGE + ".bikepower.BikePowerService"));
    }
}
