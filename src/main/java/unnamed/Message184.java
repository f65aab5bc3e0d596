package unnamed;

/**
 * FIT message 184 (video) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message184 extends MessageReader {
    public Message184(MessageReader mesg) {
        super(mesg);
    }
}
