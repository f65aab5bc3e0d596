/*
 * Declares one method that builds a RouteNode from maneuver nodes and a parent.
 */
package unnamed;

import java.util.List;

public interface LayerFactory {

    RouteNode create(List<ManeuverNode> data, NodeParent parent);

}
