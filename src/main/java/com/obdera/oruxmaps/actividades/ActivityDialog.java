/*
 * Shows one dialog, chosen by the "dialogo" int extra, and finishes once that dialog is done.
 * onCreate passes the code to handleDialogType, which calls one show method. Each show method
 * reads its own extras and attaches a dismiss or button listener that calls finish. Two dialogs
 * act on the user's answer. The resources dialog parses pipe-separated entries and then deletes
 * deprecated files or starts downloads. The folder-permission dialog opens the system folder
 * picker and persists the granted access in onActivityResult. Unknown codes finish at once.
 */
package com.obdera.oruxmaps.actividades;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.workers.DownloadWorker;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import unnamed.AppFolders;
import unnamed.DialogWrapper;
import unnamed.DialogFactory;
import unnamed.ProfileUtils;
import unnamed.ResourceInfo;
import unnamed.SafFileHelper;

public class ActivityDialog extends MiSherlockFragmentActivity {

    /**
     * Values of the "dialogo" extra. A missing extra reads as 0, which shows the missing-plugin
     * dialog.
     */
    private static final int DIALOG_MISSING_ANT_SERVICE = 0;
    private static final int DIALOG_AIRPLANE_MODE = 1;
    private static final int DIALOG_SOS_WARNING = 2;
    private static final int DIALOG_INFO = 3;
    private static final int DIALOG_SD_PERMISSION = 4;
    private static final int DIALOG_RESOURCES = 8;
    private static final int DIALOG_NEW_VERSION = 34;
    private static final int DIALOG_EXPIRED = 69;

    /* IGN APP */
    private static final int DIALOG_ADD_MAPS = 888;

