package unnamed;

import android.os.Handler;

import java.io.File;
import java.util.HashMap;

/**
 * Sends a GPX file to the IBP index service for analysis; the JSON reply (see IbpResponseParser)
 * goes to the listener given at construction.
 */
public class IbpClient {
    /** Upload address; tests point it at a local server. */
    public static String uploadUrl = "https://www.ibpindex.com/api/";

    public final HttpCallQueue client;

    public IbpClient(HttpCallQueue.ResponseCallback callback) {
        client = new HttpCallQueue(callback);
    }

    public IbpClient(Handler handler) {
        this(HttpCallQueue.createHandlerCallback(handler));
    }

    /**
     * key: the API key, or null to send none.
     */
    public void upload(String key, File gpx) {
        HashMap<String, String> fields = new HashMap<>();
        if (key != null) fields.put("key", key);
        HashMap<String, File> files = new HashMap<>();
        files.put("UPLOADED_FILE", gpx);
        client.enqueuePost(uploadUrl, null, null, null, fields, files, "application/gpx+xml");
    }

    public void cancel() {
        client.cancelAll();
    }
}
