package unnamed;

import android.graphics.Typeface;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TypefaceFactory extends BaseTypefaceFactory {
    @Override
    public Typeface createTypeface(Object familyName) {
        try {
            Object families = Array.newInstance(familyClass, 1);
            Array.set(families, 0, familyName);
            // The single family is wrapped in a one-element array of familyClass, matching the
            // parameter type used in the lookup.
            return (Typeface) createMethod.invoke(null, families, "sans-serif", -1, -1);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Reflection failures are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Method findCreateMethod(Class cls) throws NoSuchMethodException {
        // The method is found by reflection, and setAccessible allows calling it when it is not
        // public.
        Method method = Typeface.class.getDeclaredMethod("createFromFamiliesWithDefault", Array.newInstance(cls, 1).getClass(), String.class, int.class, int.class);
        method.setAccessible(true);
        return method;
    }
}
