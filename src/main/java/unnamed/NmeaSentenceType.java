package unnamed;

public class NmeaSentenceType extends MessageDefinition {
    /**
     * Built once in the static block with three fields: a timestamp in seconds, its millisecond
     * part, and the sentence text.
     */
    public static final MessageDefinition nmeaSentence = new MessageDefinition("nmea_sentence",177);

    static {
        nmeaSentence.addField(new SensorProfile("timestamp",253,134,(double)1.0,(double)0.0,"s",false,FieldBaseType.DATE_TIME));
        nmeaSentence.addField(new SensorProfile("timestamp_ms",0,132,(double)1.0,(double)0.0,"ms",false,FieldBaseType.UINT16));
        nmeaSentence.addField(new SensorProfile("sentence",1,7,(double)1.0,(double)0.0,"",false,FieldBaseType.STRING));
    }

    public NmeaSentenceType(MessageDefinition other) {
        super(other);
    }
}
