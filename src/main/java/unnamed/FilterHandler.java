package unnamed;

/**
 * A component attached to a FIT sub-field (Filter2.addHandler); this copy of the profile defines
 * none, so the type carries no members.
 */
public interface FilterHandler {
}
