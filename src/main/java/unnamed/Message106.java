package unnamed;

/**
 * FIT message 106 (slave_device) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message106 extends MessageReader {
    public Message106(MessageReader mesg) {
        super(mesg);
    }
}
