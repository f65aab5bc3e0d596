package unnamed;

/**
 * FIT message 18 (session) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message18 extends MessageReader {
    public Message18(MessageReader mesg) {
        super(mesg);
    }
}
