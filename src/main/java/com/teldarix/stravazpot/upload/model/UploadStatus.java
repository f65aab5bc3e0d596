package com.teldarix.stravazpot.upload.model;

import com.google.gson.annotations.SerializedName;

/**
 * State of an upload: its id, a status text, an error text if it failed, and the activity id once
 * the file has been processed.
 */
public class UploadStatus {
    @SerializedName("id")
    public long id;
    @SerializedName("external_id")
    public String externalID;
    @SerializedName("error")
    public String error;
    @SerializedName("status")
    public String status;
    @SerializedName("activity_id")
    public Long activityID;

    public long getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    /** Null while the file is still being processed. */
    public Long getActivityID() {
        return activityID;
    }
}
