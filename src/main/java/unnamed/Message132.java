package unnamed;

/**
 * FIT message 132 (hr) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message132 extends MessageReader {
    public Message132(MessageReader mesg) {
        super(mesg);
    }
}
