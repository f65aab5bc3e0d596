package unnamed;

/**
 * FIT message 4 (hrm_profile) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message4 extends MessageReader {
    public Message4(MessageReader mesg) {
        super(mesg);
    }
}
