/*
 * Declares the Retrofit call that fetches one page of an activity's comments; page and per_page
 * are left out when null.
 */
package com.teldarix.stravazpot.activity.rest;

import com.teldarix.stravazpot.activity.model.Comment;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CommentsRest {

    @GET("activities/{id}/comments")
    Call<List<Comment>> getActivityComments(@Path("id") long id, @Query("page") Integer page, @Query("per_page") Integer perPage);
}
