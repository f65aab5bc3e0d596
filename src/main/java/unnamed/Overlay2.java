package unnamed;

/**
 * Adds no members of its own beyond ReflectedMember.
 */
public interface Overlay2 extends ReflectedMember {
}
