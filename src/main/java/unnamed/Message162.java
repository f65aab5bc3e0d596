package unnamed;

/**
 * FIT message 162 (timestamp_correlation) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message162 extends MessageReader {
    public Message162(MessageReader mesg) {
        super(mesg);
    }
}
