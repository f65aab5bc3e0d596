package unnamed;

/**
 * FIT message 202 (exd_data_concept_configuration) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message202 extends MessageReader {
    public Message202(MessageReader mesg) {
        super(mesg);
    }
}
