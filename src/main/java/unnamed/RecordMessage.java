/*
 * Reads the fields of a decoded FIT record message by field number. The static RECORD definition
 * gives each field its number, scale, offset, units and value type. Every getter asks for field
 * index 0 of the main field.
 */
package unnamed;

/**
 * FIT message 20 (record): one sample of position, altitude, speed and sensor readings. Getters
 * return null for fields the file did not carry.
 */
public class RecordMessage extends MessageReader {
    public static final MessageReader RECORD = new MessageReader("record", 20);

    static {
        RECORD.addField(new SensorProfile("timestamp", 253, 134, 1.0, 0.0, "s", false, ValueType.DATE_TIME));
        RECORD.addField(new SensorProfile("position_lat", 0, 133, 1.0, 0.0, "semicircles", false, ValueType.SINT32));
        RECORD.addField(new SensorProfile("position_long", 1, 133, 1.0, 0.0, "semicircles", false, ValueType.SINT32));
        // Under FIT's rule value = raw / scale − offset, a raw altitude of 3000 gives 3000 / 5 −
        // 500 = 100 m.
        RECORD.addField(new SensorProfile("altitude", 2, 132, 5.0, 500.0, "m", false, ValueType.UINT16));
        RECORD.addField(new SensorProfile("heart_rate", 3, 2, 1.0, 0.0, "bpm", false, ValueType.UINT8));
        RECORD.addField(new SensorProfile("cadence", 4, 2, 1.0, 0.0, "rpm", false, ValueType.UINT8));
        // With a scale of 1000, a raw speed of 5000 is 5 m/s.
        RECORD.addField(new SensorProfile("speed", 6, 132, 1000.0, 0.0, "m/s", false, ValueType.UINT16));
        RECORD.addField(new SensorProfile("power", 7, 132, 1.0, 0.0, "watts", false, ValueType.UINT16));
        RECORD.addField(new SensorProfile("temperature", 13, 1, 1.0, 0.0, "C", false, ValueType.SINT8));
    }

    public RecordMessage(MessageReader mesg) {
        super(mesg);
    }

    public GpsTime getTimestamp() {
        Long t = readLong(253, 0, MAIN_FIELD);
        // A timestamp is wrapped in GpsTime only when the field is present.
        return t == null ? null : new GpsTime(t);
    }

    /** Semicircles. */
    public Integer getLatitude() {
        // Degrees = semicircles × 180 / 2³¹.
        return readInteger(0, 0, MAIN_FIELD);
    }

    public Integer getLongitude() {
        return readInteger(1, 0, MAIN_FIELD);
    }

    /** Metres. */
    public Float getAltitude() {
        return readFloat(2, 0, MAIN_FIELD);
    }

    public Short getHeartRate() {
        return readShort(3, 0, MAIN_FIELD);
    }

    public Short getCadence() {
        return readShort(4, 0, MAIN_FIELD);
    }

    /** Metres per second. */
    public Float getSpeed() {
        return readFloat(6, 0, MAIN_FIELD);
    }

    public Integer getPower() {
        return readInteger(7, 0, MAIN_FIELD);
    }

    public Byte getTemperature() {
        return readByte(13, 0, MAIN_FIELD);
    }
}
