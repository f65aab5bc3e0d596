package unnamed;

/**
 * FIT message 72 (training_file) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message72 extends MessageReader {
    public Message72(MessageReader mesg) {
        super(mesg);
    }
}
