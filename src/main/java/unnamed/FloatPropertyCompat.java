/*
 * Abstract float getter and setter tagged with a property name. The factory adapts an
 * android.util.FloatProperty by forwarding getValue and setValue to it.
 */
package unnamed;

import android.util.FloatProperty;

public abstract class FloatPropertyCompat {
    final String mPropertyName;

    public FloatPropertyCompat(String name) {
        this.mPropertyName = name;
    }

    public abstract float getValue(Object object);

    public abstract void setValue(Object object, float value);

    /**
     * The casts to T are unchecked, so callers must pass objects of the property's target type.
     */
    public static <T> FloatPropertyCompat createFloatPropertyCompat(FloatProperty<T> property) {
        return new FloatPropertyCompat(property.getName()) {
            @Override
            public float getValue(Object object) {
                return property.get((T) object);
            }

            @Override
            public void setValue(Object object, float value) {
                property.setValue((T) object, value);
            }
        };
    }
}
