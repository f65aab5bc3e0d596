package unnamed;

/**
 * One of the nodes a LayerFactory builds a RouteNode from; no caller uses a member of its own.
 */
public interface ManeuverNode {
}
