package unnamed;

/**
 * FIT message 131 (cadence_zone) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message131 extends MessageReader {
    public Message131(MessageReader mesg) {
        super(mesg);
    }
}
