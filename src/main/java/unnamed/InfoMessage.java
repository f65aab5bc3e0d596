package unnamed;

/**
 * FIT message 55 (monitoring) as handed to its listeners; its fields are read through MessageReader.
 */
public class InfoMessage extends MessageReader {
    public InfoMessage(MessageReader mesg) {
        super(mesg);
    }
}
