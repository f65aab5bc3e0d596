package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * FileDownloader → Descargador genérico con soporte de progreso
 *
 * Características:
 *  • Barra de progreso opcional mediante ProgressListener (callback desacoplado de dominio).
 *  • Cancelación desde hilo externo con cancel().
 */
public class FileDownloader {

    /** Resultado de una descarga con nombre de archivo del servidor */
    public static class DownloadResult {
        public File file;
        /** Nombre del archivo obtenido del header Content-Disposition, o null si no disponible */
        public String fileName;
    }

    /** Bandera de cancelación (también se activa si la descarga falla) */
    public volatile boolean cancelled;

    /** Callback opcional de progreso (proporciona logicamente porcentaje 0–100) */
    public SafFileHelper.ProgressListener progressListener;

    /**
     * Descarga un archivo usando HttpRequests+OkHttpClient.
     *
     * @param urlSingle   URL del archivo
     * @param destFilePath ruta destino (se usa un temporal con sufijo __ al lado)
     * @param headers     cabeceras HTTP adicionales
     * @return archivo descargado, o null si error
     */
    public static File downloadToFile(String urlSingle, String destFilePath, HashMap headers) {
        // Static, so cancelled and progressListener have no effect on this transfer.
        File tempfile = null;
        Response response = null;
        try {
            // No whole-call limit (0): a long download is bounded by the 120 s socket timeouts.
            OkHttpClient client = HttpRequests.createClient(urlSingle,
                    0L,
                    120000L,
                    null, null);

            // Construir headers para HttpRequests
            ArrayList<HttpHeader> httpHeaders = null;
            if (headers != null && !headers.isEmpty()) {
                httpHeaders = new ArrayList<>();
                // Keys and values must be Strings. Any other type throws ClassCastException, which
                // is caught below and turns into a null result.
                for (Object key : headers.keySet())
                    httpHeaders.add(new HttpHeader((String) key, (String) headers.get(key)));
            }

            response = client.newCall(HttpRequests.buildGetRequest(urlSingle, null, httpHeaders)).execute();
            // Returns before any temp file exists. The finally block still closes the response.
            if (!response.isSuccessful() || response.body() == null) return null;

            InputStream in = response.body().byteStream();
            byte[] data = new byte[256 * 1024];
            int count;
            // Writes to a sibling with a "__" suffix. The last two characters are stripped later,
            // so "/maps/a.map__" becomes "/maps/a.map".
            tempfile = new File(destFilePath + "__");
            java.io.OutputStream os = null;
            try {
                os = SafFileHelper.openOutputStreamFor(Aplicacion.instance, tempfile, false);
                while ((count = in.read(data)) != -1) os.write(data, 0, count);
                os.flush();
            } finally {
                if (os != null) try { os.close(); } catch (Exception ignored) {}
            }
            response.close();
            response = null;
        } catch (Exception ee) {
            // Any exception removes the temp file and makes the method return null.
            if (tempfile != null && tempfile.exists()) {
                SafFileHelper.deleteFile(Aplicacion.instance, tempfile);
                tempfile.delete();
            }
            tempfile = null;
        } finally {
            if (response != null) { try { response.close(); } catch (Exception ignored) {} }
        }
        if (tempfile != null && tempfile.exists()) {
            String finalPath = tempfile.getAbsolutePath();
            finalPath = finalPath.substring(0, finalPath.length() - 2);
            File finalFile = new File(finalPath);
            // If the rename fails, null is returned and the "__" file is left in place.
            if (SafFileHelper.renameFile(Aplicacion.instance, tempfile, finalFile)) return finalFile;
        }
        return null;
    }

    /**
     * Cancela la descarga en curso.
     */
    public void cancel() {
        this.cancelled = true;
    }

