/*
 * Creates athlete requests: it builds AthleteRest once from the token-carrying StravaConfig, then
 * hands that interface and itself, as the runner of the call, to each request object it makes.
 */
package com.teldarix.stravazpot.athlete.api;

import com.teldarix.stravazpot.athlete.request.GetTotalsAndStatsRequest;
import com.teldarix.stravazpot.athlete.request.RetrieveCurrentAthleteRequest;
import com.teldarix.stravazpot.athlete.rest.AthleteRest;
import com.teldarix.stravazpot.common.api.StravaAPI;
import com.teldarix.stravazpot.common.api.StravaConfig;

public class AthleteAPI extends StravaAPI {
    public final AthleteRest restService;

    public AthleteAPI(StravaConfig config) {
        super(config);
        // Built once here and passed to every request object this API creates.
        restService = config.create(AthleteRest.class);
    }

    public RetrieveCurrentAthleteRequest retrieveCurrentAthlete() {
        return new RetrieveCurrentAthleteRequest(restService, this);
    }

    public GetTotalsAndStatsRequest getAthleteTotalsAndStats(int athleteID) {
        return new GetTotalsAndStatsRequest(athleteID, restService, this);
    }
}
