/*
 * Entry point for route calls. It builds the RouteRest service once from the config and hands out
 * request objects. Each request object carries that service and this API, and the inherited
 * execute runs its call.
 */
package com.teldarix.stravazpot.route.api;

import com.teldarix.stravazpot.common.api.StravaAPI;
import com.teldarix.stravazpot.common.api.StravaConfig;
import com.teldarix.stravazpot.route.request.DownloadRouteRequest;
import com.teldarix.stravazpot.route.request.ListRoutesRequest;
import com.teldarix.stravazpot.route.rest.RouteRest;

public class RouteAPI extends StravaAPI {
    public final RouteRest restService;

    public RouteAPI(StravaConfig config) {
        super(config);
        restService = config.create(RouteRest.class);
    }

    public ListRoutesRequest listRoutes(long athleteID) {
        return new ListRoutesRequest(athleteID, restService, this);
    }

    /**
     * Only builds the request. Nothing is downloaded or written to path until execute is called on
     * it.
     */
    public DownloadRouteRequest downloadRoute(long routeID, String path) {
        return new DownloadRouteRequest(routeID, path, restService, this);
    }
}
