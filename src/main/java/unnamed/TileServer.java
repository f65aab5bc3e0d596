/*
 * Answers HTTP tile requests on the loopback address, port 8778, by rendering shade tiles with a
 * ShadeTileLoader built from the application's shade settings. start marks an instance as running
 * and starts a thread that runs run. run binds one shared static ServerSocket if none exists, then
 * handles each accepted connection in turn: handleClient reads the first GET line, and renderTile
 * splits its path into zoom, column and number and returns PNG bytes. The socket and a count of
 * running instances are shared by every instance under the TileServer.class lock, and stop closes
 * the socket only when the count falls to zero.
 */
package unnamed;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves rendered tiles over HTTP on port 8778.
 */
public final class TileServer implements Runnable {
    /**
     * Shared by all instances; it is created in run and closed and nulled by the last stop.
     */
    public static ServerSocket serverSocket;
    /**
     * Counts instances between start and stop, so one stop does not close the socket another
     * instance still uses.
     */
    public static int runningCount;
    public final ShadeTileLoader tileLoader;
    /**
     * Volatile because start and stop change it on one thread while the accept loop reads it on
     * another.
     */
    public volatile boolean running;

    public TileServer() {
        AppSettings appSettings = Aplicacion.instance.settings;

        var mapSource = MapSourceFactory.create("",
                0,
                null,
                null,
                appSettings.shadePrimarySetting,
                appSettings.shadeSecondarySetting,
                "MERCATORESFERICA",
                512,
                false,
                false);

        // This 512 matches the tile size renderTile puts on each Tile key.
        tileLoader = new ShadeTileLoader(mapSource, 512);
    }

    /**
     * handleClient only ever asks for "png", matching the PNG that renderTile produces whatever
     * extension was requested.
     */
    public String mimeTypeFor(String extension) {
        return switch (extension) {
            case "png" -> "image/png";
            case "jpg" -> "image/jpeg";
            case "pbf", "mvt" -> "application/x-protobuf";
            default -> "application/octet-stream";
        };
    }

    public void handleClient(Socket client) {
        PrintStream output = null;
        BufferedReader reader = null;

        try {
            String filePath = null;
            String line;
            reader = new BufferedReader(new InputStreamReader(client.getInputStream()));

            // Lines before the first one starting with GET are skipped, and nothing after it is
            // read.
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("GET")) {
                    int index = line.indexOf("GET /");
                    // Keeps the text between "GET /" and the last space, e.g. "GET
                    // /12/2048/1361.png HTTP/1.1" gives "12/2048/1361.png".
                    filePath = line.trim().substring(index + "GET /".length(), line.lastIndexOf(" ")).trim();
                    break;
                }
            }

            output = new PrintStream(client.getOutputStream());

            // When the stream ends with no GET line, the client gets a bare 500 status line.
            if (filePath == null) {
                sendError(output);
            } else {
                // A malformed path throws here and lands in the catch, so the connection closes
                // with no response at all.
                byte[] data = renderTile(filePath);

                if (data != null) {
                    // The headers are followed by an empty line and then exactly data.length body
                    // bytes.
                    output.println("HTTP/1.0 200 OK");
                    output.println("Content-Type: " + mimeTypeFor("png"));
                    output.println("Content-Length: " + data.length);
                    output.println();
                    output.write(data);
                    output.flush();
                } else {
                    sendError(output);
                }
            }
        } catch (Exception ignored) {
        } finally {
            // Closing the socket's stream also closes the socket; run's try-with-resources closes
            // it again.
            if (output != null) {
                output.close();
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }

    }

    // The path ends with zoom/column/number.type
    public byte[] renderTile(String uri) {
        // Reads the path from the end, e.g. "12/2048/1361.png" gives number 1361, column 2048 and
        // zoom 12; with no slash before the zoom, lastIndexOf returns -1 and the substring starts
        // at 0.
        int extensionIndex = uri.lastIndexOf(".");
        int tileNumberIndex = uri.lastIndexOf("/");
        int tileNumber = Integer.parseInt(uri.substring(tileNumberIndex + 1, extensionIndex));
        int tileColumnIndex = uri.substring(0, tileNumberIndex).lastIndexOf("/");
        int tileColumn = Integer.parseInt(uri.substring(tileColumnIndex + 1, tileNumberIndex));
        int zoomIndex = uri.substring(0, tileColumnIndex).lastIndexOf("/");
        int zoom = Integer.parseInt(uri.substring(zoomIndex + 1, tileColumnIndex));
        int tileSize = 512;
        Tile tileKey = new Tile(tileColumn, tileNumber, zoom, tileSize);
        MapSource.MapType type;
        // The extension must equal a MapType constant name exactly, or valueOf throws.
        type = MapSource.MapType.valueOf(uri.substring(extensionIndex + 1));
        Bitmap bitmap = tileLoader.renderTile(tileKey, type);

        if (bitmap == null) {
            return null;
        }

        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            // PNG is lossless, so the quality argument 0 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, outputStream);
            return outputStream.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A second start on a running instance does nothing; otherwise the count rises and a new
     * thread enters run.
     */
    public void start() {
        synchronized (TileServer.class) {
            if (!running) {
                running = true;
                runningCount += 1;
                (new Thread(this)).start();
            }
        }
    }

    public void stop() {
        synchronized (TileServer.class) {
            if (running) {
                // Only the stop that brings the count to zero closes the socket, which makes a
                // blocked accept throw and lets the loop see the null socket.
                int counter = --runningCount;
                running = false;

                if (counter == 0) {
                    try {
                        if (serverSocket != null) {
                            serverSocket.close();
                        }
                    } catch (IOException ignored) {
                    }

                    serverSocket = null;
                }
            }
        }
    }

    public void sendError(PrintStream output) {
        output.println("HTTP/1.0 500 Internal Server Error");
        output.flush();
    }

    @Override
    public void run() {
        // Any failure, such as the port being taken at bind, ends the thread with no signal to the
        // caller.
        try {
            // The lock lets only one thread create and bind the shared socket; setReuseAddress
            // must come before bind to take effect.
            synchronized (TileServer.class) {
                if (serverSocket == null) {
                    serverSocket = new ServerSocket();
                    serverSocket.setReuseAddress(true);
                    serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8778));
                }
            }

            // Each pass re-reads the static field, so a socket nulled by stop ends the loop;
            // clients are served one at a time on this thread.
            while (running) {
                ServerSocket currentServerSocket = serverSocket;
                if (currentServerSocket == null) {
                    break;
                } else {
                    try (Socket client = currentServerSocket.accept()) {
                        if (client == null) {
                            break;
                        }

                        handleClient(client);
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }
}
