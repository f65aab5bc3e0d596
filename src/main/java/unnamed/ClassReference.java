package unnamed;

import kotlin.jvm.internal.Intrinsics;

public final class ClassReference implements ClassProvider {

    public final Class jClass;
    public final String moduleName;

    /**
     * Creates a new instance wrapping a Java class object with the given module name.
     */
    public ClassReference (Class jClass, String moduleName){
        // Both arguments are checked for null before anything is stored.
        Intrinsics.checkNotNullParameter(jClass,"jClass");
        Intrinsics.checkNotNullParameter(moduleName,"moduleName");
        this.jClass = jClass;
        this.moduleName = moduleName;
    }

    @Override
    public Class getType() {
        return jClass;
    }

    /**
     * Equal when the other object wraps an equal class.
     */
    @Override
    public boolean equals(Object o) {
        // moduleName is ignored, which matches hashCode, so references to one class with different
        // module names are equal.
        return o instanceof ClassReference && Intrinsics.areEqual(getType(),((ClassReference)o).getType());
    }

    /**
     * Returns a hash code value for the object.
     */
    @Override
    public int hashCode() {
        return getType().hashCode();
    }

    /**
     * Returns a string representation of the object.
     */
    @Override
    public String toString() {
        return getType().toString() + " (Kotlin reflection is not available)";
    }

}
