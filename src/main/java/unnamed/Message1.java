package unnamed;

/**
 * FIT message 1 (capabilities) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message1 extends MessageReader {
    public Message1(MessageReader mesg) {
        super(mesg);
    }
}