    public final void openPlayStore(String packageName, DialogInterface dialog, int which) {

        // Opens the store page for the package named in the "package" extra, using a market: URI.
        Intent intent = new Intent(Intent.ACTION_VIEW,
            Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public final void finishOnAntDismiss(DialogInterface dialog) {

        finish();
    }

    public final void showMissingAntPlugin() {

        String service = getIntent().getStringExtra("servicio");
        String packageName = getIntent().getStringExtra("package");

        // Not cancelable and not closed by an outside touch, so only a button ends it. Either way
        // the dismiss listener finishes the activity.
        DialogWrapper dialog = new DialogWrapper.DialogBuilder(this)
            .setTitle("Missing Dependency")
            .setTheme(1)
            .setMessage("The required service\n\"" + service +
                "\"\n was not found. You need to install the ANT+ Plugins service or you may need to update your existing version if you already have it. Do you want to launch the Play Store to get it?")
            .setPositiveButton("Go to Store", (d, w) -> openPlayStore(packageName, d, w))
            .setNegativeButton(R.string.cancel, null)
            .setCancelable(false)
            .setOnDismissListener(d -> finishOnAntDismiss(d))
            .create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public final void finishOnInfoDismiss(DialogInterface dialog) {

        finish();
    }

    public final void showInfoDialog() {

        String message = getIntent().getStringExtra("texto");
        String url = getIntent().getStringExtra("url");

        DialogWrapper.DialogBuilder builder =
            new DialogWrapper.DialogBuilder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(d -> finishOnInfoDismiss(d));

        // The "url" extra is optional. Without it, only the OK button is shown.
        if (url != null) {
            builder.setNegativeButton(R.string.more_info,
                (d, w) -> openUrl(url, d, w));
        }
        builder.create().show();
    }

    public final void openUrl(String url, DialogInterface dialog, int which) {

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // A failure to open the link, for example no handler for the URI, is ignored.
        try {
            startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public final void finishOnExpiredDismiss(DialogInterface dialog) {
        finish();
    }

    public final void showExpiredDialog() {

        new DialogWrapper.DialogBuilder(this)
            .setTheme(1)
            .setMessage(getString(R.string.error_expired))
            .setPositiveButton(R.string.ok, null)
            .setOnDismissListener(d -> finishOnExpiredDismiss(d))
            .create()
            .show();
    }

    public final void finishOnOptionalUpdateCheck(CheckBox checkBox, DialogInterface dialog) {

        // A checked box stores ign_no_warn_up as true in the default preferences. The activity
        // finishes whether or not the box was checked.
        if (checkBox.isChecked()) {
            ProfileUtils.getDefaultEditor()
                .putBoolean("ign_no_warn_up", true)
                .apply();
        }
        finish();
    }

    public final void showNewResourcesDialog() {

        String[] resources = this.getIntent().getStringArrayExtra("url");
        // With no "url" array, nothing is shown.
        if(resources == null) return;
        StringBuilder text = new StringBuilder();
        for (String r : resources) {
	        // Each entry is pipe-separated, with the name in field 0 and the deprecation flag in
	        // field 2, so at least three fields are needed here. For example, "A|MAP|no" is listed
	        // as A followed by the deprecated label.
	        String[] fields = r.split("\\|");
	        text.append(fields[0]+ ("no".equalsIgnoreCase(fields[2])?getString(R.string.deprecated):"")+"\n");
        }


        DialogWrapper dialog = new DialogWrapper.DialogBuilder(this)
            .setTheme(3)
            .setMessage(getString(R.string.new_resources, text.toString()))
            .setPositiveButton(R.string.ok,
                (d, w) -> onResourcesConfirmed(resources, d, w))
            .setOnDismissListener(d -> finishOnResourceDismiss(d))
            .setNegativeButton(R.string.cancel, null)
            .setCancelable(false)
            .create();

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * OK runs the processing. Dismissal by either button then finishes through
     * finishOnResourceDismiss.
     */
    public final void onResourcesConfirmed(String[] resources, DialogInterface dialog, int which) {

        processResourceList(resources);
    }

    public final void processResourceList(String[] resources) {

        // When deleting, the "int" extra moves overlays to the private .tracks folder. When
        // downloading, it turns entries without their own type into internal-track downloads.
        boolean toInternal =
            getIntent().getBooleanExtra("int", false);

        final String MAP = "MAP";
        final String OVERLAY = "OVERLAY";
        final String CURSORS = "CURSORS";
        final String HELP = "HELP";

        for (String resource : resources) {

            // Field 1 gives the type, field 2 equal to "no" in any case means remove, and field 4
            // is the download URL, so a download entry needs at least five fields.
            String[] fields = resource.split("\\|");

            boolean isMap = MAP.equals(fields[1]);
            boolean isOverlay = OVERLAY.equals(fields[1]);
            boolean isCursor = CURSORS.equals(fields[1]);
            boolean isHelp = HELP.equals(fields[1]);
            boolean deprecated = "no".equalsIgnoreCase(fields[2]);

            if (deprecated) {

                File base;

                // A deprecated entry is deleted from the folder for its type. An entry whose type
                // matches none of the four is skipped.
                if (isMap) {
                    base = new File(String.valueOf(Aplicacion.instance.settings.mapsDir));
                } else if (isOverlay) {
                    if (toInternal) {
                        base = new File(Aplicacion.instance.getFilesDir(), ".tracks");
                    } else {
                        base = new File(String.valueOf(Aplicacion.instance.settings.tracksDir));
                    }
                } else if (isCursor) {
                    base = new File(String.valueOf(Aplicacion.instance.settings.cursorDir));
                } else if (isHelp) {
                    base = new File(Aplicacion.instance.getFilesDir(), ".help");
                } else {
                    continue;
                }

                File target = new File(base, fields[0]);

                // A name such as ../x that resolves outside the type's folder is skipped without
                // deleting anything.
                if (!isInsideFolder(base, target)) {
                    continue;
                }

                if (target.exists()) {
                    // Folders are removed recursively and files singly. A target that does not
                    // exist is left alone.
                    if (target.isDirectory()) {
	                    SafFileHelper.deleteRecursive(Aplicacion.instance, target, true);
                    } else {
                    	SafFileHelper.deleteFile(Aplicacion.instance, target);
                    }
                }

            } else {

                Intent intent = new Intent();
                intent.putExtra("url", fields[4]);

                // Overlays, cursors and help keep their own type whatever "int" says. MAP and
                // unrecognized types get 0, or the internal-track type when "int" is set.
                int type;
                if (isOverlay) type = DownloadWorker.DownloadType.CAPA.code;
                else if (isCursor) type = DownloadWorker.DownloadType.CURSOR.code;
                else if (isHelp) type = DownloadWorker.DownloadType.AYUDA.code;
                else if (toInternal) type = DownloadWorker.DownloadType.TRACK_INTERNO.code;
                else type = 0;

                intent.putExtra("tipo", type);
                // Each non-deprecated entry starts its own download.
                DownloadWorker.startFromIntent(intent);
            }
        }
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
     * check.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            // The trailing separator stops sibling prefixes from matching. With base /d/maps, the
            // target /d/maps2/x gives false, and so does a target equal to the base itself,
            // /d/maps.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    public final void finishOnResourceDismiss(DialogInterface dialog) {
        finish();
    }

    public final void openDonatePage(DialogInterface dialog, int which) {

        // Tries the store app's market: link first and falls back to the store's web page when no
        // app handles it. A failure there is ignored too.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=com.obdera.oruxmapsDonate")));
        } catch (ActivityNotFoundException ignored) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.obdera.oruxmapsDonate")));
            } catch (Exception ignored2) {
            }
        }
    }

    public final void openOruxmapsSite(DialogInterface dialog, int which) {

        // A failure to open the site is ignored.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://www.mapsapp.example")));
        } catch (Exception ignored) {
        }
    }

    public final void finishOnMoreDismiss(DialogInterface dialog) {
        finish();
    }

    public final void showNewVersionDialog() {
    	
        // Confirm opens the store page and the neutral button opens the website. Any dismissal
        // finishes the activity.
        DialogFactory.Builder builder = new DialogFactory.Builder(this);
        builder.setMessageRes(R.string.new_ver_om);
        builder.setConfirmButtonRes(R.string.go_market, (d, w) -> openDonatePage(d, w));
        builder.setNeutralButtonRes(R.string.go_web, (d, w) -> openOruxmapsSite(d, w));
        builder.setCancelButtonRes(R.string.cancel, null);
        builder.setOnDismissListener(d -> finishOnMoreDismiss(d));
        builder.create().show();
    }

	public static void onAddMapsConfirmed(ResourceInfo.Entry[] result, DialogInterface dialog, int which) {
		
    	if (result.length > 0) {
            ResourceInfo.Entry entry = result[0];
            new Intent();
            throw null;
	    }
	}

    public final void showAirplaneModeError() {

        // Closing it in any way finishes the activity through finishOnErrorDismiss.
        new DialogWrapper.DialogBuilder(this)
            .setTheme(3)
            .setMessage(getString(R.string.error_airplane))
            .setPositiveButton(R.string.ok, null)
            .setOnDismissListener(d -> finishOnErrorDismiss(d))
            .create()
            .show();
    }

    public final void finishOnErrorDismiss(DialogInterface dialog) {

        finish();
    }

	public final void sendSosMessages() {

		SmsManager smsMgr = SmsManager.getDefault();

		// Phone numbers come from the active profile's sos_phones preference as a comma-separated
		// list. The default empty string splits into one empty entry, so nothing is sent.
		String phones = ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).getString("sos_phones", "");
		// The test text is split into SMS-sized parts once, and the same parts go to every number.
		ArrayList<String> dividedMsgs = smsMgr.divideMessage(getString(R.string.sos_msg_test));
		String[] phoneArray = phones.split(",");
		for (String phone : phoneArray) {
			// For example, "600 1, ,700" sends to "600 1" and "700", and the blank middle entry is
			// skipped.
			phone = phone.trim();
			if (!phone.isEmpty()) {
				smsMgr.sendMultipartTextMessage(phone, null, dividedMsgs, null, null);
			}
		}

		// The toast is shown even when no number was configured.
		safeToast(R.string.sos_warning_alarm22);
	}

    public final void finishOnSosDismiss(DialogInterface dialog) {
        finish();
    }

    /**
     * Only the OK button sends. Any dismissal, including the one after sending, finishes through
     * finishOnSosDismiss.
     */
    public final void startSosAlarm(DialogInterface dialog, int which) {

        sendSosMessages();
    }

    public final void showSosWarningDialog() {

        DialogWrapper dialog = new DialogWrapper.DialogBuilder(this)
            .setMessage(getString(R.string.sos_msg_warning) + "\n\n" +
                getString(R.string.sos_msg_test))
            .setPositiveButton(R.string.ok, (d, w) -> startSosAlarm(d, w))
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener(d -> finishOnSosDismiss(d))
            .create();

        // Back can still cancel it, but a touch outside cannot.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public final void openDocumentTree(DialogInterface d, int w) {

        // Request code 42 is the one onActivityResult checks for. The persistable flag lets the
        // grant be kept after the picker returns.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        try {
            startActivityForResult(intent, 42);
        } catch (Exception e) {
		    // With no picker available, the user is told and the activity closes, since nothing
		    // else would finish it.
		    Aplicacion.instance.showShortToastResource(R.string.no_activity, 1);
		    finish();
        }
    }

