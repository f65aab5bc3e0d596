/*
 * Same pattern for comments: the constructor gets a CommentsRest from the config, and
 * listActivityComments binds an activity id, that service and this API into a new request.
 */
package com.teldarix.stravazpot.activity.api;

import com.teldarix.stravazpot.activity.request.ListActivityCommentsRequest;
import com.teldarix.stravazpot.activity.rest.CommentsRest;
import com.teldarix.stravazpot.common.api.StravaAPI;
import com.teldarix.stravazpot.common.api.StravaConfig;

public class CommentAPI extends StravaAPI {
    public final CommentsRest restService;

    public CommentAPI(StravaConfig config) {
        super(config);
        restService = config.create(CommentsRest.class);
    }

    public ListActivityCommentsRequest listActivityComments(long id) {
        return new ListActivityCommentsRequest(id, restService, this);
    }
}
