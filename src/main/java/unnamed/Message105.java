package unnamed;

/**
 * FIT message 105 (pad) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message105 extends MessageReader {
    public Message105(MessageReader mesg) {
        super(mesg);
    }
}
