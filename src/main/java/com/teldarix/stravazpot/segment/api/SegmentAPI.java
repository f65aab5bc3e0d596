/*
 * Entry point for segment calls. It builds SegmentRest from the config and returns request objects
 * that carry that service and this API for running the call.
 */
package com.teldarix.stravazpot.segment.api;

import com.teldarix.stravazpot.common.api.StravaAPI;
import com.teldarix.stravazpot.common.api.StravaConfig;
import com.teldarix.stravazpot.segment.request.ListMyStarredSegmentsRequest;
import com.teldarix.stravazpot.segment.rest.SegmentRest;

public class SegmentAPI extends StravaAPI {
    public final SegmentRest restService;

    public SegmentAPI(StravaConfig config) {
        super(config);
        restService = config.create(SegmentRest.class);
    }

    public ListMyStarredSegmentsRequest listMyStarredSegments() {
        return new ListMyStarredSegmentsRequest(restService, this);
    }
}
