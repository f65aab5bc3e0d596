package unnamed;

/**
 * FIT message 80 (ant_rx) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message80 extends MessageReader {
    public Message80(MessageReader mesg) {
        super(mesg);
    }
}
