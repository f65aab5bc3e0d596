package unnamed;

/**
 * Visitor with one callback for a DefinitionMessage message and one for a MessageReader field.
 */
public interface MessageVisitor {

    boolean acceptMessage(DefinitionMessage message);
    boolean acceptField(MessageReader field);
}
