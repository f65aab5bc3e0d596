package unnamed;

/**
 * FIT message 142 (segment_lap) as handed to its listeners; its fields are read through MessageReader.
 */
public class MetadataMessage extends MessageReader {
    public MetadataMessage(MessageReader mesg) {
        super(mesg);
    }
}
