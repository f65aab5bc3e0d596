package unnamed;

/**
 * FIT message 82 (ant_channel_id) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message82 extends MessageReader {
    public Message82(MessageReader mesg) {
        super(mesg);
    }
}
