/*
 * Hands out request objects for activity calls. The constructor asks the config for an
 * ActivityRest implementation once. Each method wraps that shared service, this API and an
 * activity id where one is needed into a new request, and nothing is sent from here.
 */
package com.teldarix.stravazpot.activity.api;

import com.teldarix.stravazpot.activity.request.GetActivityRequest;
import com.teldarix.stravazpot.activity.request.ListMyActivitiesRequest;
import com.teldarix.stravazpot.activity.request.ListRelatedActivitiesRequest;
import com.teldarix.stravazpot.activity.request.UpdateActivityRequest;
import com.teldarix.stravazpot.activity.rest.ActivityRest;
import com.teldarix.stravazpot.common.api.StravaAPI;
import com.teldarix.stravazpot.common.api.StravaConfig;

public class ActivityAPI extends StravaAPI {
    public final ActivityRest restService;

    public ActivityAPI(StravaConfig config) {
        super(config);
        // Created once per API object and shared by every request it returns.
        restService = config.create(ActivityRest.class);
    }

    /**
     * Each call returns a new request, and nothing is cached between calls.
     */
    public GetActivityRequest getActivity(long id) {
        return new GetActivityRequest(id, restService, this);
    }

    public ListMyActivitiesRequest listMyActivities() {
        return new ListMyActivitiesRequest(restService, this);
    }

    public ListRelatedActivitiesRequest listRelatedActivities(long id) {
        return new ListRelatedActivitiesRequest(id, restService, this);
    }

    public UpdateActivityRequest updateActivity(long id) {
        return new UpdateActivityRequest(id, restService, this);
    }
}
