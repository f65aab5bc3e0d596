package unnamed;

/**
 * FIT message 145 (memo_glob) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message145 extends MessageReader {
    public Message145(MessageReader mesg) {
        super(mesg);
    }
}
