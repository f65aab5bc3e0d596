package unnamed;

/**
 * FIT message 0 (file_id) as handed to its listeners; its fields are read through MessageReader.
 */
public class StartMessage extends MessageReader {
    public StartMessage(MessageReader mesg) {
        super(mesg);
    }
}
