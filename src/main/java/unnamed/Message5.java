package unnamed;

/**
 * FIT message 5 (sdm_profile) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message5 extends MessageReader {
    public Message5(MessageReader mesg) {
        super(mesg);
    }
}
