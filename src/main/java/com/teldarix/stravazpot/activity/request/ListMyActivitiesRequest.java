package com.teldarix.stravazpot.activity.request;

import com.teldarix.stravazpot.activity.api.ActivityAPI;
import com.teldarix.stravazpot.activity.model.Activity;
import com.teldarix.stravazpot.activity.rest.ActivityRest;
import com.teldarix.stravazpot.common.model.Time;

import java.util.List;

/**
 * One page of the athlete's activities, optionally between two moments.
 */
public class ListMyActivitiesRequest {
    public final ActivityRest restService;
    public final ActivityAPI api;
    public Integer before;
    public Integer after;
    public Integer page;
    public Integer perPage;

    public ListMyActivitiesRequest(ActivityRest restService, ActivityAPI api) {
        this.restService = restService;
        this.api = api;
    }

    /** Only activities that started before this moment (seconds since 1970). */
    public ListMyActivitiesRequest before(Time time) {
        this.before = time.getSeconds();
        return this;
    }

    /** Only activities that started after this moment (seconds since 1970). */
    public ListMyActivitiesRequest after(Time time) {
        this.after = time.getSeconds();
        return this;
    }

    public ListMyActivitiesRequest inPage(int page) {
        this.page = page;
        return this;
    }

    public ListMyActivitiesRequest perPage(int perPage) {
        this.perPage = perPage;
        return this;
    }

    public List<Activity> execute() {
        return api.execute(restService.getMyActivities(before, after, page, perPage));
    }
}
