/*
 * Entry point for sample streams. Each method binds an activity or segment id into a
 * GetStreamsRequest.Source lambda, and the request supplies the comma-joined keys later.
 */
package com.teldarix.stravazpot.stream.api;

import com.teldarix.stravazpot.common.api.StravaAPI;
import com.teldarix.stravazpot.common.api.StravaConfig;
import com.teldarix.stravazpot.stream.request.GetStreamsRequest;
import com.teldarix.stravazpot.stream.rest.StreamRest;

public class StreamAPI extends StravaAPI {
    public final StreamRest restService;

    public StreamAPI(StravaConfig config) {
        super(config);
        restService = config.create(StreamRest.class);
    }

    /**
     * The lambda captures activityID. The HTTP call is only created when GetStreamsRequest.execute
     * passes in the keys.
     */
    public GetStreamsRequest getActivityStreams(long activityID) {
        return new GetStreamsRequest(keys -> restService.getActivityStreams(activityID, keys), this);
    }

    /**
     * Same pattern as for activities, but against the segment endpoint.
     */
    public GetStreamsRequest getSegmentStreams(long segmentID) {
        return new GetStreamsRequest(keys -> restService.getSegmentStreams(segmentID, keys), this);
    }
}
