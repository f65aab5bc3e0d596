package unnamed;

/**
 * FIT message 28 (schedule) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message28 extends MessageReader {
    public Message28(MessageReader mesg) {
        super(mesg);
    }
}
