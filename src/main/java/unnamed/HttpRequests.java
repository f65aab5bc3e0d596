/*
 * Builds OkHttp requests and clients. The three request builders take optional lists of Map.Entry
 * pairs for headers, query parameters or form fields and apply them in list order; the multipart
 * builder also turns a map of files into upload parts. createClient chooses the HTTPS setup from
 * the URL prefix and passes the rest to buildClient. buildClient sets timeouts and, when a
 * username is given, installs authenticate as the hook for authentication challenges. The
 * collections are raw, so an element of the wrong type fails with ClassCastException.
 */
package unnamed;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.Request;
import okhttp3.HttpUrl;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.FormBody;
import okhttp3.Credentials;
import okhttp3.Route;

public abstract class HttpRequests {
    /**
     * The URL is parsed first, and a null from HttpUrl.parse becomes RuntimeException("bad url!").
     * Query parameters are appended after any already in the URL and encoded by HttpUrl.Builder.
     * Headers use addHeader, so repeated names produce repeated headers.
     */
    public static Request buildGetRequest(String url, ArrayList headers, ArrayList queryParams) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new RuntimeException("bad url!");
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        if (queryParams != null) {
            Iterator it = queryParams.iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                urlBuilder.addQueryParameter((String) entry.getKey(), (String) entry.getValue());
            }
        }
        Request.Builder requestBuilder = new Request.Builder().url(urlBuilder.build().toString());
        if (headers != null) {
            Iterator it2 = headers.iterator();
            while (it2.hasNext()) {
                Map.Entry entry2 = (Map.Entry) it2.next();
                requestBuilder.addHeader((String) entry2.getKey(), (String) entry2.getValue());
            }
        }
        return requestBuilder.build();
    }

    /**
     * Each fileMap entry becomes a form-data part named by its key, and every file is sent with
     * the same contentType. The file name is URL-encoded as UTF-8, so "my file.txt" becomes
     * "my+file.txt". File parts come before plain form fields in the POST body. Unlike the list
     * arguments, fileMap must not be null.
     */
    public static Request buildMultipartRequest(String url, Map fileMap, String contentType, ArrayList headers, ArrayList formFields) throws UnsupportedEncodingException {
        MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // The entry set is cast without checks, so a value that is not a File throws
        // ClassCastException.
        for (Map.Entry entry : (Set<Map.Entry>) fileMap.entrySet()) {
            File file = (File) entry.getValue();
            bodyBuilder.addFormDataPart((String) entry.getKey(), URLEncoder.encode(file.getName(), "utf-8"), RequestBody.create(MediaType.parse(contentType), file));
        }
        if (formFields != null) {
            Iterator it = formFields.iterator();
            while (it.hasNext()) {
                Map.Entry entry2 = (Map.Entry) it.next();
                bodyBuilder.addFormDataPart((String) entry2.getKey(), (String) entry2.getValue());
            }
        }
        MultipartBody multipartBody = bodyBuilder.build();
        Request.Builder requestBuilder = new Request.Builder().url(url).post(multipartBody);
        if (headers != null) {
            Iterator it2 = headers.iterator();
            while (it2.hasNext()) {
                Map.Entry entry3 = (Map.Entry) it2.next();
                requestBuilder.addHeader((String) entry3.getKey(), (String) entry3.getValue());
            }
        }
        return requestBuilder.build();
    }

    /**
     * Posts the fields as an application/x-www-form-urlencoded body; a null or empty field list
     * gives an empty form.
     */
    public static Request buildFormRequest(String url, ArrayList headers, ArrayList formFields) {
        FormBody.Builder builder = new FormBody.Builder();
        if (formFields != null) {
            Iterator it = formFields.iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                builder.add((String) entry.getKey(), (String) entry.getValue());
            }
        }
        FormBody formBody = builder.build();
        Request.Builder requestBuilder = new Request.Builder().url(url).post(formBody);
        if (headers != null) {
            Iterator it2 = headers.iterator();
            while (it2.hasNext()) {
                Map.Entry entry2 = (Map.Entry) it2.next();
                requestBuilder.addHeader((String) entry2.getKey(), (String) entry2.getValue());
            }
        }
        return requestBuilder.build();
    }

    public static OkHttpClient createClient(String url, long callTimeoutMillis, long timeoutMillis, String username, String password) {
        return buildClient(url.startsWith("https"), callTimeoutMillis, timeoutMillis, username, password);
    }

    /**
     * timeoutMillis limits connecting, reading and writing separately, while callTimeoutMillis
     * caps the whole call. Any exception raised during setup, including the checked TLS ones, is
     * rethrown wrapped in RuntimeException.
     */
    public static OkHttpClient buildClient(boolean useHttps, long callTimeoutMillis, long timeoutMillis, String username, String password) {
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            if (useHttps) {
                // Server certificates are checked against the platform's trusted authorities.
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init((KeyStore) null);
                // Takes the first trust manager returned for the default algorithm and casts it to
                // X509TrustManager. The same instance is given to the SSLContext and to OkHttp's
                // sslSocketFactory.
                X509TrustManager x509TrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
                TrustManager[] trustManagers = {x509TrustManager};
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustManagers, new SecureRandom());
                builder.sslSocketFactory(sslContext.getSocketFactory(), x509TrustManager);
            }
            builder.connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS).readTimeout(timeoutMillis, TimeUnit.MILLISECONDS).writeTimeout(timeoutMillis, TimeUnit.MILLISECONDS).callTimeout(callTimeoutMillis, TimeUnit.MILLISECONDS);
            // A null or empty username installs no authenticator, so 401 responses go back to the
            // caller unchanged.
            if (username != null && !username.isEmpty()) {
                // The lambda captures username and password; OkHttp calls it when a response asks
                // for credentials.
                builder.authenticator((route, httpResponse) -> authenticate(username, password, route, httpResponse));
            }
            return builder.build();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean allowAllHosts(String host, SSLSession sslSession) {
        return true;
    }

    /**
     * Returns null when the failed request already carried an Authorization header, which stops
     * OkHttp from retrying the same rejected credentials forever. Otherwise it returns a copy of
     * the request with a Basic header built from username and password.
     */
    public static Request authenticate(String username, String password, Route route, Response httpResponse) {
        if (httpResponse.request().header("Authorization") != null) {
            return null;
        }
        return httpResponse.request().newBuilder().header("Authorization", Credentials.basic(username, password)).build();
    }
}
