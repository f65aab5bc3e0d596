package unnamed;

/**
 * FIT message 160 (gps_metadata) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message160 extends MessageReader {
    public Message160(MessageReader mesg) {
        super(mesg);
    }
}
