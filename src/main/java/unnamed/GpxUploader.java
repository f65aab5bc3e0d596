/*
 * Uploads a file to an HTTP server as a single multipart/form-data part, optionally
 * gzip-compressed, with extra parameters appended to the URL query string. uploadFile does the
 * blocking work and always returns a String: the response body on HTTP 200, the status message on
 * any other status, or an exception message. sendAndNotify wraps it and posts that string to the
 * Handler. uploadAsync moves it onto the application's background pool, and uploadGpx fills in the
 * OpenStreetMap GPX parameters.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class GpxUploader {
    /**
     * Buffer size, 20 KiB, for reading the file being uploaded.
     */
    private final static int COPY_BLOCKSIZE = 1024*20;

    public final Handler handler;
    /** OSM GPX upload address; tests point it at a local server. */
    public static String osmUploadUrl = "https://api.openstreetmap.org/api/0.6/gpx/create";


    public GpxUploader(Handler h) {
        handler = h;
    }

    /**
     * Copies until end of stream in 1 KiB chunks and closes neither stream.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1) {
            os.write(buffer, 0, bytesRead);
        }
    }

    /**
     * param names the form part. facebookToken, when not null, goes verbatim into the
     * Authorization header. param2 values must be Strings, because any other value raises a
     * ClassCastException, which the catch below handles.
     */
    public static String uploadFile(String urlServer, File fileToUpload, String facebookToken, String param, boolean gzip, Map param2 ) {
        HttpURLConnection connection = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        BufferedReader readerIn = null;

        String BOUNDARY = "hdjHJHjhaKJHkjahkjhsHksdHkdjh";
        String CRLF = "\r\n";
        String Hyphens = "--";

        StringBuilder sb = new StringBuilder();
        boolean firstLine = true;

        // Example: with no ? in the URL and a single entry visibility=public, the URL gains
        // ?visibility=public, and any further entries are joined with &. HashMap gives the
        // parameters no fixed order.
        boolean first =  ! urlServer.contains("?");
        try {
            for (Object o : param2.keySet()) {
                String key = (String) o;
                urlServer += (first?"?":"&") + key + "=" + URLEncoder.encode((String) param2.get(key),"UTF-8");
                first = false;
            }
            URL url = new URL(urlServer);
            NetworkSetup.prepare();
            connection = (HttpURLConnection) url.openConnection();
            // Indicates that the application intends to write data to the URL connection.
            connection.setDoInput(true);
            connection.setDoOutput(true);
            // Sets the method for the URL request,
            connection.setRequestMethod("POST");
            if (facebookToken != null) {
                connection.setRequestProperty("Authorization", facebookToken);
            }
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+BOUNDARY);

            connection.setRequestProperty("User-Agent", "OruxMaps");

            outputStream = connection.getOutputStream();
            // Send form data
            outputStream.write((Hyphens+BOUNDARY+CRLF).getBytes());
            String fileName = fileToUpload.getName();
            // With gzip, the declared file name gains .gz, so track.gpx is sent as track.gpx.gz.
            outputStream.write(("content-disposition: form-data; name=\""+param+"\"; filename=\""+(gzip?fileName+".gz":fileName) +"\""+CRLF).getBytes());
            outputStream.write(("Content-Type: "+"application/octet-stream"+CRLF+CRLF).getBytes());
            // Send file
            inputStream = new BufferedInputStream(new FileInputStream(fileToUpload), COPY_BLOCKSIZE);

            outputStream.flush();
            if (gzip) {
                OutputStream out = new GZIPOutputStream(outputStream, 1024);
                copyStream(inputStream, out);
                // The finish call on the next line writes the gzip trailer without closing the
                // connection stream, so the closing boundary can still be written after it.
                out.flush();
                ((GZIPOutputStream)out).finish();
            } else
                copyStream(inputStream, outputStream);
            // The boundary followed by two hyphens marks the end of the multipart body.
            outputStream.write((CRLF+Hyphens+BOUNDARY+Hyphens+CRLF).getBytes());

            outputStream.flush();

            closeQuietly(inputStream);
            closeQuietly(outputStream);

            /*
             * HTTP 200 = all is ok
             */
            int status = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, returns the reason phrase
            // instead of a body.
            if (status != HttpURLConnection.HTTP_OK) {
                // Fail, get response
                closeQuietly(connection.getErrorStream());
                return connection.getResponseMessage();
            } else {
                inputStream = connection.getInputStream();
                sb = new StringBuilder();
                if (inputStream != null) {
                    readerIn = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    String line;
                    while ((line = readerIn.readLine()) != null) {
                        // Lines are joined with a newline and no trailing one, so a body made of
                        // lines a and b yields a, newline, b.
                        if (firstLine) firstLine = false;
                        else sb.append("\n");
                        sb.append(line);
                    }
                }
                return sb.toString();
            }
        } catch (Exception error) {
            // Any failure, such as a bad URL or a null parameter value, becomes its message or an
            // empty string, so the caller cannot tell it apart by type from a server reply.
            return (error.getMessage()!=null?error.getMessage():"");
        } finally {
            /*****************
             * clean process *
             *****************/
            try {
                if (readerIn != null) readerIn.close();
                if (outputStream != null) outputStream.close();
                if (inputStream != null) inputStream.close();
            } catch (Exception ignore) {
                // close failures are ignored
            }
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Null is ignored and IOException is swallowed; other exceptions still propagate.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void onCancel() {}

    public final void sendAndNotify(final String host, final File myFile, final String token, final Map params) {
        // Blocks on the network; the part is named file and is always gzip-compressed.
        String response = uploadFile(host, myFile, token, "file", true, params);

        // With no handler the result is discarded; otherwise the message object is the response
        // string.
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.obj = response;
            message.sendToTarget();
        }
    }

    public final void uploadAsync(final String host, final String token, final File file, final Map params) {

        // Runs the blocking upload off the caller's thread; the result arrives only through the
        // handler.
        Aplicacion.instance.getBackgroundPool().execute(() -> sendAndNotify(host, file, token, params));
    }

    public void uploadGpx(String token, String tags, String desc, String visib, File file) {


        final String host = osmUploadUrl;

        Map<String, String> params = new HashMap<>();
        if (desc != null && !desc.isEmpty()) params.put("description", desc);
        if (tags != null && !tags.isEmpty()) params.put("tags", tags);
        // visibility is always added. A null visib makes URLEncoder throw before any connection
        // opens, so the upload ends with that exception's message.
        params.put("visibility", visib);

        uploadAsync(host, token, file, params);
        return;
    }
}
