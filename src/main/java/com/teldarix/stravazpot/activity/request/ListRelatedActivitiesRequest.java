package com.teldarix.stravazpot.activity.request;

import com.teldarix.stravazpot.activity.api.ActivityAPI;
import com.teldarix.stravazpot.activity.model.Activity;
import com.teldarix.stravazpot.activity.rest.ActivityRest;

import java.util.List;

import retrofit2.Call;

/**
 * List related activities helper class
 */
public class ListRelatedActivitiesRequest {

    private final long activityID;
    private final ActivityRest restService;
    private final ActivityAPI api;

    /**
     * Both stay null unless inPage or perPage is called, and are passed to the rest call as null.
     */
    private Integer page;
    private Integer perPage;

    public ListRelatedActivitiesRequest(long activityID, ActivityRest restService, ActivityAPI api) {
        this.activityID = activityID;
        this.restService = restService;
        this.api = api;
    }

    /**
     * Set the activity page to fetch
     * @param page the page number
     * @return this object
     */
    public ListRelatedActivitiesRequest inPage(int page) {
        this.page = page;
        return this;
    }

    /**
     * Set the number of activities per page
     * @param perPage the page size
     * @return this object
     */
    public ListRelatedActivitiesRequest perPage(int perPage) {
        this.perPage = perPage;
        return this;
    }


    /**
     * Execute the request: call the API and return its result
     * @return the list of activities
     */
    public List<Activity> execute() {
        // api.execute returns the list directly, so the calling thread waits for the response.
        Call<List<Activity>> call = restService.getRelatedActivities(activityID, page, perPage);
        return api.execute(call);
    }

}
