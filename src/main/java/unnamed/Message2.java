package unnamed;

/**
 * FIT message 2 (device_settings) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message2 extends MessageReader {
    public Message2(MessageReader mesg) {
        super(mesg);
    }
}
