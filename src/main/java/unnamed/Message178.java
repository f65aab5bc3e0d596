package unnamed;

/**
 * FIT message 178 (aviation_attitude) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message178 extends MessageReader {
    public Message178(MessageReader mesg) {
        super(mesg);
    }
}