    /**
     * Descarga desde una URL y guarda el archivo en la ruta indicada.
     * Si hay error o se cancela, el archivo se borra.
     *
     * @param urlSingle   URL del archivo
     * @param destFilePath ruta destino
     * @return DownloadResult con el file descargado y el fileName del servidor (puede ser null)
     */
    public DownloadResult downloadResource(String urlSingle, String destFilePath) {
        DownloadResult result = new DownloadResult();
        File file = new File(destFilePath);
        long existingSize = 0;

        // Si existe archivo parcial, intentar reanudar
        if (file.exists()) {
            // Existing bytes set the resume point. For example, 1000 bytes on disk sends "Range:
            // bytes=1000-".
            existingSize = file.length();
        }

        OutputStream out = null;
        InputStream inputStream = null;
        HttpURLConnection urlConnection = null;

        try {
            URL urlInputStream = new URL(urlSingle);
            NetworkSetup.prepare();
            urlConnection = (HttpURLConnection) urlInputStream.openConnection();

            urlConnection.setConnectTimeout(12000);
            // A read timeout of 0 means reads block indefinitely. cancel() is only seen between
            // reads.
            urlConnection.setReadTimeout(0);

            if (existingSize != 0)
                urlConnection.setRequestProperty("Range", "bytes=" + existingSize + "-");

            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();

            // Manejo de redirección
            if (responseCode >= 301 && responseCode <= 303) {
                String urlfound = RedirectResolver.resolve(urlSingle);
                if (urlfound != null) {
                    urlConnection.disconnect();

                    urlInputStream = new URL(urlfound);
                    NetworkSetup.prepare();
                    urlConnection = (HttpURLConnection) urlInputStream.openConnection();
                    urlConnection.setConnectTimeout(12000);
                    urlConnection.setReadTimeout(0);

                    if (existingSize != 0)
                        urlConnection.setRequestProperty("Range", "bytes=" + existingSize + "-");

                    urlConnection.connect();
                    responseCode = urlConnection.getResponseCode();
                }
            }

            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                // getContentLength gives -1 when the length is unknown or beyond int range. The
                // header is then parsed as a long. On a 206, this is the remaining length, so with
                // 1000 bytes on disk and Content-Length 3000, progress reaches 100 after 3000 new
                // bytes.
                long fileLength = urlConnection.getContentLength();

                // Extraer nombre de archivo de Content-Disposition si existe
                String fieldContentDisposition = urlConnection.getHeaderField("Content-Disposition");
                if (fieldContentDisposition != null && fieldContentDisposition.contains("=")) {
                    try {
                        // Takes the text between the first and second '=', up to any ';'. For example,
                        // attachment; filename="a.map" yields "a.map" in quotes, which
                        // extractFileName strips.
                        String filename = fieldContentDisposition.split("=")[1].split(";")[0];
                        filename = extractFileName(filename);
                        result.fileName = filename;
                    } catch (Exception ignored) {}
                }

                if (fileLength <= 0) {
                    String fieldContentLength = urlConnection.getHeaderField("Content-Length");
                    if (fieldContentLength != null) {
                        try { fileLength = Long.parseLong(fieldContentLength); }
                        catch (Exception ignored) {}
                    }
                }

                inputStream = urlConnection.getInputStream();

                // The last argument is true only for 206. A 200 answer to a Range request means
                // the server sent the whole body.
                out = SafFileHelper.openOutputStreamFor(Aplicacion.instance, new File(destFilePath), responseCode == HttpURLConnection.HTTP_PARTIAL);

                byte[] data = new byte[50 * 1024];
                int count;
                long total = 0;
                long lastPercent = 0;

                while ((count = inputStream.read(data)) != -1) {
                    total += count;
                    long percent = (total * 100) / fileLength;

                    // Actualizar progreso solo si cambió el porcentaje
                    if (progressListener != null && fileLength > 0 && lastPercent != percent) {
                        progressListener.onProgress((int) percent);
                        lastPercent = percent;
                    }

                    out.write(data, 0, count);
                    // The flag is checked after the chunk is written, so the chunk read last is
                    // always saved before stopping.
                    if (cancelled) break;
                }
            }
        } catch (Exception e) {
            // Un error marca la descarga como cancelada para descartar el parcial
            cancelled = true;
        } finally {
            try { if (out != null) out.close(); } catch (Exception ignored) {}
            try { if (inputStream != null) inputStream.close(); } catch (Exception ignored) {}
            try { if (urlConnection != null) urlConnection.disconnect(); } catch (Exception ignored) {}
        }

        // A response other than 200 or 206 leaves any existing file untouched, and it is still
        // returned.
        File resultFile = file.exists() ? file : null;
        // Si cancelado, borrar parcial
        if (cancelled && file.exists()) {
            file.delete();
            resultFile = null;
        }
        result.file = resultFile;
        return result;
    }

    /**
     * Descarga asíncrona. Ejecuta en un pool de fondo y notifica el resultado mediante callback.
     */
    public void downloadAsync(final String urlSingle, final String destFilePath,
                              final HashMap headers, final DownloadCallback callback) {
        // Runs the static downloadToFile, so cancel() does not stop the transfer. It only
        // suppresses the callback.
        Aplicacion.instance.getBackgroundPool().submit(() -> downloadAndDeliver(urlSingle, destFilePath, headers, callback));
    }

    /**
     * Callback para descarga asíncrona.
     */
    public interface DownloadCallback {
        void onDownloaded(File file);
    }

    /**
     * Descarga y luego entrega el resultado al callback si no fue cancelado.
     */
    public final void downloadAndDeliver(String urlSingle, String destFilePath, HashMap headers,
                                         final DownloadCallback callback) {
        File result = downloadToFile(urlSingle, destFilePath, headers);
        // The callback runs on the main thread and receives null on failure.
        Aplicacion.instance.runOnMainThread(() -> deliverResult(callback, result));
    }

    /**
     * Entrega el resultado al callback si la descarga no fue cancelada.
     */
    public final void deliverResult(DownloadCallback callback, File file) {
        // After cancel() or a failed downloadResource on this instance, the callback is never
        // called, not even with null.
        if (cancelled) return;
        callback.onDownloaded(file);
    }

    /**
     * Extrae el nombre de archivo de un valor de cabecera Content-Disposition.
     * Ej:
     *   filename="IGNMapa08.map" → IGNMapa08.map
     *   "IGNMapa08.map"          → IGNMapa08.map
     *   IGNMapa08.map            → IGNMapa08.map
     */
    public final String extractFileName(String raw) {
        String v = raw.trim();
        // Quitar comillas iniciales/finales
        if (v.startsWith("\"")) v = v.substring(1);
        if (v.endsWith("\"")) v = v.substring(0, v.length() - 1);
        // Tomar la última parte tras '/' para paths ocultos si aparecieran
        int slash = v.lastIndexOf('/');
        if (slash > -1) v = v.substring(slash + 1);
        int bslash = v.lastIndexOf('\\');
        if (bslash > -1) v = v.substring(bslash + 1);
        return v;
    }

    /**
     * Asigna listener de progreso. Puede ser null para desactivar.
     * @param listener Listener que recibe porcentaje logico (0-100).
     */
    public void setProgressListener(SafFileHelper.ProgressListener listener) {
        this.progressListener = listener;
    }
}
