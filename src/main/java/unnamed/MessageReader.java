package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One FIT message: its profile name, its global number and the fields decoded for it. The typed
 * message classes wrap one of these and read their fields by number.
 */
public class MessageReader {
    /** Sub-field index that selects the field itself rather than one of its sub-fields. */
    public static final int MAIN_FIELD = 65535;

    public final String name;
    public final int num;
    public final ArrayList<SensorProfile> fields = new ArrayList<>();
    /** The local message type it was read under; 0 for messages not read from a file. */
    public int localNum;

    public MessageReader(String name, int num) {
        this.name = name;
        this.num = num;
    }

    /**
     * Copies name, number and fields (with their values) of mesg; null gives an empty message of
     * the invalid number 0xFFFF.
     */
    public MessageReader(MessageReader mesg) {
        if (mesg == null) {
            this.name = "unknown";
            this.num = 0xFFFF;
            return;
        }
        this.name = mesg.name;
        this.num = mesg.num;
        this.localNum = mesg.localNum;
        for (SensorProfile f : mesg.fields) {
            fields.add(new SensorProfile(f));
        }
    }

    public String getName() {
        return name;
    }

    /** The global message number. */
    public int type() {
        return num;
    }

    public void addField(SensorProfile field) {
        fields.add(field);
    }

    public List<SensorProfile> getFields() {
        return fields;
    }

    /** The field with the given field number, or null when the message has none. */
    public SensorProfile getField(int fieldNum) {
        for (SensorProfile f : fields) {
            if (f.typeCode == fieldNum) return f;
        }
        return null;
    }

    public Long readLong(int fieldNum, int index, int subField) {
        SensorProfile f = getField(fieldNum);
        return f == null ? null : f.getLong(index, subField);
    }

    public Integer readInteger(int fieldNum, int index, int subField) {
        Long v = readLong(fieldNum, index, subField);
        return v == null ? null : v.intValue();
    }

    public Short readShort(int fieldNum, int index, int subField) {
        Long v = readLong(fieldNum, index, subField);
        return v == null ? null : v.shortValue();
    }

    public Byte readByte(int fieldNum, int index, int subField) {
        Long v = readLong(fieldNum, index, subField);
        return v == null ? null : v.byteValue();
    }

    /** The value with the field's scale and offset applied. */
    public Float readFloat(int fieldNum, int index, int subField) {
        SensorProfile f = getField(fieldNum);
        Double v = f == null ? null : f.getDouble(index);
        return v == null ? null : v.floatValue();
    }

    public String readString(int fieldNum, int index, int subField) {
        SensorProfile f = getField(fieldNum);
        return f == null ? null : f.getString(index);
    }
}
