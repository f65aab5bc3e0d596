package unnamed;

/**
 * FIT message 164 (gyroscope_data) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message164 extends MessageReader {
    public Message164(MessageReader mesg) {
        super(mesg);
    }
}
