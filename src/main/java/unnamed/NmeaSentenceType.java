/*
 * Declares a static message definition with three fields, added in a static block, and a
 * constructor that copies another definition.
 */
package unnamed;

public class NmeaSentenceType extends MessageReader {
    public static final MessageReader nmeaSentence = new MessageReader("nmea_sentence",177);

    static {
        nmeaSentence.addField(new SensorProfile("timestamp",253,134,1.0,0.0,"s",false,ValueType.DATE_TIME));
        nmeaSentence.addField(new SensorProfile("timestamp_ms",0,132,1.0,0.0,"ms",false,ValueType.UINT16));
        nmeaSentence.addField(new SensorProfile("sentence",1,7,1.0,0.0,"",false,ValueType.STRING));
    }

    public NmeaSentenceType(MessageReader other) {
        super(other);
    }
}
