/*
 * Entry point for uploads. It builds UploadRest from the config. uploadFile starts a new upload,
 * and checkUploadStatus polls one by the id taken from the UploadStatus that upload returned.
 */
package com.teldarix.stravazpot.upload.api;

import com.teldarix.stravazpot.common.api.StravaAPI;
import com.teldarix.stravazpot.common.api.StravaConfig;
import com.teldarix.stravazpot.upload.request.CheckUploadStatusRequest;
import com.teldarix.stravazpot.upload.request.UploadFileRequest;
import com.teldarix.stravazpot.upload.rest.UploadRest;

import java.io.File;

public class UploadAPI extends StravaAPI {
    public final UploadRest restService;

    public UploadAPI(StravaConfig config) {
        super(config);
        restService = config.create(UploadRest.class);
    }

    /**
     * The file is not read here. It is read when UploadFileRequest.execute builds the multipart
     * body.
     */
    public UploadFileRequest uploadFile(File file) {
        return new UploadFileRequest(file, restService, this);
    }

    public CheckUploadStatusRequest checkUploadStatus(long uploadID) {
        return new CheckUploadStatusRequest(uploadID, restService, this);
    }
}
