package unnamed;

/**
 * FIT message 7 (zones_target) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message7 extends MessageReader {
    public Message7(MessageReader mesg) {
        super(mesg);
    }
}
