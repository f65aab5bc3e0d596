/*
 * Builds a multipart upload of a track file. Optional metadata is set through chained setters in
 * any order. Execute wraps the file as the "file" part, turns each set value into a text part, and
 * sends them through UploadRest with the API's execute.
 */
package com.teldarix.stravazpot.upload.request;

import com.teldarix.stravazpot.upload.api.UploadAPI;
import com.teldarix.stravazpot.upload.model.DataType;
import com.teldarix.stravazpot.upload.model.UploadActivityType;
import com.teldarix.stravazpot.upload.model.UploadStatus;
import com.teldarix.stravazpot.upload.rest.UploadRest;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Sends a track file as a new activity. Values not set are not sent.
 */
public class UploadFileRequest {
    public final File file;
    public final UploadRest restService;
    public final UploadAPI api;
    public DataType dataType;
    public UploadActivityType activityType;
    public String name;
    public String description;
    /**
     * The flags are boxed. Null means not chosen, and the matching part is then omitted instead of
     * being sent as false.
     */
    public Boolean isPrivate;
    public Boolean hasTrainer;
    public Boolean isCommute;
    public String externalID;

    public UploadFileRequest(File file, UploadRest restService, UploadAPI api) {
        this.file = file;
        this.restService = restService;
        this.api = api;
    }

    public UploadFileRequest withDataType(DataType dataType) {
        this.dataType = dataType;
        return this;
    }

    public UploadFileRequest withActivityType(UploadActivityType activityType) {
        this.activityType = activityType;
        return this;
    }

    public UploadFileRequest withName(String name) {
        this.name = name;
        return this;
    }

    public UploadFileRequest withDescription(String description) {
        this.description = description;
        return this;
    }

    public UploadFileRequest isPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
        return this;
    }

    public UploadFileRequest hasTrainer(boolean hasTrainer) {
        this.hasTrainer = hasTrainer;
        return this;
    }

    public UploadFileRequest isCommute(boolean isCommute) {
        this.isCommute = isCommute;
        return this;
    }

    public UploadFileRequest withExternalID(String externalID) {
        this.externalID = externalID;
        return this;
    }

    /**
     * Uses toString, so enums go out as their raw values. For example, DataType.GPX_GZ becomes
     * "gpx.gz" and UploadActivityType.Run becomes "run". Null stays null so the part is omitted.
     */
    public static RequestBody text(Object value) {
        return value == null ? null : RequestBody.create(MediaType.parse("text/plain"), value.toString());
    }

    /**
     * true becomes "1" and false becomes "0". Null gives null and no part.
     */
    public static RequestBody flag(Boolean value) {
        return value == null ? null : text(value ? "1" : "0");
    }

    public UploadStatus execute() {
        // Sends the file's own name as the part's filename and its bytes as
        // application/octet-stream, with no format detection.
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(),
                RequestBody.create(MediaType.parse("application/octet-stream"), file));
        // Retrofit omits null parts, so only the values that were set reach the server.
        return api.execute(restService.upload(part, text(name), text(description), flag(isPrivate),
                flag(hasTrainer), flag(isCommute), text(dataType), text(activityType), text(externalID)));
    }
}