    // --------------------------------------------------------------------------------
    // SD Permission
    // --------------------------------------------------------------------------------

    public final void finishOnCancel(DialogInterface d, int w) {
        finish();
    }

    public final void showAuthFolderDialog() {

        // No dismiss listener finishes here, so choosing to authorize keeps the activity alive to
        // receive the picker result, and onActivityResult then finishes it. The "folders" extra is
        // placed between the two message strings.
        new DialogWrapper.DialogBuilder(this)
            .setTheme(1)
            .setMessage(getString(R.string.auth_sd2) +
                getIntent().getStringExtra("folders") +
                " " + getString(R.string.auth_sd3))
            .setPositiveButton(getString(R.string.auth),
                (d, w) -> openDocumentTree(d, w))
            .setNegativeButton(getString(R.string.cancel),
                (d, w) -> finishOnCancel(d, w))
            .setCancelable(false)
            .create()
            .show();
    }

    // --------------------------------------------------------------------------------
    // Result
    // --------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on a successful result for request 42 that carries a non-null URI.
        if (resultCode == RESULT_OK &&
            requestCode == 42 &&
            data != null && data.getData() != null) {

            Uri uri = data.getData();

            try {
                // Persists read and write access to the chosen tree so it survives restarts. If
                // this throws, the user is warned, but the folder check still runs.
                getContentResolver().takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception e) {
                aplicacion.showShortToastResource(R.string.err_permission, 1);
            }

            AppFolders.checkFoldersAsync();
        }

