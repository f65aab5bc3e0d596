/*
 * Routes intents the map activity receives to imports, downloads and map openings. handleDeepLink
 * handles app-specific schemes and passes everything else to handleViewIntent, which branches on
 * image type, then on the URI scheme and, for files, on the file name's extension. Downloads are
 * queued through DownloadWorker.startFromIntent with extras for the type code, URL, target folder
 * and optional name, mostly via openDownload. Profile and online-map imports go through
 * confirmation dialogs whose button handlers are the on... methods, and zip and profile imports
 * run on the app's worker pool behind a progress dialog.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.workers.DownloadWorker;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.List;
import java.util.zip.ZipInputStream;

public abstract class IntentImporter {

    /**
     * Shows the progress dialog on the calling thread, then reads the zip on the worker pool;
     * showThemeImportDialog dismisses the dialog afterwards.
     */
    public static void importZipAsync(final ActivityMap2 activity, final Uri uri) {
        activity.displayProgressDialog(activity.getString(R.string.proceso_largo), null, false);
        Aplicacion.instance.getWorkerPool().execute(() -> readZipEntries(activity, uri));
    }

    public static void handleViewIntent(final ActivityMap2 activity, final Intent intent, final String type, final Uri uri) {
        // Image intents are resolved to a file path and handed to dispatchCommand; this branch
        // returns even when no path is found, so images never reach the scheme switch.
        if (type != null && type.startsWith("image/")) {
            final Uri intentUri = intent.getData();
            if (intentUri != null) {
                final String path = MediaPathResolver.getRealPath(activity, intentUri);
                if (path != null) activity.dispatchCommand(130, path, intentUri);
            }
            return;
        }

        // A null scheme becomes the empty string because switching on a null String throws
        // NullPointerException; schemes with no case do nothing.
        switch (uri.getScheme() != null ? uri.getScheme() : "") {
            case "https":
            case "http": {
                final String url = uri.toString();
                // For the first recognised host, the first word of the q parameter names the place
                // to open, e.g. q "Paris France" opens "Paris"; without q the text after the last
                // slash is used, and a URL with no slash opens nothing. Any failure shows the URI
                // error toast.
                if (url.contains("google.com")) {
                    try {
                        final String queryParam = Uri.parse(url).getQueryParameter("q");
                        if (queryParam != null) {
                            activity.openMapByName(queryParam.split(" ")[0], false, false, true);
                        } else {
                            final int i = url.lastIndexOf('/');
                            if (i > 0) activity.openMapByName(url.substring(i + 1), false, false, true);
                        }
                    } catch (Exception e) {
                        activity.safeToast(R.string.error_uri, 3);
                    }
                } else if (url.contains("oruxmaps.com")) {
                    try {
                        String trackId = uri.getQueryParameter("route");
                        if (trackId != null) {
                            activity.loadTrackById(Long.parseLong(trackId));
                        } else {
                            final String q = uri.getQueryParameter("q");
                            if (q != null) activity.openMapByName("geo:" + q, false, false, true);
                        }
                    } catch (Exception ignored) {}
                } else {
                    // Any other web URL is queued as a layer download with the URL unchanged.
                    final Intent intentWorker = new Intent();
                    intentWorker.putExtra("url", url);
                    intentWorker.putExtra("tipo", DownloadWorker.DownloadType.CAPA.code);
                    DownloadWorker.startFromIntent(intentWorker);
                }
                break;
            }
            case "file":
            case "content": {
                // The file name, not the MIME type, selects the import; checks run in order, so a
                // name matching an earlier suffix never reaches a later test.
                final String path = MediaPathResolver.getFileName(activity, uri);
                if (path.endsWith(".zip")) {
                    importZipAsync(activity, uri);
                } else if (path.endsWith(".profile")) {
                    showImportProfileDialog(activity, uri);
                } else if (MapSource.isMapFileName(path)) {
                    importFile(activity, uri);
                } else if (path.endsWith(".om_wms") || path.endsWith(".om_wmts")) {
                    importWmsFile(uri, path);
                } else {
                    // Anything unrecognised is loaded as a single URI with the intent's MIME type;
                    // the overlay extra defaults to false.
                    activity.loadUrisAsync(new Uri[] { uri }, new String[] { intent.getType() }, intent.getBooleanExtra("overlay", false));
                }
                break;
            }
            case "geo":
                activity.openMapByName(uri.toString(), false, false, true);
                break;
        }
    }

    public static void handleDeepLink(ActivityMap2 activity, Intent intent, String type, Uri uri){
        // Same null-scheme guard as handleViewIntent; unknown schemes fall through to it.
        switch (uri.getScheme() != null ? uri.getScheme() : "") {
            case "avenzamaps":
            case "orux-map":
                // Each value of the repeated map query parameter becomes its own map download.
                List<String> maps = uri.getQueryParameters("orux-map");
                if (maps != null && !maps.isEmpty()) {
                    for (String url : maps) {
                        if (!url.startsWith(uri.getScheme())) url = uri.getScheme() + "://" + url;
                        openDownload(DownloadWorker.DownloadType.MAPA, Uri.parse(url), null, new Intent());
                    }
                } else {
                    // Without such values, the query parameter named after the scheme is removed
                    // and the rest of the URI is downloaded as a map.
                    openDownload(DownloadWorker.DownloadType.MAPA, UrlUtils.removeQueryParam(uri, uri.getScheme()), null, new Intent());
                }
                break;
            case "orux-on-maps":
                showOnlineMapsDialog(activity, uri);
                break;
            case "orux-track":
                openDownload(DownloadWorker.DownloadType.TRACK, uri, null, new Intent());
                break;
            case "orux-mf-theme":
                openDownload(DownloadWorker.DownloadType.TEMA, uri, null, new Intent());
                break;
            case "orux-profile":
                showProfileDialog(activity, uri, true);
                break;
            case "orux-layer":
                openDownload(DownloadWorker.DownloadType.CAPA, uri, null, new Intent());
                break;
            default:
                handleViewIntent(activity, intent, type, uri);
        }
    }

    public static void importFile(final ActivityMap2 activity, final Uri uri) {
        MapDbTools.confirmImport(activity, uri);
    }

    public static void openDownload(final DownloadWorker.DownloadType tipo, final Uri uri, final String name, final Intent intent) {
        final String scheme = uri.getScheme();
        String url = uri.toString().replace(scheme + "://", "").trim();
        if (!url.startsWith("http")) url = "https://" + url;
        intent.putExtra("tipo", tipo.code);
        intent.putExtra("url", url);
        // Maps go to the maps directory and themes to the styles directory; every other type
        // passes a null folder.
        intent.putExtra("folder", tipo == DownloadWorker.DownloadType.MAPA ?
                Aplicacion.instance.settings.mapsDir :
                (tipo == DownloadWorker.DownloadType.TEMA ? Aplicacion.instance.settings.stylesDir : null));
        // The name extra is only set when a name is given; extras already on the passed intent,
        // such as keep or append, are kept.
        if (name != null) intent.putExtra("name", name);
        DownloadWorker.startFromIntent(intent);
    }

    public static void showOnlineMapsDialog(ActivityMap2 activity, Uri uri)
    {
        // Whether the custom online-map sources file exists decides which buttons the dialog
        // offers.
        final File custom = new File( new File(Aplicacion.instance.getStorageDir(), AppConstants.DATA_DIR_NAME), "customonlinemaps");
        final File customXml = new File(custom, "onlinemapsources.xml");
        final boolean exist = customXml.exists();
        final DialogFactory.Builder builder = new DialogFactory.Builder(activity)
                .setCustomMessage(activity.getString(R.string.down_on_maps2, uri.toString().replace("orux-on-maps://", "https://")))
                .setNeutralButtonRes(R.string.cancel, null)
                .setConfirmButtonRes( exist ? R.string.override : R.string.ok, (dialog, which) -> onOverrideMap(uri, dialog, which));
        // Only with an existing file is a keep-both choice offered, which downloads with the keep
        // extra set.
        if (exist) {
            builder.setCancelButtonRes(R.string.keep_both, (dialog, which) -> onKeepBothMaps(uri, dialog, which));
        }
        builder.create()
                .show();
    }

    public static void showImportProfileDialog(final ActivityMap2 activity, final Uri uri)
    {
        // Confirming leads to showProfileDialog with update false, so its create button imports
        // through importMapAsync instead of asking for a name.
        new DialogWrapper.DialogBuilder(activity).setTheme(3)
                .setMessage(R.string.import_profile)
                .setPositiveButton(R.string.ok, (dialog, which) -> onImportProfile(activity, uri, dialog, which))
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    public static void showProfileDialog(final ActivityMap2 activity, final Uri uri, final boolean update){
        // Create goes through onCreateProfileChoice: update true asks for a name first, false
        // imports at once. Add downloads the profile with the append extra under the name profile.
        new DialogWrapper.DialogBuilder(activity)
                .setTheme(3)
                .setMessage(activity.getString(R.string.import_profile2, Aplicacion.instance.settings.profileName))
                .setPositiveButton(R.string.create, (dialog, which) -> onCreateProfileChoice(update, activity, uri, dialog, which))
                .setNegativeButton(R.string.add, (dialog, which) -> onAppendProfile(uri, dialog, which))
                .create()
                .show();
    }

    public static void importMapAsync(ActivityMap2 activity, Uri uri){
        activity.displayProgressDialog(activity.getString(R.string.proceso_largo), null, false);
        // The import runs on the worker pool; importMapTask closes the progress dialog itself.
        Aplicacion.instance.getWorkerPool().execute(() -> importMapTask(uri, activity));
    }

    public static void showProfileNameDialog(final ActivityMap2 activity, final Uri uri) {
        final View viewName = View.inflate(activity, R.layout.et_name, null);
        final EditText editText = viewName.findViewById(R.id.et_value);
        final TextInputLayout textInputLayout = viewName.findViewById(R.id.ti);
        textInputLayout.setHint(R.string.nombre);
        final TextView intro = viewName.findViewById(R.id.intro);
        intro.setText(R.string.import_new_profile);
        // Confirming passes the entered text to onProfileNamed, which starts the profile download
        // under that name.
        new DialogFactory.Builder(activity)
                .setCustomView(viewName)
                .setTitleRes(R.string.name_profile)
                .setConfirmButtonRes(R.string.ok, (dialog, which) -> onProfileNamed(editText, uri, dialog, which))
                .setCancelButtonRes(R.string.cancel, null)
                .create()
                .show();
    }

    public static void onOverrideMap(Uri uri, DialogInterface dialog, int which){
        openDownload(DownloadWorker.DownloadType.MAPAS_ON, uri, null, new Intent());
    }

    public static void onKeepBothMaps(Uri uri, DialogInterface dialog, int which){
        Intent i = new Intent();
        i.putExtra("keep", true);
        openDownload(DownloadWorker.DownloadType.MAPAS_ON, uri, null, i);
    }

    public static void onImportProfile(ActivityMap2 activity, Uri uri, DialogInterface dialog, int which){
        showProfileDialog(activity, uri, false);
    }

    public static void onCreateProfileChoice(boolean update, ActivityMap2 activity, Uri uri, DialogInterface dialog, int which){
        if (update) {
            showProfileNameDialog(activity, uri);
        } else {
            importMapAsync(activity, uri);
        }
    }

    public static void onAppendProfile(Uri uri, DialogInterface dialog, int which){
        Intent i = new Intent();
        i.putExtra("append", true);
        openDownload(DownloadWorker.DownloadType.PROFILE, uri, "profile", i);
    }

    public static void importMapTask(Uri uri, ActivityMap2 activity){
        // The progress dialog is dismissed and success shown as soon as importProfileAsync
        // returns.
        ProfileUtils.importProfileAsync(uri, null, false);
        activity.dismissProgressDialog();
        activity.safeToast( R.string.import_ok, 1);
    }

    public static void onProfileNamed(EditText editText, Uri uri, DialogInterface dialog, int which){
        String name = editText.getText().toString().trim();
        // A blank or whitespace-only name falls back to profile.
        if (name.isEmpty()) name = "profile";
        Intent i = new Intent();
        openDownload(DownloadWorker.DownloadType.PROFILE, uri, name, i);
    }

    public static void onMoveTheme(Uri uri, DialogInterface dialog, int which){
        final Intent intent = new Intent();
        // Unlike openDownload, the URI string is sent as is, without scheme stripping or an https
        // prefix, and always targets the styles directory.
        intent.putExtra("tipo", DownloadWorker.DownloadType.MUEVE.code);
        intent.putExtra("url", uri.toString());
        intent.putExtra("folder", Aplicacion.instance.settings.stylesDir);
        DownloadWorker.startFromIntent(intent);
    }

    public static void showThemeImportDialog(ActivityMap2 activity,  List<String> filenames, Uri uri){
        // Dismissed first in every case, since each readZipEntries run ends here.
        activity.dismissProgressDialog();
        // A null list, left when the zip could not be read, or an empty one shows the unknown-type
        // toast; after a read error that follows the error toast.
        if (filenames != null && !filenames.isEmpty()) {
            new DialogWrapper.DialogBuilder(activity)
                    .setTheme(3)
                    .setMessage(R.string.import_theme)
                    .setPositiveButton(R.string.yes, (dialog, which) -> onMoveTheme(uri, dialog, which))
                    .setNegativeButton(R.string.no, null)
                    .create()
                    .show();
        } else {
            activity.safeToast(R.string.unknown_file_tipe, 3);
        }
    }

    public static void readZipEntries(ActivityMap2 activity, Uri uri){
        List<String> filenames = null;
        try {
            final ZipInputStream zipInputStream = new ZipInputStream(activity.getContentResolver().openInputStream(uri));
            filenames = ZipAssetLoader.listXmlEntries(zipInputStream);
        } catch (Exception e) {
            activity.safeToast(R.string.error, 3);
        }

        // Copied into a final local because the lambda may only capture effectively final
        // variables, and filenames is reassigned inside the try.
        final List<String> finalFilenames = filenames;
        // The dialog is built on the UI thread, while this method runs on the worker pool.
        activity.runOnUiThread(() -> showThemeImportDialog(activity, finalFilenames, uri));
    }

    public static void importWmsFile(Uri uri, String path)
    {
        MapDbTools.importMapInBackground(uri, path);
    }
}
