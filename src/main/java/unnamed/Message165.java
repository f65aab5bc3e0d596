package unnamed;

/**
 * FIT message 165 (accelerometer_data) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message165 extends MessageReader {
    public Message165(MessageReader mesg) {
        super(mesg);
    }
}
