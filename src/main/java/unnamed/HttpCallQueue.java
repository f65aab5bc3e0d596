/*
 * Runs HTTP requests with OkHttp, blocking the calling thread, and reports each outcome to one
 * ResponseCallback. enqueue builds a client and a form, multipart or GET request through
 * HttpRequests. executeCall then registers the client in activeCalls, executes the call and
 * unregisters the client. cancelAll takes and clears a snapshot of that list and cancels it on the
 * app's worker pool. createHandlerCallback and sendResponse adapt the callback to an Android
 * Handler, putting the body text under "RESPONSE" and the status in arg1.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.Request;

public class HttpCallQueue {

    public final ResponseCallback callbackListener;
    /**
     * Holds the clients, not the calls, of requests in flight, and is guarded by its own monitor
     * in every method that touches it.
     */
    public final ArrayList<OkHttpClient> activeCalls = new ArrayList<>();

    public HttpCallQueue(ResponseCallback listener) {
        callbackListener = listener;
    }

    public static ResponseCallback createHandlerCallback(final Handler handler) {
        // Each response is turned into a Handler message by sendResponse, so the receiver gets it
        // on that Handler's thread.
        return (response, statusCode, message) -> sendResponse(handler, response, statusCode, message);
    }

    /**
     * Appends "\n" after every line, so "a\r\nb" becomes "a\nb\n". An IOException ends reading
     * quietly and returns what was read so far, and the reader, with the wrapped stream, is closed
     * in every case.
     */
    public static String readStream(InputStream is, String charsetName) {
        BufferedReader reader = null;
        StringBuilder responseBuilder = new StringBuilder();
        try {
            reader = new BufferedReader(new InputStreamReader(is, charsetName));
            String line;
            while ((line = reader.readLine()) != null) {
                responseBuilder.append(line).append("\n");
            }
        } catch (final IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return responseBuilder.toString();
    }

    public static void cancelCalls(ArrayList<OkHttpClient> clients) {
        for (OkHttpClient client : clients) {
            try {
                // Dispatcher.cancelAll cancels both queued and running calls, including
                // synchronous ones; a failure on one client is ignored so the loop still reaches
                // the others.
                client.dispatcher().cancelAll();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Without a response or a body, the text is the message or "Error - " plus the status, so
     * (null, 500, null) gives "Error - 500" with arg1 500. Otherwise the text is the body and arg1
     * is the HTTP code; a failed body read gives arg1 500.
     */
    public static void sendResponse(Handler handler, Response response, int status, String message) {
        Message msg = handler.obtainMessage();
        Bundle data = new Bundle();
        if (response == null || response.body() == null) {
            final String fallback = message == null ? "Error - " + status : message;
            data.putString("RESPONSE", fallback);
            msg.setData(data);
            msg.arg1 = status;
            handler.sendMessage(msg);
        } else {
            try {
                data.putString("RESPONSE", response.body().string());
                msg.setData(data);
                msg.arg1 = response.code();
                handler.sendMessage(msg);
            } catch (IOException io) {
                String err = io.getMessage();
                if (err == null) err = "";
                data.putString("RESPONSE", "Error - " + err);
                msg.arg1 = 500;
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }
        // The response is closed on every path, after its body has been read.
        if (response != null) {
            try {
                response.close();
            } catch (Exception e) {
            }
        }
    }

    public void cancelAll() {
        ArrayList<OkHttpClient> snapshot;
        // Copying and clearing under the lock keeps this step atomic with respect to executeCall's
        // add and remove calls; a later remove of a cleared client does nothing.
        synchronized (activeCalls) {
            snapshot = new ArrayList<>(activeCalls);
            activeCalls.clear();
        }
        Aplicacion app = Aplicacion.instance;
        // Cancellation runs on the worker pool, so the caller never waits on it.
        app.getWorkerPool().submit(()->cancelCalls(snapshot));
    }

    /**
     * Blocks until the call finishes. On success the listener gets the response with code 0 and a
     * null message, so the real status must be read from response.code().
     */
    public final void executeCall(OkHttpClient client, Request requestBody) {
        synchronized (activeCalls) {
            activeCalls.add(client);
        }
        // The response closes once the callback returns, so the callback must consume the body
        // before returning. A Throwable thrown by the callback is also caught below, and the
        // listener is then called again with null.
        try (Response response = client.newCall(requestBody).execute()) {
            callbackListener.onResponse(response, 0, null);
        } catch (Throwable failure) {
            try {
                // Failures are reported as status 500 with the exception message, and an exception
                // from this second callback is swallowed.
                callbackListener.onResponse(null, 500, failure.getMessage());
            } catch (Exception ignored) {
            } finally {
                synchronized (activeCalls) {
                    activeCalls.remove(client);
                }
            }
            return;
        }
        synchronized (activeCalls) {
            activeCalls.remove(client);
        }
    }

    public void enqueueGet(String finalUrl, String username, String password,
                           Map<String, String> params, Map<String, String> headers, String charset) {
        enqueue(finalUrl, username, password, params, headers, null,
                1, charset, null);
    }

    /**
     * The charset is fixed to UTF-8, which enqueue uses in the multipart content type.
     */
    public void enqueuePost(String finalUrl, String username, String password,
                            Map<String, String> params, Map<String, String> headers, Map files,
                            String contentType) {
        enqueue(finalUrl, username, password, params, headers, files,
                1, "UTF-8", contentType);
    }

    public final void enqueue(String finalUrl, String username, String password,
                              Map<String, String> params, Map<String, String> headers, Map files,
                              int method, String charset, String fileContentType) {
        // No whole-call limit (0): a long upload or a slow reply is bounded by the 300 s socket timeouts.
        OkHttpClient client = HttpRequests.createClient(finalUrl, 0L, 300000L, username, password);

        // A header key starting with "##orux" loses its first nine characters, so "##oruxabcName"
        // is sent as "Name"; such keys must be at least nine characters long.
        ArrayList<HttpHeader> headerList = null;
        if (headers != null) {
            headerList = new ArrayList<HttpHeader>();
            for (String key : headers.keySet()) {
                if (key.startsWith("##orux")) {
                    headerList.add(new HttpHeader(key.substring(9), headers.get(key)));
                } else {
                    headerList.add(new HttpHeader(key, headers.get(key)));
                }
            }
        }

        ArrayList<Map.Entry<String, String>> paramList = null;
        if (params != null) paramList = new ArrayList<>(params.entrySet());

        Request requestBody = null;
        // Method 1 builds a form request, or a multipart request when files are given; any other
        // method builds a GET request with the params.
        if (method == 1) {
            if (files == null) {
                requestBody = HttpRequests.buildFormRequest(finalUrl, paramList, headerList);
            } else {
                // With no content type and no charset this gives "text/plain; charset=UTF-8".
                String ct = String.format("%s; charset=%s", fileContentType == null ? "text/plain" : fileContentType, charset == null ? "UTF-8" : charset);
                try {
                    requestBody = HttpRequests.buildMultipartRequest(finalUrl, files, ct, paramList, headerList);
                } catch (UnsupportedEncodingException e) {
                    // Thrown before executeCall, so the client is never registered and the
                    // callback is not called.
                    throw new RuntimeException("UnsupportedEncoding File!");
                }
            }
        } else {
            requestBody = HttpRequests.buildGetRequest(finalUrl, paramList, headerList);
        }

        executeCall(client, requestBody);
    }

    public interface ResponseCallback {
        void onResponse(Response response, int code, String message);
    }
}
