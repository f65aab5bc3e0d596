/*
 * Builds a paged request for the comments on one activity. inPage and perPage may be chained in
 * any order before execute. execute passes them with the activity id to the REST service and
 * returns the list through CommentAPI.
 */
package com.teldarix.stravazpot.activity.request;

import com.teldarix.stravazpot.activity.api.CommentAPI;
import com.teldarix.stravazpot.activity.model.Comment;
import com.teldarix.stravazpot.activity.rest.CommentsRest;

import java.util.List;

import retrofit2.Call;

public class ListActivityCommentsRequest {

    private final long activityID;
    private final CommentsRest restService;
    private final CommentAPI api;

    /**
     * Both fields stay null unless set, and null values are passed to the service call as they
     * are.
     */
    private Integer page;
    private Integer perPage;

    public ListActivityCommentsRequest(long activityID, CommentsRest restService, CommentAPI api) {
        this.activityID = activityID;
        this.restService = restService;
        this.api = api;
    }

    public ListActivityCommentsRequest inPage(int page) {
        this.page = page;
        return this;
    }

    public ListActivityCommentsRequest perPage(int perPage) {
        this.perPage = perPage;
        return this;
    }


    /**
     * Each call builds a new Call, so settings may be changed and execute run again.
     */
    public List<Comment> execute() {
        Call<List<Comment>> call = restService.getActivityComments(activityID, page, perPage);
        return api.execute(call);
    }

}
