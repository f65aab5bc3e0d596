package unnamed;

/**
 * FIT message 177 (nmea_sentence) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message177 extends MessageReader {
    public Message177(MessageReader mesg) {
        super(mesg);
    }
}
