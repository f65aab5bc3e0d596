package unnamed;

/**
 * FIT message 148 (segment_id) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message148 extends MessageReader {
    public Message148(MessageReader mesg) {
        super(mesg);
    }
}
