/*
 * A reflective function for a property: invoking it on a target reads the value through get, and
 * its reflected type comes from ReflectionHelper.
 */
package unnamed;

public abstract class PropertyReference extends ReflectiveFunction implements LayerCallbacks {
    public PropertyReference(Object scope, Class owner, String name, String signature, int paramCount) {
        super(scope, owner, name, signature, paramCount);
    }

    @Override
    public ReflectedMember computeReflected() {
        return ReflectionHelper.typeOf(this);
    }

    @Override
    public Object invoke(Object target) {
        return get(target);
    }

    /**
     * The reflected object must implement LayerCallbacks, or this cast throws ClassCastException.
     */
    @Override
    public MethodAccessor.ReflectionResult getReflectionResult() {
        return ((LayerCallbacks) getReflected()).getReflectionResult();
    }
}
