package unnamed;

/**
 * FIT message 101 (length) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message101 extends MessageReader {
    public Message101(MessageReader mesg) {
        super(mesg);
    }
}
