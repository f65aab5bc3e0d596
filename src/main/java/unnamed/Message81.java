package unnamed;

/**
 * FIT message 81 (ant_tx) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message81 extends MessageReader {
    public Message81(MessageReader mesg) {
        super(mesg);
    }
}
