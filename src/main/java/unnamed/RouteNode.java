/*
 * RouteNode is a child node that also lists and indexes its own children.
 */
package unnamed;

import java.util.List;

public interface RouteNode extends ChildNode{
    List children();
    ChildNode getChildAt( int index);
}
