/*
 * Callback that is handed a RouteReply through onRouteReceived.
 */
package unnamed;

public interface RouteListener {
    void onRouteReceived(RouteReply route);
}
