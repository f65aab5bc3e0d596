package unnamed;

/**
 * FIT message 103 (monitoring_info) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message103 extends MessageReader {
    public Message103(MessageReader mesg) {
        super(mesg);
    }
}
