package unnamed;

import java.util.ArrayList;

/**
 * The routes a route search returned, in the order the server sent them.
 */
public class RouteList extends ArrayList<WaymarkSymbol> {

    public void addRoute(WaymarkSymbol route) {
        add(route);
    }
}
