package unnamed;

/**
 * FIT message 201 (exd_data_field_configuration) as handed to its listeners; its fields are read through
 * MessageReader.
 */
public class Message201 extends MessageReader {
    public Message201(MessageReader mesg) {
        super(mesg);
    }
}
