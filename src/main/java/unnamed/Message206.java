package unnamed;

/**
 * FIT message 206 (field_description) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message206 extends MessageReader {
    public Message206(MessageReader mesg) {
        super(mesg);
    }
}