        // Finishes in every case, including a cancelled pick or a different request code.
        finish();
    }

    public final void handleDialogType(int dialogo) {

        // Each case shows one dialog whose own listeners finish the activity later. Unknown codes
        // finish immediately.
        switch (dialogo) {

            case DIALOG_MISSING_ANT_SERVICE:
                showMissingAntPlugin();
                break;

            case DIALOG_SOS_WARNING:
                showSosWarningDialog();
                break;

            case DIALOG_INFO:
                showInfoDialog();
                break;

            case DIALOG_EXPIRED:
                showExpiredDialog();
                break;

            case DIALOG_NEW_VERSION:
                showNewVersionDialog();
                break;

            case DIALOG_RESOURCES:
                showNewResourcesDialog();
                break;

            case DIALOG_SD_PERMISSION:
                showAuthFolderDialog();
                break;

            case DIALOG_AIRPLANE_MODE:
                showAirplaneModeError();
                break;

            case DIALOG_ADD_MAPS:
                showNewMapsDialog();
                break;

            default:
	            finish();
        }
    }

    /* IGN APP */
    public final void showNewMapsDialog() {

        ResourceInfo.Entry[] result = (ResourceInfo.Entry[]) getIntent().getSerializableExtra("url");

        // A missing or empty array finishes without showing a dialog.
        if (result == null || result.length == 0) {
	        //nothing to do here
	        finish();
	        return;
        }

        for (ResourceInfo.Entry entry : result) {
            try {
                throw null;
            } catch (Exception e) {
            }
        }

        Object[] args = new Object[1];

        args[0] = "mapas vectoriales (" + (int) 0.0 + " MB)\n";

        View view = View.inflate(this, R.layout.ign_new_maps, null);
        TextView tv = (TextView) view.findViewById(R.id.tv);
        tv.setText(getString(R.string.new_resources2, args));

        // Captured by the dismiss listener, so the checkbox state is read when the dialog closes,
        // through finishOnOptionalUpdateCheck.
        final CheckBox cb = (CheckBox) view.findViewById(R.id.cb);

        new DialogFactory.Builder(this)
	        .setCustomView(view)
            .setTitleRes(R.string.add_maps2)
	        .setConfirmButtonRes(R.string.ok, (d, i) -> onAddMapsConfirmed(result, d, i))
	        .setOnDismissListener(d -> finishOnOptionalUpdateCheck(cb, d))
	        .setCancelButtonRes(R.string.cancel, null)
	        .setCancelable(false)
	        .create()
	        .show();
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {

        // Passing null means no saved fragment state is restored into the new instance.
        super.onCreate(null);

        // A recreated instance finishes at once instead of showing its dialog a second time.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        int dialogo = getIntent().getIntExtra("dialogo", 0);
        // The dialog is built in a task posted through aplicacion.postToMainThread rather than
        // directly inside onCreate.
        aplicacion.postToMainThread(() -> handleDialogType(dialogo));
    }
}
