package unnamed;

import java.util.List;

public abstract class ListUtils7 {
    /**
     * Wraps the single value in a one-element array and hands it to ArrayUtils2.asList.
     */
    public static List singletonList(Object value) {
        return ArrayUtils2.asList(new Object[]{value});
    }
}
