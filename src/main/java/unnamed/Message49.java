package unnamed;

/**
 * FIT message 49 (file_creator) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message49 extends MessageReader {
    public Message49(MessageReader mesg) {
        super(mesg);
    }
}
