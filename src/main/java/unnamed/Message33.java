package unnamed;

/**
 * FIT message 33 (totals) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message33 extends MessageReader {
    public Message33(MessageReader mesg) {
        super(mesg);
    }
}
