package unnamed;

/**
 * FIT message 207 (developer_data_id) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message207 extends MessageReader {
    public Message207(MessageReader mesg) {
        super(mesg);
    }
}
