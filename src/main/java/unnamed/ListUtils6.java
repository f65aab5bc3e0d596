/*
 * Wraps one object, null included, in a single-element array and converts it with
 * ArrayUtils.toList.
 */
package unnamed;

import java.util.List;

public abstract class ListUtils6
{
    public static List singletonList(Object param)
    {
        return ArrayUtils.toList(new Object[]{param});
    }
}
