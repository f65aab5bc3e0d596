package unnamed;

/**
 * FIT message 208 (magnetometer_data) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message208 extends MessageReader {
    public Message208(MessageReader mesg) {
        super(mesg);
    }
}
