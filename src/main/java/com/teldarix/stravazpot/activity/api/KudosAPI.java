/*
 * Same pattern for kudos: the constructor gets a KudosRest from the config, and
 * listActivityKudoers binds an activity id, that service and this API into a new request.
 */
package com.teldarix.stravazpot.activity.api;

import com.teldarix.stravazpot.activity.request.ListActivityKudoersRequest;
import com.teldarix.stravazpot.activity.rest.KudosRest;
import com.teldarix.stravazpot.common.api.StravaAPI;
import com.teldarix.stravazpot.common.api.StravaConfig;

public class KudosAPI extends StravaAPI {
    public final KudosRest restService;

    public KudosAPI(StravaConfig config) {
        super(config);
        restService = config.create(KudosRest.class);
    }

    public ListActivityKudoersRequest listActivityKudoers(long id) {
        return new ListActivityKudoersRequest(id, restService, this);
    }
}
