/*
 * Fetches a route's GPX export and streams it byte by byte into a file at the given path. The
 * service call runs first. The file is opened only after a body has come back, so a failed call
 * leaves no file. An existing file at path is truncated and overwritten.
 */
package com.teldarix.stravazpot.route.request;

import com.teldarix.stravazpot.common.api.exception.StravaAPIException;
import com.teldarix.stravazpot.route.api.RouteAPI;
import com.teldarix.stravazpot.route.rest.RouteRest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

/**
 * Saves a route as a GPX file at the given path and returns the file.
 */
public class DownloadRouteRequest {
    public final long routeID;
    public final String path;
    public final RouteRest restService;
    public final RouteAPI api;

    public DownloadRouteRequest(long routeID, String path, RouteRest restService, RouteAPI api) {
        this.routeID = routeID;
        this.path = path;
        this.restService = restService;
        this.api = api;
    }

    public File execute() {
        // The body is streamed rather than held in memory, so it must be closed, which the finally
        // block does.
        ResponseBody body = api.execute(restService.exportGpx(routeID));
        File file = new File(path);
        // Both streams close in reverse order before catch or finally runs. The output is
        // therefore flushed and released before a failed file is deleted.
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            // Copies up to 8192 bytes per pass. The loop ends when read returns -1 at the end of
            // the body.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
        } catch (IOException e) {
            // Removes the partial file so a failed download leaves nothing behind, then rethrows
            // wrapped as the unchecked StravaAPIException.
            file.delete();
            throw new StravaAPIException("Route not saved", e);
        } finally {
            body.close();
        }
        return file;
    }
}
