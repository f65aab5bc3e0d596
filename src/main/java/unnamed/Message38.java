package unnamed;

/**
 * FIT message 38 (mesg_capabilities) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message38 extends MessageReader {
    public Message38(MessageReader mesg) {
        super(mesg);
    }
}
