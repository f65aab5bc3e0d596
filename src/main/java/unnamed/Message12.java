package unnamed;

/**
 * FIT message 12 (sport) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message12 extends MessageReader {
    public Message12(MessageReader mesg) {
        super(mesg);
    }
}
