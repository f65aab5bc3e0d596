package unnamed;

/**
 * FIT message 78 (hrv) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message78 extends MessageReader {
    public Message78(MessageReader mesg) {
        super(mesg);
    }
}
