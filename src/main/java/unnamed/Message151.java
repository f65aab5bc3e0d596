package unnamed;

/**
 * FIT message 151 (segment_file) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message151 extends MessageReader {
    public Message151(MessageReader mesg) {
        super(mesg);
    }
}
