/*
 * Builds and sends a change of an activity's sport: changeSportType sets the type, then execute
 * sends it through ActivityRest.updateSportType and the API's execute, which returns the updated
 * Activity.
 */
package com.teldarix.stravazpot.activity.request;

import com.teldarix.stravazpot.activity.api.ActivityAPI;
import com.teldarix.stravazpot.activity.model.Activity;
import com.teldarix.stravazpot.activity.model.ActivitySportType;
import com.teldarix.stravazpot.activity.rest.ActivityRest;

/**
 * Changes an activity's sport.
 */
public class UpdateActivityRequest {
    public final long activityID;
    public final ActivityRest restService;
    public final ActivityAPI api;
    public ActivitySportType sportType;

    public UpdateActivityRequest(long activityID, ActivityRest restService, ActivityAPI api) {
        this.activityID = activityID;
        this.restService = restService;
        this.api = api;
    }

    public UpdateActivityRequest changeSportType(ActivitySportType sportType) {
        this.sportType = sportType;
        return this;
    }

    public Activity execute() {
        // A null sport type is passed as null, so Retrofit leaves the sport_type field out of the
        // form; otherwise the enum's toString text is sent.
        return api.execute(restService.updateSportType(activityID, sportType == null ? null : sportType.toString()));
    }
}
