package unnamed;

import java.util.List;

public abstract class ListWrapper3 {
    /**
     * The value is wrapped in a one-element array, so an array argument becomes a single element.
     */
    public static List asList(Object value){
        return ArrayUtils.toList(new Object[]{value});
    }
}
