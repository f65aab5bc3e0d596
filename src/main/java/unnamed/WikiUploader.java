package unnamed;

import android.os.Handler;

import java.io.File;
import java.util.HashMap;

/**
 * Sends a GPX file with the user's credentials to the route-wiki service; the JSON reply (see
 * WikiResponseParser) comes back to the Handler.
 */
public class WikiUploader {
    /** Upload address; tests point it at a local server. */
    public static String uploadUrl = "https://www.wikiloc.com/wikiloc/upload.do";

    public final HttpCallQueue client;

    public WikiUploader(Handler handler) {
        client = new HttpCallQueue(HttpCallQueue.createHandlerCallback(handler));
    }

    public void upload(String user, String pass, File gpx) {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("user", user);
        fields.put("password", pass);
        HashMap<String, File> files = new HashMap<>();
        files.put("file", gpx);
        client.enqueuePost(uploadUrl, null, null, null, fields, files, "application/gpx+xml");
    }

    public void cancel() {
        client.cancelAll();
    }
}
