/*
 * Creates a Typeface from a single font family by calling Typeface's hidden
 * createFromFamiliesWithDefault through reflection, with "sans-serif" as the default family and -1
 * for both int arguments. obtainCreateFromFamiliesWithDefaultMethod finds and opens that method,
 * and createFromFamiliesWithDefault invokes it. Reflection failures are rethrown as
 * RuntimeException.
 */
package unnamed;

import android.graphics.Typeface;

import androidx.core.graphics.TypefaceCompatApi26Impl;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class TypefaceFactory extends TypefaceCompatApi26Impl {
    @Override
    public Typeface createFromFamiliesWithDefault(Object familyName) {
        try {
            Object families = Array.newInstance(mFontFamily, 1);
            Array.set(families, 0, familyName);
            // The single family is wrapped in a one-element array of mFontFamily, matching the
            // parameter type used in the lookup.
            return (Typeface) mCreateFromFamiliesWithDefault.invoke(null, families, "sans-serif", -1, -1);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Method obtainCreateFromFamiliesWithDefaultMethod(Class cls) throws NoSuchMethodException {
        // Matches a signature with a one-element array of the family class, a String and two ints.
        Method method = Typeface.class.getDeclaredMethod("createFromFamiliesWithDefault", Array.newInstance(cls, 1).getClass(), String.class, int.class, int.class);
        method.setAccessible(true);
        return method;
    }
}
