package unnamed;

/**
 * FIT message 15 (goal) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message15 extends MessageReader {
    public Message15(MessageReader mesg) {
        super(mesg);
    }
}
