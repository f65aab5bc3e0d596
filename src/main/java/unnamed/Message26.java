package unnamed;

/**
 * FIT message 26 (workout) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message26 extends MessageReader {
    public Message26(MessageReader mesg) {
        super(mesg);
    }
}
