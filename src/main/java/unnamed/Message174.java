package unnamed;

/**
 * FIT message 174 (obdii_data) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message174 extends MessageReader {
    public Message174(MessageReader mesg) {
        super(mesg);
    }
}
