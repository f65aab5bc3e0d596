/*
 * Fetches the athlete whose token the StravaConfig carries by running
 * AthleteRest.getCurrentAthlete through AthleteAPI.execute; the call takes no parameters because
 * the athlete comes from the token.
 */
package com.teldarix.stravazpot.athlete.request;

import com.teldarix.stravazpot.athlete.api.AthleteAPI;
import com.teldarix.stravazpot.athlete.model.Athlete;
import com.teldarix.stravazpot.athlete.rest.AthleteRest;

/**
 * Gets the athlete the token belongs to.
 */
public class RetrieveCurrentAthleteRequest {
    public final AthleteRest restService;
    public final AthleteAPI api;

    public RetrieveCurrentAthleteRequest(AthleteRest restService, AthleteAPI api) {
        this.restService = restService;
        this.api = api;
    }

    public Athlete execute() {
        return api.execute(restService.getCurrentAthlete());
    }
}
