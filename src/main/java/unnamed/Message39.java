package unnamed;

/**
 * FIT message 39 (field_capabilities) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message39 extends MessageReader {
    public Message39(MessageReader mesg) {
        super(mesg);
    }
}
