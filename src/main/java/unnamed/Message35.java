package unnamed;

/**
 * FIT message 35 (software) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message35 extends MessageReader {
    public Message35(MessageReader mesg) {
        super(mesg);
    }
}
