package unnamed;

/**
 * Visitor with one callback for a Notification2 message and one for a MessageReader field.
 */
public interface MessageVisitor {

    boolean acceptMessage(Notification2 message);
    boolean acceptField(MessageReader field);
}
