package com.teldarix.stravazpot.activity.request;

import com.teldarix.stravazpot.activity.api.KudosAPI;
import com.teldarix.stravazpot.activity.rest.KudosRest;
import com.teldarix.stravazpot.athlete.model.Athlete;

import java.util.List;

import retrofit2.Call;

/**
 * List activity kudoers helper class
 */
public class ListActivityKudoersRequest {

    private final long activityID;
    private final KudosRest restService;
    private final KudosAPI api;

    /**
     * Both stay null unless inPage or perPage is called, and are passed to the rest call as null.
     */
    private Integer page;
    private Integer perPage;

    public ListActivityKudoersRequest(long activityID, KudosRest restService, KudosAPI api) {
        this.activityID = activityID;
        this.restService = restService;
        this.api = api;
    }

    /**
     * Set the page to fetch
     * @param page the page number
     * @return this object
     */
    public ListActivityKudoersRequest inPage(int page) {
        this.page = page;
        return this;
    }

    /**
     * Set the number of athletes per page
     * @param perPage the page size
     * @return this object
     */
    public ListActivityKudoersRequest perPage(int perPage) {
        this.perPage = perPage;
        return this;
    }


    /**
     * Execute the request: call the API and return its result
     * @return the list of athletes
     */
    public List<Athlete> execute() {
        // api.execute returns the list directly, so the calling thread waits for the response.
        Call<List<Athlete>> call = restService.getActivityKudos(activityID, page, perPage);
        return api.execute(call);
    }

}
