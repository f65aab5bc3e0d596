/*
 * Fetches the current UploadStatus for an upload id. It can be called repeatedly until the status
 * shows an activity id or an error.
 */
package com.teldarix.stravazpot.upload.request;

import com.teldarix.stravazpot.upload.api.UploadAPI;
import com.teldarix.stravazpot.upload.model.UploadStatus;
import com.teldarix.stravazpot.upload.rest.UploadRest;

/**
 * Asks how an upload is going.
 */
public class CheckUploadStatusRequest {
    public final long uploadID;
    public final UploadRest restService;
    public final UploadAPI api;

    public CheckUploadStatusRequest(long uploadID, UploadRest restService, UploadAPI api) {
        this.uploadID = uploadID;
        this.restService = restService;
        this.api = api;
    }

    public UploadStatus execute() {
        // Each call makes a new GET, so the latest state is returned every time.
        return api.execute(restService.checkUploadStatus(uploadID));
    }
}
