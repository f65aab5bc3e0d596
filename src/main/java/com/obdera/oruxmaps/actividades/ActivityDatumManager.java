/*
 * Lists the user's custom geodetic datums, lets the user add one through a form or remove one, and
 * writes the whole list back when the screen pauses. Loading runs on the application's worker
 * pool: fetchDatums reads the custom datums into a temporary list and hands it to onDatumsLoaded
 * on the UI thread, which fills datums and refreshes the view. Edits only change the in-memory
 * list and set modified. onPause then saves a copy on a worker thread and reloads the datum
 * registry.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Collections;

import unnamed.Datum;
import unnamed.DatumRegistry;
import unnamed.DatumTable;
import unnamed.DialogFactory;
import unnamed.IconUtil;
import unnamed.MessageDialogFragment;

public class ActivityDatumManager extends ActivityGenericList {

    /**
     * Read on worker threads by fetchDatums; saveDatums gets a copy. Otherwise only changed on
     * the UI thread.
     */
    public final ArrayList<Datum> datums = new ArrayList<>();
    /**
     * Set by any successful add or remove, and it tells onPause to persist the list. Nothing here
     * resets it, so after the first edit every later pause saves again.
     */
    public boolean modified;

    // =========================================================
    // Background loading
    // =========================================================

    public final void loadDatumsInBackground() {

        // Shown before the worker task starts and dismissed only in onDatumsLoaded, so it covers
        // the whole read.
        displayProgressDialog(getString(R.string.proceso_largo), null, true);

        // The read runs on the worker pool so the UI thread is not held up, and its result comes
        // back through runOnUiThread.
        Aplicacion.instance.getWorkerPool().execute(this::fetchDatums);
    }

    public final void fetchDatums() {

        // A separate list is filled on the worker thread, so datums itself is only changed on the
        // UI thread, in onDatumsLoaded.
        final ArrayList<Datum> temp = new ArrayList<>();

        // Only custom datums are read, so built-in datums never appear in this list.
        Datum[] custom = DatumTable.readCustomDatums();
        Collections.addAll(temp, custom);

        runOnUiThread(() -> onDatumsLoaded(temp));
    }

    public final void onDatumsLoaded(ArrayList<Datum> temp) {

        // Appends rather than replaces. It runs once per loadDatumsInBackground call, which
        // setupContent triggers.
        datums.addAll(temp);

        dismissProgressDialog();

        // While paused, the loaded datums are kept but refresh is skipped.
        if (!paused) {
            refresh();
        }
    }

    // =========================================================
    // UI setup
    // =========================================================

    @Override
    public int getDataCount() { return datums.size(); }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.datum_mng);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.generic_tv_list3;
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        loadDatumsInBackground();
    }

    // =========================================================
    // Menu
    // =========================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item id 2 is the help button and id 1 is the add button, and onOptionsItemSelected
        // dispatches on these same ids. Both have no title and always show as tinted icons.
        menu.add(0, 2, 0, null)
            .setIcon(IconUtil.tintDrawable(R.drawable.botones_ayuda, aplicacion.settings.iconColor))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(0, 1, 0, null)
            .setIcon(IconUtil.tintDrawable(R.drawable.botones_mas, aplicacion.settings.iconColor))
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case 1:
                showNewDatumDialog();
                return true;

            case 2:
                showDatumHelpDialog();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // =========================================================
    // Save
    // =========================================================

    @Override
    public void onPause() {

        if (modified) {
            // The worker gets a copy, so later UI-thread edits or the clear in onDestroy cannot
            // change the list while it is being written.
            final ArrayList<Datum> snapshot = new ArrayList<>(datums);
            Aplicacion.instance.getWorkerPool().execute(() -> saveDatums(snapshot));
        }

        super.onPause();
    }

    public final void saveDatums(ArrayList<Datum> list) {

        // Writes the whole list, so a removed datum disappears simply by being absent. The
        // registry reload that follows lets DatumRegistry.findDatum see the new set.
        DatumTable.writeCustomDatums(list);
        DatumRegistry.reloadDatums();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        datums.clear();
    }

    // =========================================================
    // List binding
    // =========================================================

    @Override
    public void bindItem(int index, View row, GenericViewHolder holder) {

        final TextView tv1 = (TextView) row.findViewById(R.id.Tv_1);
        final TextView tv2 = (TextView) row.findViewById(R.id.Tv_2);

        Datum datum = datums.get(index);

        // For example, name X with description Y shows as "X (Y)".
        tv1.setText(String.format("%s (%s)", datum.name, datum.description));

        // Uses a fixed locale rather than the device default, so numbers keep the same decimal
        // separator. The axes get two decimals, and the shifts, rotations and scale get three.
        tv2.setText(String.format(Aplicacion.fallbackLocale,
            "a=%.2f  b=%.2f\ndX=%.3f  dY=%.3f  dZ=%.3f\nRX=%.3f  RY=%.3f  RZ=%.3f  e=%.3f",
            datum.getEllipsoid().getSemiMajorAxis(),
            datum.getEllipsoid().getSemiMinorAxis(),
            datum.dx, datum.dy, datum.dz,
            datum.rx, datum.ry, datum.rz, datum.dScale
        ));

        // Tags the row with its list position.
        row.setTag(index);
    }

    // =========================================================
    // Delete
    // =========================================================

    @Override
    public void removeItem(int index) {

        // Out-of-range indexes are ignored and leave modified unchanged.
        if (index >= 0 && index < datums.size()) {
            modified = true;
            datums.remove(index);
        }
    }

    // =========================================================
    // Dialogs
    // =========================================================

    public final void showNewDatumDialog() {

        View dialogView = View.inflate(this, R.layout.edit_datum, null);

        new DialogFactory.Builder(this)
            .setCustomView(dialogView)
            .setConfirmButtonRes(R.string.aceptar,
                (d, w) -> addDatumFromDialog(dialogView, d, w))
            .setTitleRes(R.string.new_datum)
            .setCancelButtonRes(R.string.cancel, null)
            .create()
            .show();
    }

    public final void addDatumFromDialog(View view, DialogInterface dialog, int which) {
    	// The name is required. The region may be left blank and is stored trimmed.
    	String name = ((EditText) view.findViewById(R.id.et_name)).getText().toString().trim();
    	if (name.isEmpty()) {
            safeToast(R.string.all_need, 3);
    		return;
    	}
    	String region = ((EditText) view.findViewById(R.id.et_region)).getText().toString().trim();
    	
    	// Any empty or non-numeric field makes parseDouble throw, which shows the same toast as a
    	// missing name, so all nine numbers are required.
    	double dX, dY, dZ, rX, rY, rZ, e, a, b;
    	try {
    		dX = Double.parseDouble(((EditText) view.findViewById(R.id.et_dx)).getText().toString().trim());
    		dY = Double.parseDouble(((EditText) view.findViewById(R.id.et_dy)).getText().toString().trim());
    		dZ = Double.parseDouble(((EditText) view.findViewById(R.id.et_dz)).getText().toString().trim());
    		rX = Double.parseDouble(((EditText) view.findViewById(R.id.et_rx)).getText().toString().trim());
    		rY = Double.parseDouble(((EditText) view.findViewById(R.id.et_ry)).getText().toString().trim());
    		rZ = Double.parseDouble(((EditText) view.findViewById(R.id.et_rz)).getText().toString().trim());
    		e = Double.parseDouble(((EditText) view.findViewById(R.id.et_e)).getText().toString().trim());
    		// radii are entered in km
    		a = Double.parseDouble(((EditText) view.findViewById(R.id.et_a)).getText().toString().trim()) * 1000;
    		// For example, 6356.752 entered for b gives 6356752.
    		b = 1000 * Double.parseDouble(((EditText) view.findViewById(R.id.et_b)).getText().toString().trim());
    	} catch (NumberFormatException numberFormatException) {
            safeToast(R.string.all_need, 3);
            return;
    	}

    	//forbid a < b, values < 6e6 and > 7e6
    	if (b > a || a < 6e6 || b < 6e6 || a > 7e6 || b > 7e6) {
            safeToast(R.string.wrong_rad, 3);
    		return;
    	}

    	// The duplicate check asks the registry by name and region, not the local datums list.
    	Datum existingDatum = DatumRegistry.findDatum(name, region);
    	if ( existingDatum != null) {
            safeToast(R.string.alr_d_exists_t, 3);
            return;
    	}
    	
    	modified = true;
    	Datum nd;
    	// The new datum goes at the end of the list and is written only when onPause later sees
    	// modified set.
    	datums.add(nd = new Datum(name, region, a, b, dX, dY, dZ, rX, rY, rZ, e));
    	refresh();
    }

    public final void showDatumHelpDialog() {

        MessageDialogFragment dialog =
            MessageDialogFragment.newInstanceWithButtons(
                getString(R.string.qa_orux_help),
                getString(R.string.info_dats),
                true,
                R.string.ok,
                R.string.go_epsg
            );

        // Here it is the cancel listener, not a button listener, that opens the EPSG website.
        dialog.setCancelListener(this::openEpsgWebsite);
        dialog.showDialog(getSupportFragmentManager(), "dialog_2", true);
    }

    public final void openEpsgWebsite() {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://epsg.io"));

        // A failure to start a viewer, such as no browser installed, is ignored and nothing is
        // shown.
        try {
            startActivity(intent);
        } catch (Exception ignored) {}
    }
}
