package unnamed;

/**
 * FIT message 10 (met_zone) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message10 extends MessageReader {
    public Message10(MessageReader mesg) {
        super(mesg);
    }
}
