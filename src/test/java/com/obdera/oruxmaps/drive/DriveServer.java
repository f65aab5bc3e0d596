package com.obdera.oruxmaps.drive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A local Drive REST server the app is pointed at (system property drive.root_url): folders made get the ids
 * "folder&lt;n&gt;" (n = the request's number), uploads are resumable, a file's content is "database copy &lt;id&gt;".
 * Listings: the backup folder "oruxmaps_bk" (backupFolders), its tracks folder "tr1" inside "bk1", and the files in
 * "tr1" (tracksFolderFiles); anything else is empty.
 */
public final class DriveServer {
    public final MockWebServer server = new MockWebServer();
    public final List<RecordedRequest> got = new CopyOnWriteArrayList<>();
    public String backupFolders = "{\"files\":[]}";
    public String tracksFolderFiles = "{\"files\":[]}";

    public DriveServer start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                got.add(request);
                String path = request.getPath();
                if (path.contains("alt=media")) return new MockResponse().setBody("database copy " + request.getRequestUrl().pathSegments().get(4));
                // a resumable upload: the first request carries the file's metadata, the content follows at the session address
                if (path.startsWith("/upload/session")) return new MockResponse().setBody("{\"id\":\"up" + got.size() + "\"}");
                if (path.startsWith("/upload/")) return new MockResponse().addHeader("Location", server.url("/upload/session" + got.size()));
                if ("POST".equals(request.getMethod())) return new MockResponse().setBody("{\"id\":\"folder" + got.size() + "\"}");
                String q = request.getRequestUrl().queryParameter("q");
                if (q != null && q.endsWith("name = 'oruxmaps_bk'")) return new MockResponse().setBody(backupFolders);
                if (q != null && q.startsWith("mimeType") && q.contains("'bk1' in parents")) return new MockResponse().setBody("{\"files\":[{\"id\":\"tr1\",\"name\":\"oruxmaps_tracks_bk\"}]}");
                if ("'tr1' in parents".equals(q)) return new MockResponse().setBody(tracksFolderFiles);
                return new MockResponse().setBody("{\"files\":[]}");
            }
        });
        server.start();
        System.setProperty("drive.root_url", server.url("/").toString());
        return this;
    }

    public void shutdown() throws IOException {
        System.clearProperty("drive.root_url");
        server.shutdown();
    }

    /** A request's JSON body (the Drive client sends it gzipped). */
    public static String json(RecordedRequest request) {
        try (GZIPInputStream in = new GZIPInputStream(request.getBody().clone().inputStream())) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The upload of a file under this name (its metadata request), or null. */
    public RecordedRequest uploadOf(String name) {
        for (RecordedRequest r : got) {
            if (r.getPath().startsWith("/upload/drive/") && json(r).contains("\"name\":\"" + name + "\"")) return r;
        }
        return null;
    }

    /** The content sent after that upload's metadata. */
    public String contentOf(RecordedRequest upload) {
        return got.get(got.indexOf(upload) + 1).getBody().readUtf8();
    }
}
