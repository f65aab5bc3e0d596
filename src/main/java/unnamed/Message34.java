package unnamed;

/**
 * FIT message 34 (activity) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message34 extends MessageReader {
    public Message34(MessageReader mesg) {
        super(mesg);
    }
}
