/*
 * Downloads the SRTM3 elevation tiles for the 3×3 block of one-degree cells around a point, on a
 * background task. A bundled lookup table, copied from assets on first use, gives each cell's
 * region folder. The tile name and region then form a URL on a primary server that has a fallback,
 * and each downloaded zip is unzipped into the DEM folder and then deleted. After the loop the
 * default elevation provider is reinitialized, and the callback receives the count of unzipped
 * tiles unless the run was cancelled.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

public class SrtmDownloader {

    /* ================= REGIONS SRTM3 ================= */

    public volatile boolean cancelled;

    /**
     * The index is the 4-bit region code read from the table; code 0 maps to null, so that cell is
     * skipped.
     */
    public static final String[] regionPrefixes = {
            null, "Eurasia/", "North_America/", "Africa/",
            "Islands/", "South_America/", "Australia/"
    };

    /* ================= CALLBACK ================= */

    public interface DownloadCallback {
        /**
         * Receives the number of tiles whose zip unzipped successfully. It is not called after a
         * cancel, a failed table copy or an unexpected exception.
         */
        void onFinished(int downloadedTiles);
    }

    /* ================= MAIN ENTRY ================= */

    public void downloadAsync(
            double lat,
            double lon,
            DownloadCallback callback,
            boolean manual
    ) {
        // Returns at once; the download, including the callback, runs inside the task submitted to
        // the background pool.
        Aplicacion.instance.getBackgroundPool().submit(() ->
                downloadTiles(lat, lon, manual, callback)
        );
    }

    /**
     * Codes at or past the array length give null, the same as code 0.
     */
    public static String regionName(int idx) {
        if (idx < regionPrefixes.length)
            return regionPrefixes[idx];
        return null;
    }

    public final String readRegion(RandomAccessFile raf, int lat, int lon)
            throws IOException {

        // Cells beyond 60 degrees north or south have no table entry and are reported as skipped.
        if (Math.abs(lat) > 60) return null;

        // Maps longitude into 0..359, so each table row holds 360 cells packed two per byte in 180
        // bytes.
        lon = (lon + 360) % 360;
        boolean lower = (lon % 2 == 0);
        // Rows 0..60 hold northern latitudes and rows 61..120 hold southern ones; for example,
        // latitude -1 is row 61.
        int row = (lat < 0) ? Math.abs(lat) + 60 : lat;

        // Example: lat -5 and lon -3 give lon 357 (odd, so the low nibble), row 65 and offset
        // 65*180+178 = 11878.
        raf.seek((long) row * 180 + lon / 2);
        int region = raf.readByte();

        // Even longitudes use the high nibble of the shared byte and odd ones the low nibble.
        return regionName(lower ? (region >> 4) : (region & 0x0f));
    }

    /* ================= DOWNLOAD CORE ================= */

    public final void downloadTiles(double lat,
                                    double lon,
                                    boolean manual,
                                    DownloadCallback callback) {

        File data = new File(
                Aplicacion.instance.getFilesDir(),
                "smtr.bin"
        );

        // If copying the table from assets fails, the method returns without reinitializing the
        // provider or calling back.
        if (!data.exists()) {
            try {
                FileUtils.copyFromAssets(
                        "smtr.bin",
                        data.getAbsolutePath()
                );
            } catch (IOException e) {
                return;
            }
        }

        int downloaded = 0;

        try (RandomAccessFile raf = new RandomAccessFile(data, "r")) {

            // Floor moves negative coordinates down to the cell below, so -4.2 gives -5 and the
            // tile name S05.
            int baseLat = (int) Math.floor(lat);
            int baseLon = (int) Math.floor(lon);

            // demDir is joined to file names with no separator added, so it has to end with one.
            String destFolder = Aplicacion.instance.settings.demDir;
            Unzipper unzipper = new Unzipper();
            // once the primary server fails, the fallback server is used for the remaining tiles;
            // both servers are settings ("srtm_url", "srtm_url2")
            final String fallbackUrl = ProfileUtils.getDefaultPrefs().getString("srtm_url2", "https://dds.cr.usgs.gov/srtm/version2_1/SRTM3/");
            String baseUrl = ProfileUtils.getDefaultPrefs().getString("srtm_url", "https://srtm.kurviger.de/SRTM3/");

            // Visits the nine cells from baseLat-1..+1 by baseLon-1..+1, and checks the cancel
            // flag before each one.
            for (int lo = -1; lo <= 1; lo++) {
                for (int la = -1; la <= 1; la++) {

                    if (cancelled) break;

                    int iLat = baseLat + la;
                    int iLon = baseLon + lo;

                    String region;
                    try {
                        region = readRegion(raf, iLat, iLon);
                    } catch (IOException e) {
                        // A read error in the table skips this cell with no message.
                        continue;
                    }
                    if (region == null) {
                        Aplicacion.instance.postErrorMessage(
                                Aplicacion.instance.getString(R.string.msg_down_ignored, iLat, iLon),
                                0,
                                2
                        );
                        continue;
                    }

                    /* SRTM basename exacto */
                    String ext = iLat < 0 ? "S" : "N";
                    String extl = iLon < 0 ? "W" : "E";
                    // Builds names such as N47E008 or S05W003: hemisphere letters, then latitude
                    // padded to two digits and longitude to three; Locale.US keeps the digits
                    // ASCII.
                    String basename = String.format(
                            Locale.US,
                            "%s%02d%s%03d",
                            ext, Math.abs(iLat),
                            extl, Math.abs(iLon)
                    );

                    // Automatic runs skip cells whose .hgt already exists in either letter case,
                    // while manual runs download them again.
                    if (!manual) {
                        if (new File(destFolder + basename + ".hgt").exists() ||
                                new File(destFolder + basename + ".HGT").exists()) {
                            Aplicacion.instance.postErrorMessage(
                                    Aplicacion.instance.getString(R.string.msg_down_exist,basename),
                                    0,
                                    2
                            );
                            continue;
                        }
                    }

                    // The zip is saved straight into the DEM folder and unzipped beside itself.
                    final String dest=destFolder + basename + ".hgt.zip";

                    String url = baseUrl
                            + region + basename + ".hgt.zip";
                    FileDownloader fileDownloader = new FileDownloader();
                    FileDownloader.DownloadResult response = fileDownloader.downloadResource(url, dest);
                    File result = response.file;

                    // The retry happens only while the fallback differs from the current base, so
                    // once the switch has been made, a second failure is final.
                    if ((result == null || !result.exists())
                            && !baseUrl.equals(fallbackUrl)) {
                        url = fallbackUrl
                                + region + basename + ".hgt.zip";
                        fileDownloader = new FileDownloader();
                        response = fileDownloader.downloadResource(url,dest);
                        result = response.file;
                        baseUrl = fallbackUrl;
                    }

                    if (result == null || !result.exists()) {
                        Aplicacion.instance.postErrorMessage(
                                Aplicacion.instance.getString(R.string.err_dem_down, destFolder + basename + ".hgt"),
                                1,
                                3
                        );
                    } else {
                        // Only successful unzips are counted, but the message and the deletion of
                        // the zip below happen either way.
                        if (unzipper.unzip(result.getAbsolutePath(), result.getParent(),false)) {
                            downloaded++;
                        }
                        Aplicacion.instance.postErrorMessage(
                                Aplicacion.instance.getString(R.string.msg_down_res_ok)+": "+result.getName(),
                                0,
                                4
                        );
                        SafFileHelper.deleteFile(Aplicacion.instance,result);
                    }
                }
            }

        } catch (Exception ignored) {
            // Any other exception ends the whole run without reinitializing the provider or
            // calling back.
            return;
        }
        // This runs even after a cancel, so tiles fetched before the cancel are picked up.
        CompositeElevationProvider.getDefault().reinitialize();
        if (!cancelled && callback != null) {
            callback.onFinished(downloaded);
        }
    }
}
