package unnamed;

/**
 * FIT message 150 (segment_point) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message150 extends MessageReader {
    public Message150(MessageReader mesg) {
        super(mesg);
    }
}
