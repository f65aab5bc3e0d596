package unnamed;

import java.util.List;

public abstract class ListWrapper {
    /**
     * Returns a list holding exactly the one given value.
     */
    public static List wrapInList(Object value) {
        return ArrayUtils.toList(new Object[]{value});
    }
}
