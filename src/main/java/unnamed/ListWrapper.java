/*
 * Both methods return a list built from a one-element array holding the given value.
 */
package unnamed;

import java.util.List;

public abstract class ListWrapper {
    public static List wrapInList(Object value) {
        return ArrayUtils.toList(new Object[]{value});
    }

    public static List asList(Object value){
        return ArrayUtils.toList(new Object[]{value});
    }
}
