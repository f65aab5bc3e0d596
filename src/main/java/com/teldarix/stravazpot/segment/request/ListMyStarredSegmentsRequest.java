/*
 * Builds one paged request for the athlete's starred segments. The optional page settings are
 * chained before execute. Execute makes the call through the shared SegmentRest and runs it with
 * the API's execute.
 */
package com.teldarix.stravazpot.segment.request;

import com.teldarix.stravazpot.segment.api.SegmentAPI;
import com.teldarix.stravazpot.segment.model.Segment;
import com.teldarix.stravazpot.segment.rest.SegmentRest;

import java.util.List;

/**
 * One page of the segments the athlete starred.
 */
public class ListMyStarredSegmentsRequest {
    public final SegmentRest restService;
    public final SegmentAPI api;
    /**
     * A null page or perPage is left out of the query, so the server's defaults apply.
     */
    public Integer page;
    public Integer perPage;

    public ListMyStarredSegmentsRequest(SegmentRest restService, SegmentAPI api) {
        this.restService = restService;
        this.api = api;
    }

    public ListMyStarredSegmentsRequest inPage(int page) {
        this.page = page;
        return this;
    }

    public ListMyStarredSegmentsRequest perPage(int perPage) {
        this.perPage = perPage;
        return this;
    }

    /**
     * Every call builds a new Retrofit Call from the current page settings.
     */
    public List<Segment> execute() {
        return api.execute(restService.listMyStarredSegments(page, perPage));
    }
}
