package unnamed;

/**
 * FIT message 127 (connectivity) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message127 extends MessageReader {
    public Message127(MessageReader mesg) {
        super(mesg);
    }
}
