/*
 * Kotlin property reference that splits a flags int into two bits. Bit 1 becomes
 * CallableReference's last constructor flag, and bit 2 marks a synthetic Java property. For
 * synthetic Java properties, compute returns this reference, getReflected throws and toString
 * falls back to fixed text; otherwise all three go through the superclass's computed callable.
 */
package unnamed;

import kotlin.jvm.internal.CallableReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KCallable;
import kotlin.reflect.KProperty;

public abstract class SyntheticPropertyReference extends CallableReference implements KProperty {
    public final boolean syntheticJava;

    public SyntheticPropertyReference(Object receiver, Class owner, String name, String signature, int syntheticFlags) {
        // For example, syntheticFlags=3 sets both flags, while syntheticFlags=2 sets only
        // syntheticJava.
        super(receiver, owner, name, signature, (syntheticFlags & 1) == 1);
        this.syntheticJava = (syntheticFlags & 2) == 2;
    }

    @Override
    public KProperty getReflected() {
        if (this.syntheticJava) {
            throw new UnsupportedOperationException("Kotlin reflection is not yet supported for synthetic Java properties");
        }
        return (KProperty) super.getReflected();
    }

    @Override
    public KCallable compute() {
        return this.syntheticJava ? this : super.compute();
    }

    @Override
    public boolean equals(Object other) {
        if (other != this) {
            if (other instanceof SyntheticPropertyReference) {
                SyntheticPropertyReference p = (SyntheticPropertyReference) other;
                // Two references are equal when owner, name, signature and bound receiver all
                // match; any other KProperty is compared with this reference's computed target.
                return getOwner().equals(p.getOwner()) && getName().equals(p.getName()) && getSignature().equals(p.getSignature()) && Intrinsics.areEqual(getBoundReceiver(), p.getBoundReceiver());
            } else if (other instanceof KProperty)
                return other.equals(compute());
            else
                return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The bound receiver is left out of the hash; references that are equal still hash alike
        // because equals requires the other three fields to match.
        return (getOwner().hashCode() * 31 + getName().hashCode()) * 31 + getSignature().hashCode();
    }

    @Override
    public String toString() {
        KCallable reflected = this.compute();
        if (reflected != this) {
            return reflected.toString();
        }
        return "property " + getName() + " (Kotlin reflection is not available)";
    }
}
