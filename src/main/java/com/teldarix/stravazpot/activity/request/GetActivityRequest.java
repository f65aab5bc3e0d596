package com.teldarix.stravazpot.activity.request;

import com.teldarix.stravazpot.activity.api.ActivityAPI;
import com.teldarix.stravazpot.activity.model.Activity;
import com.teldarix.stravazpot.activity.rest.ActivityRest;

import retrofit2.Call;

/**
 * Get activity request helper class
 */
public class GetActivityRequest {

    private final long activityID;
    private final ActivityRest restService;
    private final ActivityAPI api;

    /**
     * Stays null unless includeAllEfforts is called, and is then passed to the rest call as null.
     */
    private Boolean includeAllEfforts;

    public GetActivityRequest(long activityID, ActivityRest restService, ActivityAPI api) {
        this.activityID = activityID;
        this.restService = restService;
        this.api = api;
    }

    /**
     * Include all efforts
     * @param include whether all efforts are requested
     * @return this object
     */
    public GetActivityRequest includeAllEfforts(boolean include) {
        this.includeAllEfforts = include;
        return this;
    }

    /**
     * Execute the request: call the API and return its result
     * @return the requested activity
     */
    public Activity execute() {
        // api.execute returns the result directly, so the caller waits for the response.
        Call<Activity> call = restService.getActivity(activityID, includeAllEfforts);
        return api.execute(call);
    }

}
