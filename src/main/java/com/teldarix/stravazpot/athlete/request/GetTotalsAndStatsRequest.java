/*
 * Holds an athlete id and, on execute, fetches that athlete's Stats through
 * AthleteRest.getAthleteStats, letting AthleteAPI.execute run the call and turn failures into
 * exceptions.
 */
package com.teldarix.stravazpot.athlete.request;

import com.teldarix.stravazpot.athlete.api.AthleteAPI;
import com.teldarix.stravazpot.athlete.model.Stats;
import com.teldarix.stravazpot.athlete.rest.AthleteRest;

/**
 * Gets an athlete's totals.
 */
public class GetTotalsAndStatsRequest {
    public final int athleteID;
    public final AthleteRest restService;
    public final AthleteAPI api;

    public GetTotalsAndStatsRequest(int athleteID, AthleteRest restService, AthleteAPI api) {
        this.athleteID = athleteID;
        this.restService = restService;
        this.api = api;
    }

    public Stats execute() {
        // Blocks the calling thread until the answer arrives.
        return api.execute(restService.getAthleteStats(athleteID));
    }
}
