/*
 * Shows an about screen with the device id, linked credits text and buttons for the changelog, the
 * licence page and closing. On a first run it also drives setup as a chain of dialogs and activity
 * results. resetConfigIfNeeded opens the configurator or a warning, and accepting the warning
 * checks storage access. When permission is held, initializeMapData compares the stored online map
 * sources file with the bundled asset, may offer to restore it, then shows the licence and finally
 * checks folders. A permission result can also rebuild the map database on the worker pool, and
 * that path re-enters the same chain through continueStartup. Each dialog step first checks
 * destroyed and isFinishing, so a closing screen stops the chain.
 */
package com.obdera.oruxmaps.actividades;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.IOException;

import unnamed.MapDbTools;
import unnamed.ActivityNav;
import unnamed.AppConstants;
import unnamed.AppFolders;
import unnamed.BuildFlags;
import unnamed.DialogWrapper;
import unnamed.FileUtils;
import unnamed.InstallationId;
import unnamed.LicenceDialog;
import unnamed.MapDatabase;
import unnamed.ProfileUtils;
import unnamed.ScreenCapture;
import unnamed.StoragePermissions;
import unnamed.TelLinkMovementMethod;

public class ActivityAcercade extends MiSherlockFragmentActivity {

    /**
     * Raised on entry to onRequestPermissionsResult and lowered on exit; once it exceeds 7, the
     * last argument to requestPermission becomes true.
     */
    public int permissionDepth = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base receives null, so saved instance state is never handed on from this screen.
        super.onCreate(null, Aplicacion.instance.settings.themeId);
        setContentView(R.layout.dialog_activity_acercade);
        removeActionBar();

        TextView msgVersion = findViewById(R.id.msg2);
        msgVersion.setText(String.format("Id: %s", Aplicacion.instance.getDeviceId()));
        TextView tw = findViewById(R.id.tv_acercade);
        SpannableString s = new SpannableString(getString(R.string.msg_acercade, getString(R.string.website),
                getString(R.string.author),
                getString(R.string.designer),
                getString(R.string.libraries),
                getString(R.string.licence)));
        tw.setText(s);
        // A mask of -1 sets every auto-link bit. Any exception from the movement method or Linkify
        // is swallowed, leaving the text as it was set.
        tw.setAutoLinkMask(-1);
        try {
            tw.setMovementMethod(TelLinkMovementMethod.getInstance());
            Linkify.addLinks(s, Linkify.ALL);
        } catch (Exception e) {
        }

        Button bCambios = findViewById(R.id.button1);
        bCambios.setOnClickListener(this::onChangelogClick);
        Button bClose = findViewById(R.id.button2);
        bClose.setOnClickListener(this::onCloseClick);
        Button bCerrar = findViewById(R.id.bt_policy);
        bCerrar.setOnClickListener(this::onPolicyClick);

