package unnamed;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.layer.download.DownloadJob;
import org.mapsforge.map.layer.download.tilesource.TileSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Fetches the image of one download job from its tile source's address and makes a tile bitmap of
 * it (the library's own downloader is not public).
 */
public class JobBuilder {
    public final DownloadJob job;
    public final GraphicFactory graphicFactory;

    public JobBuilder(DownloadJob job, GraphicFactory graphicFactory) {
        this.job = job;
        this.graphicFactory = graphicFactory;
    }

    /**
     * Returns null when the answer is not an image the factory can decode.
     */
    public TileBitmap build() throws IOException {
        TileSource source = job.tileSource;
        URLConnection connection = source.getTileUrl(job.tile).openConnection();
        connection.setConnectTimeout(source.getTimeoutConnect());
        connection.setReadTimeout(source.getTimeoutRead());
        if (source.getUserAgent() != null)
            connection.setRequestProperty("User-Agent", source.getUserAgent());
        if (source.getReferer() != null)
            connection.setRequestProperty("Referer", source.getReferer());
        if (source.getAuthorization() != null)
            connection.setRequestProperty("Authorization", source.getAuthorization());
        if (connection instanceof HttpURLConnection)
            ((HttpURLConnection) connection).setInstanceFollowRedirects(source.isFollowRedirects());
        try (InputStream in = connection.getInputStream()) {
            TileBitmap bitmap = graphicFactory.createTileBitmap(in, job.tile.tileSize, job.hasAlpha);
            bitmap.setExpiration(connection.getExpiration());
            return bitmap;
        } catch (org.mapsforge.core.graphics.CorruptedInputStreamException e) {
            return null;
        }
    }
}
