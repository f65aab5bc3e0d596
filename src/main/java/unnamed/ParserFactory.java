/*
 * Factory interface whose create builds a ChildNode from an ItemHolder and a raw List.
 */
package unnamed;

import java.util.List;

public interface ParserFactory
{
    ChildNode create(ItemHolder p0, List p1);
}