        // Setup starts from here only while firstTime is set; initializeMapData clears it.
        if (Aplicacion.instance.settings.firstTime) {
            resetConfigIfNeeded();
        }
        ScreenCapture.setAutoOrientation(this);
    }

    public final void onPolicyClick(View v) {
        openLicence();
    }

    // Opens the URL contained in the licence text
    public final void openLicence() {
        try {
            String licence = getString(R.string.licence);
            // The URL starts at the first "http". For a text like "Licence: " followed by the
            // address, start is 9 and the substring from there is parsed. When the index is 0 or
            // -1, the whole string is used.
            int start = licence.indexOf("http");
            String url = start > 0 ? licence.substring(start) : licence;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and only finishes this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public final void restoreSourcesInBackground() {
        // The file swap runs on the worker pool, off the UI thread.
        Runnable r = () -> {
            backupAndRestoreSources();
        };
        Aplicacion.instance.getWorkerPool().submit(r);
    }

    public final void initializeMapData() {
        // firstTime is cleared and the time stored under the "Ft" preferences before the sources
        // check, whatever that check leads to.
        Aplicacion.instance.settings.firstTime = false;
        Aplicacion.instance.settings.firstRunUpdateTime = System.currentTimeMillis();
        Aplicacion.instance.getSharedPreferences("Ft", Context.MODE_PRIVATE).edit().putLong("l_upd_ft", Aplicacion.instance.settings.firstRunUpdateTime).putBoolean("first_time10.7.6", false).apply();
        // BUSCAR DIFERENCIAS
        File fOnline = new File(Aplicacion.instance.getStorageDir() + AppConstants.MAPS_DIR);
        File oMapSources = new File(fOnline, "onlinemapsources.xml");
        // Only sizes are compared: a stored file whose length equals the bundled asset counts as
        // unmodified. Failing to open the asset is treated like a modified file.
        try (AssetFileDescriptor assetFileDescriptor = Aplicacion.instance.getAssets().openFd("onlinemapsources.mp3")) {
            if (!oMapSources.exists() || assetFileDescriptor.getLength() == oMapSources.length()) {
                // Original, or the file does not exist
                showLicenceIfNeeded();
            } else {
                // Onlinemapsources.xml has been updated
                askRestoreBackup();
            }
        } catch (IOException e) {
            // assets backupfile could not be opened
            askRestoreBackup();
        }
    }

    public final void askRestoreBackup() {
        if (destroyed || isFinishing())
            return;
        // renombrar el antiguo el onlinemapsources.xml a onlinemapsources.xml.backup
        // restaurar el onlinemapsources.xml desde el recurso
        DialogWrapper dialog = new DialogWrapper.DialogBuilder(this)
                .setMessage(R.string.onlinemapsources_backup)
                .setTheme(3)
                .setPositiveButton(R.string.aceptar, this::onRestoreAccepted)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // The licence step is chained on dismissal, not on either button, and the restore started
        // by accepting is not awaited.
        dialog.setOnDismissListener(this::onBackupDismissed);
        dialog.show();
    }

    public final void onRestoreAccepted(DialogInterface dialog, int which) {
        restoreSourcesInBackground();
    }

    public final void onBackupDismissed(DialogInterface dialog) {
        showLicenceIfNeeded();
    }

    public final void showLicenceIfNeeded() {
        if (destroyed || isFinishing())
            return;
        // Either flag shows the licence dialog, whose dismissal also leads to markSetupDone.
        if (BuildFlags.needsLicence || BuildFlags.needsTerms) {
            showLicenceDialog();
        } else {
            markSetupDone();
        }
    }

    public final void showLicenceDialog() {
        if (destroyed || isFinishing())
            return;
        LicenceDialog.show(this, this::onLicenceDismissed);
    }

    public final void onLicenceDismissed(DialogInterface dialog) {
        markSetupDone();
    }

    public final void markSetupDone() {
        AppFolders.checkFoldersAsync();
    }

    public static void backupAndRestoreSources() {
        // The order is load defaults, rename the current file to .backup, copy the asset over it,
        // then reload. Any IOException stops the remaining steps with no message.
        File fOnline = new File(Aplicacion.instance.getStorageDir() + AppConstants.MAPS_DIR);
        File oMapSources = new File(fOnline, "onlinemapsources.xml");
        try {
            MapDatabase.loadDefaultSources(null);
            File oMapSourcesBKP = new File(fOnline, "onlinemapsources.xml.backup");
            oMapSources.renameTo(oMapSourcesBKP);
            FileUtils.copyFromAssets("onlinemapsources.mp3", fOnline.getAbsolutePath() + File.separator + "onlinemapsources.xml");
            Aplicacion.instance.logger.reload(1);
        } catch (IOException e) {
        }
    }


    public final void finishActivity() {
        finish();
    }

    public final void onCloseClick(View v) {
        finishActivity();
    }

    public final void onChangelogClick(View v) {
        startActivity(new Intent(ActivityAcercade.this, ActivityChangelog.class));
    }

    public final void resetConfigIfNeeded() {
        SharedPreferences prefs = ProfileUtils.getDefaultPrefs();
        // The flag is consumed, set back to false, before the configurator opens, so it acts once.
        boolean resetIntro = prefs.getBoolean("rest_intro", false);

        if (resetIntro) {
            ProfileUtils.getDefaultEditor().putBoolean("rest_intro", false).apply();
            Intent intent0 = new Intent(this, ActivityConfigurator.class);
            intent0.putExtra("reset_end", false);
            startActivityForResult(intent0, 989);
            return;
        }

        // On Android 11 and later with migration needed, an install less than 10 minutes old
        // (600000 ms) that has no app folder is sent to the configurator. An existing folder or an
        // older install gets the warning, and so does the case where no migration is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            if (Aplicacion.instance.isStorageMigrationNeeded()) {
                File fOnline = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), AppConstants.APP_FOLDER);
                boolean oruxExists = fOnline.exists();

                long installTime = InstallationId.getInstallTime(this);
                boolean isFreshInstall = (System.currentTimeMillis() - installTime) <= 10 * 60 * 1000;

                if (oruxExists || !isFreshInstall) {
                    showWarningDialog();
                } else {
                    // Clean install with no data
                    Intent intent0 = new Intent(this, ActivityConfigurator.class);
                    intent0.putExtra("reset_end", false);
                    startActivityForResult(intent0, 989);
                }
            } else {
                showWarningDialog();
            }
        } else {
            // Below Android 11, the configurator opens only when the app folder is missing.
            File fOnline = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), AppConstants.APP_FOLDER);
            boolean oruxExists = fOnline.exists();
            if (!oruxExists) {
                Intent intent0 = new Intent(this, ActivityConfigurator.class);
                intent0.putExtra("reset_end", false);
                startActivityForResult(intent0, 989);
            } else {
                showWarningDialog();
            }
        }
    }


    public final void showWarningDialog() {
        if (destroyed || isFinishing())
            return;
        DialogWrapper dialog = new DialogWrapper.DialogBuilder(this)
                .setTheme(3)
                .setMessage(getString(R.string.warn_4).replace("OruxMaps", getString(R.string.app_name)))
                .setPositiveButton(R.string.aceptar, this::onWarningAccepted)
                .setCancelable(false)
                .create();
        // The dialog cannot be cancelled by back or an outside touch, so only its accept button
        // continues setup, through checkStorageAndStart.
        dialog.setCanceledOnTouchOutside(false);
        aplicacion.postToMainThread(dialog::show);
    }

    public final void onWarningAccepted(DialogInterface dialog, int which) {
        checkStorageAndStart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 676 returns from the all-files screen, and 44 and 919 go straight to the permission
        // check. 989 from the configurator shows the warning only for result 666, and any other
        // request code shows it.
        if (requestCode == REQUEST_ALL_FILES) {
            if (Environment.isExternalStorageManager()) {
                StoragePermissions.handleAllFilesAccess(this);
            } else {
                continueIfPermitted();
            }
        } else if (requestCode == 44) {
            continueIfPermitted();
        } else if (requestCode == 989) {
            if (resultCode == 666)
                showWarningDialog();
        } else if (requestCode == 919) {
            continueIfPermitted();
        } else {
            showWarningDialog();
        }
    }

    private void checkStorageAndStart() {
        // Below Android 11 only the plain permission check applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            continueIfPermitted();
            return;
        }

        SharedPreferences p = ProfileUtils.getDefaultPrefs();
        boolean a11MigNeeded = aplicacion.isStorageMigrationNeeded();

        // A one-shot flag, cleared on read. If the app folder is missing or full file access is
        // already granted, setup continues; otherwise full access is requested. The two later
        // branches both just continue.
        boolean a11Fr = p.getBoolean("_a11_mig_for", false);
        if (a11Fr) {
            p.edit().putBoolean("_a11_mig_for", false).apply();
            String extDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            File fOnline = new File(extDir, AppConstants.APP_FOLDER);
            boolean mappackets = fOnline.exists();
            if (!mappackets || Environment.isExternalStorageManager()) {
                // No packets or user have granted access
                continueIfPermitted();
            } else {
                requestAllFilesAccess();
            }
        } else if (!a11MigNeeded) {
            continueIfPermitted();
        } else {
            continueIfPermitted();
        }
    }

    private static final int REQUEST_ALL_FILES = 676;

    public final void requestAllFilesAccess() {
        // continueIfPermitted is handed over as the callback to run after the request.
        StoragePermissions.requestAllFilesAccess(this, this, null, this::continueIfPermitted);
    }

    /**
     * Without storage permission nothing happens here, and setup waits for a later result to call
     * this again.
     */
    public final void continueIfPermitted() {
        if (ActivityNav.hasStoragePermission(this)) {
            initializeMapData();
        }
    }

    final int STORAGE_PERMISSION = 12;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionDepth++;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case STORAGE_PERMISSION: {
                // Below Android 11, a denial or an empty result asks again. Otherwise, from
                // Android 10 on the database is built only if permission is held, and on older
                // versions it is built directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                        && (grantResults.length == 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    ActivityNav.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, STORAGE_PERMISSION, true, null,
                            permissionDepth > 7);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (ActivityNav.hasStoragePermission(this)) {
                        generateMapDatabase();
                    }
                } else {
                    generateMapDatabase();
                }
                break;
            }

            // Code 19 builds the database without checking any result.
            case 19:
                generateMapDatabase();
                break;
        }
        permissionDepth--;
    }

    public final void generateMapDatabase() {
        // creando la base de datos
        displayProgressDialog(getString(R.string.generando_mapdb), null, false);
        Runnable r = () -> {
            buildMapDatabase();
        };
        aplicacion.getWorkerPool().submit(r);
    }

    public final void buildMapDatabase() {

        try {
            AppFolders.prepareFolders();
            // Any exception shows a toast; the progress dialog is dismissed and startup continues
            // either way.
            MapDbTools.importBackup(Aplicacion.instance.getStorageDir() + AppConstants.MAPS_DIR, ".");
            Aplicacion.instance.logger.reload(31);
        } catch (Exception e2) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_mapdbinit, Toast.LENGTH_LONG, 3);
        }
        dismissProgressDialog();
        // Returns to the UI thread, where continueStartup re-checks that the screen is still alive
        // before entering initializeMapData.
        runOnUiThread(this::continueStartup);
    }

    public final void continueStartup() {
        if (destroyed || isFinishing())
            return;
        initializeMapData();
    }
}
