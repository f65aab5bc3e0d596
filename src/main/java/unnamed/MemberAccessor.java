/*
 * Abstract subclass that only passes receiver, owner, name, signature and flags to its superclass
 * constructor.
 */
package unnamed;

public abstract class MemberAccessor extends SyntheticPropertyReference {

    public MemberAccessor(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }
}
