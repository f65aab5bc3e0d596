package unnamed;

/**
 * FIT message 8 (hr_zone) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message8 extends MessageReader {
    public Message8(MessageReader mesg) {
        super(mesg);
    }
}
