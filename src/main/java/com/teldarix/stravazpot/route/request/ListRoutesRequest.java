/*
 * Builds one paged request for an athlete's routes. inPage and perPage may be chained in any order
 * before execute. Execute sends the call through the shared RouteRest and runs it with the API's
 * execute.
 */
package com.teldarix.stravazpot.route.request;

import com.teldarix.stravazpot.route.api.RouteAPI;
import com.teldarix.stravazpot.route.model.Route;
import com.teldarix.stravazpot.route.rest.RouteRest;

import java.util.List;

/**
 * One page of an athlete's routes.
 */
public class ListRoutesRequest {
    public final long athleteID;
    public final RouteRest restService;
    public final RouteAPI api;
    /**
     * Null until set. Retrofit then leaves the query parameter out, and the server's default
     * paging applies.
     */
    public Integer page;
    public Integer perPage;

    public ListRoutesRequest(long athleteID, RouteRest restService, RouteAPI api) {
        this.athleteID = athleteID;
        this.restService = restService;
        this.api = api;
    }

    public ListRoutesRequest inPage(int page) {
        this.page = page;
        return this;
    }

    public ListRoutesRequest perPage(int perPage) {
        this.perPage = perPage;
        return this;
    }

    /**
     * Can be called again. Each call makes a fresh Retrofit Call with the current page values.
     */
    public List<Route> execute() {
        return api.execute(restService.listRoutes(athleteID, page, perPage));
    }
}
