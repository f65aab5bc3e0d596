/*
 * Declares the upload endpoints. One is a multipart POST whose parts match the service's form
 * fields, and the other is a GET of an upload's state by id.
 */
package com.teldarix.stravazpot.upload.rest;

import com.teldarix.stravazpot.upload.model.UploadStatus;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

public interface UploadRest {

    /**
     * Each part is sent under the name in its Part annotation. The file part carries its own name
     * and filename. Null parts are left out of the body.
     */
    @Multipart
    @POST("uploads")
    Call<UploadStatus> upload(@Part MultipartBody.Part file,
                              @Part("name") RequestBody name,
                              @Part("description") RequestBody description,
                              @Part("private") RequestBody isPrivate,
                              @Part("trainer") RequestBody trainer,
                              @Part("commute") RequestBody commute,
                              @Part("data_type") RequestBody dataType,
                              @Part("activity_type") RequestBody activityType,
                              @Part("external_id") RequestBody externalID);

    /**
     * Takes the id from the UploadStatus the POST returned.
     */
    @GET("uploads/{id}")
    Call<UploadStatus> checkUploadStatus(@Path("id") long uploadID);
}
