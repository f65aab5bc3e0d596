package unnamed;

/**
 * FIT message 19 (lap) as handed to its listeners; its fields are read through MessageReader.
 */
public class ChangeEvent extends MessageReader {
    public ChangeEvent(MessageReader mesg) {
        super(mesg);
    }
}
