package unnamed;

import android.os.Handler;

import java.io.File;
import java.util.HashMap;

/**
 * Client of the two training-diary sites (VeloHero, or Trainingstagebuch when veloHero is false):
 * a login that answers with a session token, then the upload of a GPX file with that token. The
 * replies are XML (see ResponseParser); each goes to the listener given at construction.
 */
public class SiteClient {
    /** Base addresses; tests point them at a local server. */
    public static String veloHeroUrl = "https://app.velohero.com/";
    public static String tagebuchUrl = "https://trainingstagebuch.org/";

    public final HttpCallQueue client;
    public final boolean veloHero;

    public SiteClient(HttpCallQueue.ResponseCallback callback, boolean veloHero) {
        this.client = new HttpCallQueue(callback);
        this.veloHero = veloHero;
    }

    public SiteClient(Handler handler, boolean veloHero) {
        this(HttpCallQueue.createHandlerCallback(handler), veloHero);
    }

    public String baseUrl() {
        return veloHero ? veloHeroUrl : tagebuchUrl;
    }

    public void login(String user, String pass) {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("user", user);
        fields.put("pass", pass);
        fields.put("view", "xml");
        client.enqueueGet(baseUrl() + "sso", null, null, null, fields, "UTF-8");
    }

    public void upload(String sso, File gpx) {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("sso", sso);
        fields.put("view", "xml");
        HashMap<String, File> files = new HashMap<>();
        files.put("file", gpx);
        client.enqueuePost(baseUrl() + "upload/file", null, null, null, fields, files, "application/gpx+xml");
    }

    public void cancel() {
        client.cancelAll();
    }
}
