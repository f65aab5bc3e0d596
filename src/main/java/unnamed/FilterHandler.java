package unnamed;

/**
 * A component attached to a FIT sub-field (SubField.addHandler); this copy of the profile defines
 * none, so the type carries no members.
 */
public interface FilterHandler {
}
