package unnamed;

/**
 * FIT message 21 (event) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message21 extends MessageReader {
    public Message21(MessageReader mesg) {
        super(mesg);
    }
}
