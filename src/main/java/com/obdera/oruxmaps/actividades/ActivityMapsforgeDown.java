/*
 * Shows a download page for maps, POI files, DEM tiles or routes in a WebView and turns taps on
 * downloadable links into background download jobs. onCreate reads the page address from the
 * intent or a preference, picks the title and WebView options from it, and loads the page. The
 * WebView client catches links ending in .poi, .map, .zip or .ghz and asks for confirmation, and
 * an accepted link goes to startDownload, which queues a DownloadWorker job. Queued addresses
 * collect in downloadedFiles, and finishWithResult hands them to the caller; both back and the
 * home button go through it.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.workers.DownloadWorker;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.MessageDialogFragment;
import unnamed.ProfileUtils;

public class ActivityMapsforgeDown extends MiSherlockFragmentActivity {


    /**
     * Address of the page being shown. Besides the first load it sets the title and the WebView
     * options, and in startDownload it sets the download type, so it must hold the page address
     * and not a file's address.
     */
    public String url;
    /**
     * Read from the "close_down" extra; when true the activity finishes after the first queued
     * download instead of letting the user pick more.
     */
    public boolean closeWhenDone;

    /**
     * Together with downloadedFiles this is what finishWithResult reports: whether any download
     * was queued and the address of each one, in order. Track downloads are not added here.
     */
    public boolean downloadedAny;
    public final List downloadedFiles = new ArrayList();


    @Override
    public AssetManager getAssets() {
        return this.getResources().getAssets();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // If the layout cannot be inflated, the activity shows an error toast and finishes,
        // returning before anything is read from the intent.
        try {
            setContentView(R.layout.main_help);
        } catch (Exception e) {
            this.safeToast(R.string.error_conecting, 3);
            finish();
            return;
        }

        closeWhenDone = getIntent().getBooleanExtra("close_down", false);

        url = getIntent().getStringExtra("url");
        if (url == null) {
            // the maps page's server is a setting ("mapsforge_url")
            url = ProfileUtils.getDefaultPrefs().getString("mapsforge_url", "https://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/v5/");
        }

        final String source = url;
        boolean desktopMode = false;
        boolean javaScriptEnabled = false;

        // The exact page address picks the title. Only the route page turns on JavaScript and
        // desktop mode, and any other address gets the default action bar.
        switch (source) {

            case "https://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/maps/v5/":
                setActionBar(getString(R.string.mapsforge_rep));
                break;

            case "https://www.offline-maps.example/graphhopper/":

                setActionBar("Graphhopper");
                break;

            case "http://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/pois/":
                setActionBar(getString(R.string.poi_down).toUpperCase());
                break;

            case "http://viewfinderpanoramas.org/Coverage%20map%20viewfinderpanoramas_org3.htm":
                setActionBar(getString(R.string.dem_down).toUpperCase());
                break;

            case "http://centrodedescargas.cnig.es/CentroDescargas/indice-rutas":
                desktopMode = true;
                javaScriptEnabled = true;
                setActionBar(getString(R.string.route_down).toUpperCase());
                break;

            default:
                setActionBar();
                break;
        }

        final WebView webView = (WebView) findViewById(R.id.webkit);
        setupWebView(webView, javaScriptEnabled, desktopMode);
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back is consumed here so that leaving goes through finishWithResult and the caller still
        // gets the list of downloads.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithResult();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Decides whether a DEM file name belongs to a tile that already has local .hgt data. It takes
     * the part before the first dot and drops a trailing v2. A three-character name is then read
     * as a northern tile (letter row, two-digit column) and a four-character name starting with S
     * as a southern one. For example, "A31v2.zip" gives tile A31, lat 0, lng 31. Any other length,
     * a name with no dot, or a non-numeric column (which throws and is caught) gives false.
     */
    public final boolean isSrtmName(final String fileName) {

        if (fileName == null) {
            return false;
        }

        try {
            final String base = fileName.substring(0, fileName.indexOf('.'));
            final String tile = base.endsWith("v2") ?
                    base.substring(0, base.length() - 2) : base;

            final int length = tile.length();

            if (length == 3) {
                final int lng = Integer.parseInt(tile.substring(1));
                final int lat = tile.charAt(0) - 'A';

                return hasSrtmTiles(lat, lng, true);
            }

            if (length == 4 && tile.charAt(0) == 'S') {
                final int lng = Integer.parseInt(tile.substring(2));
                final int lat = tile.charAt(1) - 'A';

                return hasSrtmTiles(lat, lng, false);
            }

        } catch (Exception ignored) {
            // fail silently
        }

        return false;
    }

    public final boolean hasSrtmTiles(final int lat, final int lng, final boolean north) {

        // Each letter row spans four latitudes. A southern tile starts one further out, so lat 0
        // gives S01 to S04 in the south but N00 to N03 in the north. Column 31 maps to 0. Lower
        // columns give a negative offset that is flipped to a western start counting down: column
        // 30 gives offset -6, so start 6 and direction -1, producing W006 down to W001.
        final int latOffset = north ? lat * 4 : (lat * 4) + 1;
        final int lngOffset = (lng - 31) * 6;

        final boolean rotateCoordinates = lngOffset < 0;

        final int start = rotateCoordinates ? -lngOffset : lngOffset;
        final int direction = rotateCoordinates ? -1 : 1;

        final ArrayList files = new ArrayList<>();

        // one tile covers 4 x 6 one-degree .hgt files
        for (int j = 0; j < 6; j++) {
            for (int i = 0; i < 4; i++) {
                // Names look like N00E000.hgt: hemisphere letter, two-digit latitude, E or W,
                // three-digit longitude. Locale.US keeps the digits ASCII.
                final String hgt = String.format(Locale.US, "%c%02d%s%03d.hgt",
                        north ? 'N' : 'S', latOffset + i,
                        rotateCoordinates ? 'W' : 'E',
                        start + (j * direction));
                files.add(hgt);
            }
        }
        File dir = new File(Aplicacion.instance.settings.demDir);

        // Lists only the files in the DEM folder whose names match one of the 24 candidates. A
        // missing or unreadable folder makes list return null, which counts as no tiles.
        String[] list = dir.list((dir1, name) -> containsName(files, dir1, name));
        return list != null && list.length > 0;
    }

    /**
     * Used as the FilenameFilter body. The directory argument is ignored, and the match is an
     * exact, case-sensitive comparison against each candidate.
     */
    public static boolean containsName(ArrayList files, File file, String name) {
        for (String filename : (ArrayList<String>) files) {
            if (filename.equals(name)) return true;
        }
        return false;
    }


    public final void setupWebView(final WebView webView, final boolean javaScriptEnabled, final boolean desktopMode) {
        webView.getSettings().setUserAgentString("Mozilla/5.0 Google");
        webView.getSettings().setJavaScriptEnabled(javaScriptEnabled);
        webView.setWebViewClient(new WebViewClient() {

            // A link whose path ends in one of the downloadable extensions opens a confirmation
            // dialog and returns true, so the WebView does not navigate. Everything else,
            // including a null URI, falls through to normal loading.
            public final boolean handleUri(final Uri uri) {

                final String path = (uri != null && uri.getPath() != null)
                        ? uri.getPath() : "";

                if (path.endsWith(".poi") || path.endsWith(".map") || path.endsWith(".zip") || path.endsWith(".ghz")) {
                    confirmDownload(ActivityMapsforgeDown.this, uri);
                    return true;
                }

                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String uri) {
                // Both the string and the request overloads go through handleUri, so links are
                // caught whichever overload the WebView calls.
                return handleUri(Uri.parse(uri)) || super.shouldOverrideUrlLoading(view, uri);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                return handleUri(request.getUrl()) || super.shouldOverrideUrlLoading(view, request);
            }
        });

        // A download listener is installed only in desktop mode; it sends direct file responses to
        // startTrackDownload.
        if (desktopMode) {
            webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength)
                    -> startTrackDownload(url, userAgent, contentDisposition, mimetype, contentLength));
        }
    }

    public final void startDownload(String url) {
        final Intent data = new Intent();
        // The download type follows the page, not the file: the routing-graph page gives
        // GRAPHHOPPER, the DEM page gives DEM, and any other page gives MAPA. Only MAPA jobs get
        // an explicit target folder, the maps directory; the others pass null.
        final int tipo = "https://www.offline-maps.example/graphhopper/".equals(this.url) ? DownloadWorker.DownloadType.GRAPHHOPPER.code :
                "http://viewfinderpanoramas.org/Coverage%20map%20viewfinderpanoramas_org3.htm".equals(this.url) ? DownloadWorker.DownloadType.DEM.code : DownloadWorker.DownloadType.MAPA.code;
        data.putExtra("url", url);
        data.putExtra("tipo", tipo);
        data.putExtra("folder", tipo == DownloadWorker.DownloadType.MAPA.code ? aplicacion.settings.mapsDir : null);
        DownloadWorker.startFromIntent(data);
        downloadedFiles.add(url);
        downloadedAny = true;
        // With closeWhenDone set, the first accepted download ends the activity and returns that
        // single address.
        if (closeWhenDone) finishWithResult();
    }

    public final void finishWithResult() {
        Intent data = new Intent();
        data.putExtra("down", downloadedAny);
        // The caller gets "down" and the queued addresses as a String array under "files"; with no
        // downloads these are false and an empty array.
        data.putExtra("files", (String[]) downloadedFiles.toArray(new String[0]));
        setResult(RESULT_OK, data);
        finish();
    }

    public final void startTrackDownload(final String url,
                                         final String userAgent,
                                         final String contentDisposition,
                                         final String mimetype,
                                         final long contentLength) {

        final String fileName = contentDisposition;
        // Only the Content-Disposition text is searched for .kml. Matching downloads go to the
        // tracks folder as TRACK jobs; they are not added to downloadedFiles and do not close the
        // activity.
        if (fileName != null && fileName.contains(".kml")) {
            Intent data = new Intent();
            final int tipo = DownloadWorker.DownloadType.TRACK.code;
            data.putExtra("url", url);
            data.putExtra("tipo", tipo);
            data.putExtra("folder", aplicacion.settings.tracksDir);
            DownloadWorker.startFromIntent(data);
        }
    }

    public static void confirmDownload(final ActivityMapsforgeDown activity,
                                       final Uri uri) {
        activity.showDownloadConfirm(uri);
    }

    public final void startDownloadFromUri(Uri uri) {
        startDownload(uri.toString());
    }


    public final void showDownloadConfirm(final Uri uri) {

        final String uriString = uri.toString();

        final String message;

        // The message depends on where the file lives: the POI mirror, the DEM site, the
        // routing-graph site, or otherwise a map. Each message ends with the background-task note.
        if (uriString.startsWith("http://ftp-stud.hs-esslingen.de/pub/Mirrors/download.mapsforge.org/pois/")) {

            message = getString(R.string.down_pois, uri.getLastPathSegment()) + "\n\n" + getString(R.string.bg_task);

        } else if (uriString.contains("viewfinderpanoramas.org")) {

            final String path = uri.getLastPathSegment();
            // For DEM files, isSrtmName picks a different message when the tile already has .hgt
            // files in the DEM folder.
            message = isSrtmName(path)
                    ? getString(R.string.down_map_al, uri.getLastPathSegment()) + "\n\n" + getString(R.string.bg_task)
                    : getString(R.string.down_map_dem, uri.getLastPathSegment()) + "\n\n" + getString(R.string.bg_task);

        } else if (uriString.startsWith("https://www.offline-maps.example/graphhopper/")) {

            message = getString(R.string.down_graph, uri.getLastPathSegment()) + "\n\n" + getString(R.string.bg_task);

        } else {
            message = getString(R.string.down_map, uri.getLastPathSegment()) + "\n\n" + getString(R.string.bg_task);
        }

        final MessageDialogFragment newInstance = MessageDialogFragment.newInstanceWithType(null,
                message, true, 3);
        // The download is queued only when the dialog is accepted; dismissing it leaves
        // downloadedFiles unchanged.
        newInstance.setAcceptListener(() -> startDownloadFromUri(uri));

        newInstance.showDialog(getSupportFragmentManager(), "", true);

    }

}
