package unnamed;

/**
 * FIT message 37 (file_capabilities) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message37 extends MessageReader {
    public Message37(MessageReader mesg) {
        super(mesg);
    }
}
