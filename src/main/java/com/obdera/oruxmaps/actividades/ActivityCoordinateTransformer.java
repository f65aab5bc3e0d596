/*
 * Converts one coordinate pair between two user-chosen coordinate reference systems, called side 0
 * and side 1, using proj4j transforms. onCreate reads an initial WGS84 lat/lon from the launching
 * intent and restores both CRS choices and the list of used codes from profile preferences. It
 * then builds the CRS objects on a worker thread and, back on the UI thread, converts the initial
 * point into side 0. Every path that replaces crs0 or crs1 (EPSG dialog, proj4 dialog, picker
 * result, list row buttons) calls updateTransforms so the cached transforms stay in step. Buttons
 * convert between sides, return a WGS84 point as the activity result, or open it through a geo:
 * URI, and onStop writes the choices back to preferences.
 */
package com.obdera.oruxmaps.actividades;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.HashSet;
import java.util.Locale;

import androidx.appcompat.app.AlertDialog;
import org.obrenix.proj4j.BasicCoordinateTransform;
import org.obrenix.proj4j.CRSFactory;
import org.obrenix.proj4j.CoordinateReferenceSystem;
import org.obrenix.proj4j.ProjCoordinate;
import unnamed.ConfirmDialog;
import unnamed.MessageKind;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import unnamed.ShowcaseViews;
import unnamed.ProfileUtils;

/**
 * State here is shared between the UI thread and the worker that runs loadCrsObjects; the worker
 * writes crs0, crs1 and the transforms, then posts finishCrsLoading, which touches views.
 */
public class ActivityCoordinateTransformer extends MiSherlockFragmentActivity {

    // ui
    public RecyclerView commonList;
    /**
     * Side 0 coordinate text, x first then y, parsed by readCoordinates and written by
     * convertInitialPoint or by a conversion from side 1.
     */
    public EditText editX0, editY0;
    public EditText editX1, editY1;
    /**
     * Shows either the EPSG integer or the proj4 parameter string of each side; convertAndShow
     * stores this text in commonCodes, so the list can hold both kinds.
     */
    public TextView textEpsg0, textEpsg1;

    /**
     * Read from the "lat" and "lon" extras; both being zero means there is no initial point to
     * prefill.
     */
    public double initialLat, initialLon;
    public CoordinateReferenceSystem crs0, crs1;
    /**
     * A non-null proj4Code wins over epsgCode in loadCrsObjects and onCreate; choosing an EPSG
     * code sets the matching proj4Code back to null so the EPSG choice takes effect.
     */
    public int epsgCode0, epsgCode1;
    public String proj4Code0, proj4Code1;
    /**
     * Rebuilt all at once by updateTransforms; only side 0 gets a WGS84-to-CRS transform because
     * only side 0 receives the initial point.
     */
    public BasicCoordinateTransform wgs84ToCrs0, crs0ToWgs84;
    public BasicCoordinateTransform crs1ToWgs84;
    public BasicCoordinateTransform crs0ToCrs1, crs1ToCrs0;
    /**
     * A set, so repeated codes collapse to one row; the list order follows hash iteration, not the
     * order codes were used.
     */
    public HashSet<String> commonCodes = new HashSet<>();
    public ActivityCoordinateTransformer() {
    }

    private void onConvertSecondClicked(View v) {
        // v.getId() == R.id.bt_to1
        convertAndShow(false);
    }

    private void onReturnFirstClicked(View v) {
        // v.getId() == R.id.bt_ret0
        returnConvertedPoint(true);
    }

    private void onReturnSecondClicked(View v) {
        // v.getId() == R.id.bt_ret1
        returnConvertedPoint(false);
    }

    private void onWaypointFirstClicked(View v) {
        // v.getId() == R.id.bt_wpt_new0
        returnPoint(true);
    }

    private void onWaypointSecondClicked(View v) {
        // v.getId() == R.id.bt_wpt_new1
        returnPoint(false);
    }

    /**
     * Parses the entered text as proj4 parameters; the stored and displayed string is the CRS's
     * own getParameterString, not the raw input. On a null result or any exception only a toast is
     * shown and the side keeps its previous CRS. epsgCode is left as it was, but the non-null
     * proj4Code takes precedence on the next load.
     */
    private void applyProj4Name(View v, boolean dialog0, DialogInterface dialogInterface, int pos) {
        EditText et = (EditText) v.findViewById(R.id.et_code);
        try {
            CoordinateReferenceSystem crs = (new CRSFactory()).createFromParameters("noname", et.getText().toString());
            if (crs != null) {
                if (dialog0) {
                    crs0 = crs;
                    proj4Code0 = crs0.getParameterString();
                    textEpsg0.setText(proj4Code0);
                } else {
                    crs1 = crs;
                    proj4Code1 = crs1.getParameterString();
                    textEpsg1.setText(proj4Code1);
                }
                updateTransforms();
            } else
                safeToast(R.string.wrong_proj4, MessageKind.ERROR);
        } catch (Exception e) {
            safeToast(R.string.wrong_proj4, MessageKind.ERROR);
        }
    }

    private void onEpsgFirstClicked(View v) {
        // v.getId() == R.id.bt_epsg0
        showEpsgCodeDialog(true);
    }

    private void onEpsgSecondClicked(View v) {
        // v.getId() == R.id.bt_epsg1
        showEpsgCodeDialog(false);
    }

    private void onShareFirstClicked(View v) {
        // v.getId() == R.id.bt_share0
        openInMap(true);
    }

    private void onShareSecondClicked(View v) {
        // v.getId() == R.id.bt_share1
        openInMap(false);
    }

    private void onProj4FirstClicked(View v) {
        // v.getId() == R.id.bt_proj40
        showProj4NameDialog(true);
    }

    private void onProj4SecondClicked(View v) {
        // v.getId() == R.id.bt_proj41
        showProj4NameDialog(false);
    }

    private void onConvertFirstClicked(View v) {
        // v.getId() == R.id.bt_to0
        convertAndShow(true);
    }

    /**
     * Non-numeric input throws NumberFormatException, caught below, so the side stays unchanged;
     * for example input 25830 is looked up as "EPSG:25830". Clearing proj4Code is what makes the
     * new EPSG code win when preferences are restored.
     */
    private void applyEpsgCode(View v, boolean fromDialog0, DialogInterface dialogInterface, int pos) {
        EditText et = (EditText) v.findViewById(R.id.et_code);
        try {
            int code = Integer.parseInt(et.getText().toString());
            String sf = "EPSG:" + code;
            CoordinateReferenceSystem crs = (new CRSFactory()).createFromName(sf);
            if (crs != null) {
                if (fromDialog0) {
                    crs0 = crs;
                    epsgCode0 = code;
                    textEpsg0.setText(String.valueOf(code));
                    proj4Code0 = null;
                } else {
                    crs1 = crs;
                    epsgCode1 = code;
                    textEpsg1.setText(String.valueOf(code));
                    proj4Code1 = null;
                }
                updateTransforms();
            } else
                safeToast(R.string.wrong_epsg, MessageKind.ERROR);
        } catch (Exception e) {
            safeToast(R.string.wrong_epsg, MessageKind.ERROR);
        }
    }

    /**
     * Runs on the UI thread because it writes the side 0 fields and closes the progress dialog
     * opened by loadCrsAsync.
     */
    private void finishCrsLoading() {
        convertInitialPoint();
        dismissProgressDialog();
    }

    /**
     * Runs on a worker thread. For each side the proj4 string is used if present, otherwise the
     * EPSG code; a null result falls back to WGS84 with code 4326, so updateTransforms always
     * receives two non-null systems.
     */
    private void loadCrsObjects() {
        CoordinateReferenceSystem crs;
        if (proj4Code0 == null) {
            String sf = "EPSG:" + epsgCode0;
            crs = (new CRSFactory()).createFromName(sf);
        } else
            crs = (new CRSFactory()).createFromParameters("noname", proj4Code0);
        if (crs == null) {
            crs = CoordinateReferenceSystem.CS_GEO84;
            epsgCode0 = 4326;
        }
        this.crs0 = crs;

        if (proj4Code1 == null) {
            String sf = "EPSG:" + epsgCode1;
            crs = (new CRSFactory()).createFromName(sf);
        } else
            crs = (new CRSFactory()).createFromParameters("noname", proj4Code1);
        if (crs == null) {
            crs = CoordinateReferenceSystem.CS_GEO84;
            epsgCode1 = 4326;
        }
        this.crs1 = crs;
        updateTransforms();
        // Posted to the UI thread since view updates must not run on the worker.
        runOnUiThread(this::finishCrsLoading);
    }

    /**
     * Both sides default to 4326 and to a null proj4 string, so a first run starts with WGS84 on
     * both sides.
     */
    public final void loadPreferences() {
        SharedPreferences sharedPref = ProfileUtils.getProfilePrefs(aplicacion.settings.profileName);
        epsgCode0 = sharedPref.getInt("__epsg0", 4326);
        epsgCode1 = sharedPref.getInt("__epsg1", 4326);
        proj4Code0 = sharedPref.getString("__proj4_0", null);
        proj4Code1 = sharedPref.getString("__proj4_1", null);
        // copy: the set returned by SharedPreferences must not be modified
        commonCodes = new HashSet<>(sharedPref.getStringSet("__proj_epsg", commonCodes));
    }

    /**
     * The progress dialog is shown before the work is queued; finishCrsLoading dismisses it once
     * the CRS objects exist.
     */
    public final void loadCrsAsync() {
        displayProgressDialog(getString(R.string.cargando_epsg), null, false);
        aplicacion.getWorkerPool().execute(this::loadCrsObjects);
    }

    /**
     * Three showcase steps in order: the side 0 EPSG button, the picker menu item, then the side 0
     * proj4 button.
     */
    public final void showHelpTour() {
        MaterialShowcaseSequence b = new MaterialShowcaseSequence(this);
        String sCerrar = getString(R.string.exit2);
        String sGeneral = getString(R.string.next);
        b.setConfig(ShowcaseViews.createDefaultConfig(this));
        b.addSequenceItem(ShowcaseViews.showForView(this, findViewById(R.id.bt_epsg0), getString(R.string.info_epsg)));
        b.addSequenceItem(findViewById(R.id.menu_io), getString(R.string.info_epsg3), sGeneral, sCerrar);
        b.addSequenceItem(ShowcaseViews.showForView(this, findViewById(R.id.bt_proj40), getString(R.string.info_epsg2)));
        b.start();
    }

    /**
     * The OK lambda captures the inflated view, so applyProj4Name reads the same et_code field the
     * user typed into; dialog0 picks the side to change.
     */
    public void showProj4NameDialog(boolean dialog0) {
        View v = View.inflate(this, R.layout.epsg_proj42, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme);
        builder.setView(v)
                .setPositiveButton(R.string.ok, (dialogInterface, pos) -> applyProj4Name(v, dialog0, dialogInterface, pos))
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    /**
     * Reads the chosen side, converts it to WGS84 and returns lat (y) and lon (x) with RESULT_OK
     * before finishing. A parse failure was already reported by readCoordinates, so nothing
     * happens; a transform failure shows a toast and keeps the activity open.
     */
    public final void returnConvertedPoint(boolean isSide0) {
        double[] coordsIn = {0, 0};
        if (readCoordinates(coordsIn, isSide0)) {
            BasicCoordinateTransform transform = (isSide0) ? crs0ToWgs84 : crs1ToWgs84;
            ProjCoordinate cpIn = new ProjCoordinate(coordsIn[0], coordsIn[1]);
            ProjCoordinate cpOut = new ProjCoordinate(coordsIn[0], coordsIn[1]);
            try {
                transform.transform(cpIn, cpOut);
            } catch (Exception e) {
                safeToast(R.string.err_convert, MessageKind.ERROR);
                return;
            }

            Intent intent = new Intent();
            intent.putExtra("lat", cpOut.y);
            intent.putExtra("lon", cpOut.x);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Android's putString with a null value removes the key, so a side set to an EPSG code reads
     * back as a null proj4 string on the next load.
     */
    public final void savePreferences() {

        SharedPreferences.Editor editor = ProfileUtils.getProfilePrefs(aplicacion.settings.profileName).edit();
        editor.putInt("__epsg0", epsgCode0);
        editor.putInt("__epsg1", epsgCode1);
        editor.putString("__proj4_0", proj4Code0);
        editor.putString("__proj4_1", proj4Code1);
        editor.putStringSet("__proj_epsg", commonCodes).apply();
    }

    /**
     * Needs crs0 and crs1 non-null; must run after any change to either, or conversions keep using
     * the old systems.
     */
    public final void updateTransforms() {
        crs0ToCrs1 = new BasicCoordinateTransform(crs0, crs1);
        crs1ToCrs0 = new BasicCoordinateTransform(crs1, crs0);
        crs0ToWgs84 = new BasicCoordinateTransform(crs0, CoordinateReferenceSystem.CS_GEO84);
        crs1ToWgs84 = new BasicCoordinateTransform(crs1, CoordinateReferenceSystem.CS_GEO84);
        wgs84ToCrs0 = new BasicCoordinateTransform(CoordinateReferenceSystem.CS_GEO84, crs0);
    }

    /**
     * Converts the side to WGS84 and builds a geo URI with latitude first, e.g. lat 40.4 and lon
     * -3.7 give "geo:40.4,-3.7". Any exception from startActivity, such as no app handling the
     * URI, is ignored with no message.
     */
    public final void openInMap(boolean isSide0) {
        double[] coordsIn = {0, 0};
        if (!readCoordinates(coordsIn, isSide0)) return;

        BasicCoordinateTransform transform = (isSide0) ? crs0ToWgs84 : crs1ToWgs84;
        ProjCoordinate cpIn = new ProjCoordinate(coordsIn[0], coordsIn[1]);
        ProjCoordinate cpOut = new ProjCoordinate(coordsIn[0], coordsIn[1]);
        try {
            transform.transform(cpIn, cpOut);
        } catch (Exception e) {
            safeToast(R.string.err_convert, MessageKind.ERROR);
            return;
        }
        String sUri = "geo:" + cpOut.y + ',' + cpOut.x;
        Uri gmap = Uri.parse(sUri);
        Intent intent = new Intent(Intent.ACTION_VIEW, gmap);
        try {
            startActivity(intent);
        } catch (Exception ignored) {
        }

    }

    /**
     * The source side's code text is recorded before the coordinates are parsed, so it enters the
     * list even when parsing fails. The list gets a fresh adapter built from a new snapshot of the
     * set.
     */
    public final void convertAndShow(boolean isSide0) {
        if (isSide0) {
            commonCodes.add(textEpsg0.getText().toString());
        } else {
            commonCodes.add(textEpsg1.getText().toString());
        }

        commonList.setAdapter(new CodeListAdapter(commonCodes.toArray(new String[0])));

        double[] coordsIn = {0, 0};
        if (!readCoordinates(coordsIn, isSide0)) return;

        BasicCoordinateTransform transform = (isSide0) ? crs0ToCrs1 : crs1ToCrs0;
        ProjCoordinate cpIn = new ProjCoordinate(coordsIn[0], coordsIn[1]);
        ProjCoordinate cpOut = new ProjCoordinate(coordsIn[0], coordsIn[1]);
        try {
            transform.transform(cpIn, cpOut);
        } catch (Exception e) {
            safeToast(R.string.err_convert, MessageKind.ERROR);
            return;
        }

        if (isSide0) {
            // %f with Locale.US gives six decimals and a dot separator, e.g. 1.5 becomes
            // "1.500000", which Double.parseDouble in readCoordinates can read back.
            editX1.setText(String.format(Locale.US, "%f", cpOut.x));
            editY1.setText(String.format(Locale.US, "%f", cpOut.y));
        } else {
            editX0.setText(String.format(Locale.US, "%f", cpOut.x));
            editY0.setText(String.format(Locale.US, "%f", cpOut.y));
        }
    }

    /**
     * A point at exactly latitude 0 and longitude 0 is treated as absent and never prefilled.
     */
    public final void convertInitialPoint() {
        if (initialLon == 0 && initialLat == 0) return;
        // ProjCoordinate takes x then y, so longitude goes first.
        ProjCoordinate cpIn = new ProjCoordinate(initialLon, initialLat);
        ProjCoordinate cpOut = new ProjCoordinate(initialLon, initialLat);
        try {
            wgs84ToCrs0.transform(cpIn, cpOut);
        } catch (Exception e) {
            safeToast(R.string.err_convert, MessageKind.ERROR);
            return;
        }
        editX0.setText(String.format(Locale.US, "%f", cpOut.x));
        editY0.setText(String.format(Locale.US, "%f", cpOut.y));
    }

    /**
     * Delegates to returnConvertedPoint, so the waypoint buttons and the return buttons produce
     * the same result.
     */
    public final void returnPoint(boolean isSide0) {
        returnConvertedPoint(isSide0);
    }

    /**
     * Same flow as the proj4 dialog but with its own layout and applyEpsgCode as the OK action.
     */
    public final void showEpsgCodeDialog(boolean dialog0) {
        View v = View.inflate(this, R.layout.epsg_proj4, null);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme);
        builder.setView(v)
                .setPositiveButton(R.string.ok, (dialogInterface, pos) -> applyEpsgCode(v, dialog0, dialogInterface, pos))
                .setNegativeButton(R.string.cancel, null)
                .create().show();
    }

    /**
     * Fills coordsIn[0] with x and coordsIn[1] with y from the chosen side. Double.parseDouble
     * accepts only a dot decimal, so "1,5" fails. On failure a toast is shown and false is
     * returned; callers must stop, since coordsIn may be partly written.
     */
    public final boolean readCoordinates(double[] coordsIn, boolean isSide0) {
        try {
            coordsIn[0] = Double.parseDouble((isSide0) ? editX0.getText().toString() : editX1.getText().toString());
            coordsIn[1] = Double.parseDouble((isSide0) ? editY0.getText().toString() : editY1.getText().toString());
            return true;
        } catch (Exception e) {
            safeToast(R.string.error_parsing_coord, MessageKind.ERROR);
            return false;
        }

    }

    /**
     * Request 99 is the picker started from the menu; its result only ever changes side 1. A
     * missing "epsg" extra reads as 0 and is ignored, and an exception from createFromName leaves
     * crs null, which leads to the error toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 99 && resultCode == RESULT_OK && intent != null) {
            final int code = intent.getIntExtra("epsg", 0);
            if (code > 0) {
                String sf = "EPSG:" + code;
                CoordinateReferenceSystem crs = null;
                try {
                    crs = (new CRSFactory()).createFromName(sf);
                } catch (Exception ignored) {
                }
                if (crs != null) {
                    crs1 = crs;
                    epsgCode1 = code;
                    textEpsg1.setText(String.valueOf(code));
                    proj4Code1 = null;
                    updateTransforms();
                } else {
                    safeToast(R.string.wrong_epsg, MessageKind.ERROR);
                }
            }
        }
    }

    /**
     * finishIfAppNotStarted may end the activity before any layout is set. The views must be bound
     * before loadPreferences fills them, and loadCrsAsync comes last because finishCrsLoading
     * writes the side 0 fields.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (finishIfAppNotStarted()) return;
        setContentView(R.layout.converter);
        setActionBar(getString(R.string.epsg_trans));
        editX0 = (EditText) findViewById(R.id.et_x0);
        editX1 = (EditText) findViewById(R.id.et_x1);
        editY0 = (EditText) findViewById(R.id.et_y0);
        editY1 = (EditText) findViewById(R.id.et_y1);
        textEpsg0 = (TextView) findViewById(R.id.tv_epsg0);
        textEpsg1 = (TextView) findViewById(R.id.tv_epsg1);
        Button btEpsg0 = (Button) findViewById(R.id.bt_epsg0);
        Button btEpsg1 = (Button) findViewById(R.id.bt_epsg1);
        Button btProj40 = (Button) findViewById(R.id.bt_proj40);
        Button btProj41 = (Button) findViewById(R.id.bt_proj41);
        Button btTo0 = (Button) findViewById(R.id.bt_to0);
        Button btTo1 = (Button) findViewById(R.id.bt_to1);
        Button btRet0 = (Button) findViewById(R.id.bt_ret0);
        Button btRet1 = (Button) findViewById(R.id.bt_ret1);
        Button bt_wpt_new0 = (Button) findViewById(R.id.bt_wpt_new0);
        Button bt_wpt_new1 = (Button) findViewById(R.id.bt_wpt_new1);
        Button btShare0 = (Button) findViewById(R.id.bt_share0);
        Button btShare1 = (Button) findViewById(R.id.bt_share1);
        commonList = findViewById(R.id.rv_common);
        commonList.setLayoutManager(new LinearLayoutManager(this));


        btEpsg0.setOnClickListener(this::onEpsgFirstClicked);

        btEpsg1.setOnClickListener(this::onEpsgSecondClicked);
        btProj40.setOnClickListener(this::onProj4FirstClicked);

        btProj41.setOnClickListener(this::onProj4SecondClicked);

        btTo0.setOnClickListener(this::onConvertFirstClicked);

        btTo1.setOnClickListener(this::onConvertSecondClicked);
        btRet0.setOnClickListener(this::onReturnFirstClicked);

        btRet1.setOnClickListener(this::onReturnSecondClicked);
        bt_wpt_new0.setOnClickListener(this::onWaypointFirstClicked);

        bt_wpt_new1.setOnClickListener(this::onWaypointSecondClicked);
        btShare0.setOnClickListener(this::onShareFirstClicked);

        btShare1.setOnClickListener(this::onShareSecondClicked);
        Intent it = getIntent();
        initialLat = it.getDoubleExtra("lat", 0);
        initialLon = it.getDoubleExtra("lon", 0);
        // The "ret" and "cre" extras default to true and hide the return and new-waypoint buttons
        // on both sides when false.
        boolean showReturn = it.getBooleanExtra("ret", true);
        boolean showNewWpt = it.getBooleanExtra("cre", true);
        int returnVis = (showReturn) ? View.VISIBLE : View.GONE;
        int newWptVis = (showNewWpt) ? View.VISIBLE : View.GONE;
        btRet0.setVisibility(returnVis);
        btRet1.setVisibility(returnVis);
        bt_wpt_new0.setVisibility(newWptVis);
        bt_wpt_new1.setVisibility(newWptVis);

        // Must precede the code texts and loadCrsAsync, which read the restored epsg and proj4
        // fields.
        loadPreferences();

        commonList.setAdapter(new CodeListAdapter(commonCodes.toArray(new String[0])));

        textEpsg0.setText((proj4Code0 == null) ? String.valueOf(epsgCode0) : proj4Code0);
        textEpsg1.setText((proj4Code1 == null) ? String.valueOf(epsgCode1) : proj4Code1);
        loadCrsAsync();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.selection_coord_l, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home cancels with RESULT_CANCELED; menu_io opens the EPSG picker with request code 99,
        // read back in onActivityResult; menu_help runs the showcase tour.
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            case R.id.menu_io:
                Intent i = new Intent(this, ActivityCaptureEPSG.class);
                i.putExtra("url", "https://epsg.io/");
                try {
                    startActivityForResult(i, 99);
                } catch (Exception e) {
                    safeToast(R.string.err_browser, MessageKind.ERROR);
                }
                return true;
            case R.id.menu_help:
                showHelpTour();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saving here keeps the chosen systems and code list even when the activity is left without
     * returning a result.
     */
    @Override
    public void onStop() {
        savePreferences();
        super.onStop();
    }

    /**
     * Holds a fixed snapshot array; convertAndShow swaps in a new adapter instead of notifying
     * this one of changes.
     */
    public class CodeListAdapter extends RecyclerView.Adapter<CodeListAdapter.CodeViewHolder> {
        public final String[] codes;

        public CodeListAdapter(String[] codes) {
            this.codes = codes;
        }

        @Override
        public void onBindViewHolder(CodeViewHolder holder, int pos) {
            holder.codeText.setText(codes[pos]);
        }


        @Override
        public CodeViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            LayoutInflater inf = LayoutInflater.from(parent.getContext());
            ViewGroup res = (ViewGroup) inf.inflate(R.layout.crs_list, parent, false);
            return new CodeViewHolder(res);
        }

        @Override
        public int getItemCount() {
            return codes.length;
        }

        /**
         * Each row has the code text and two buttons that apply that code to side 0 or side 1.
         */
        public class CodeViewHolder extends RecyclerView.ViewHolder {
            public TextView codeText;

            public CodeViewHolder(ViewGroup root) {
                super(root);
                codeText = root.findViewById(R.id.tv);
                codeText.setOnClickListener(this::onCodeClicked);
                Button bt0 = root.findViewById(R.id.bt_left);
                bt0.setTag(this);
                bt0.setOnClickListener(this::onApplyToFirst);
                Button bt1 = root.findViewById(R.id.bt_right);
                bt1.setTag(this);
                bt1.setOnClickListener(this::onApplyToSecond);
            }

            /**
             * Opens a ConfirmDialog built from the row's text.
             */
            private void onCodeClicked(View v) {
                ConfirmDialog.newInstance(codeText.getText().toString(), false)
                        .show(getSupportFragmentManager(), "di", true);
            }


            /**
             * An integer row is treated as an EPSG code, e.g. "4326" becomes "EPSG:4326"; any text
             * that fails Integer.parseInt is taken as proj4 parameters and stored in the library's
             * own rendering. Either way the transforms are rebuilt afterwards.
             */
            private void onApplyToFirst(View v) {
                String code = codeText.getText().toString();
                try {
                    int iCode = Integer.parseInt(code);
                    String sf = "EPSG:" + code;
                    crs0 = (new CRSFactory()).createFromName(sf);
                    epsgCode0 = iCode;
                    textEpsg0.setText(String.valueOf(iCode));
                    proj4Code0 = null;
                } catch (Exception e) {
                    crs0 = (new CRSFactory()).createFromParameters("noname", code);
                    proj4Code0 = crs0.getParameterString();
                    textEpsg0.setText(proj4Code0);
                }
                updateTransforms();
            }

            /**
             * Same rule as onApplyToFirst, applied to side 1's fields and label.
             */
            private void onApplyToSecond(View v) {
                String code = codeText.getText().toString();
                try {
                    int iCode = Integer.parseInt(code);
                    String sf = "EPSG:" + code;
                    crs1 = (new CRSFactory()).createFromName(sf);
                    epsgCode1 = iCode;
                    textEpsg1.setText(String.valueOf(iCode));
                    proj4Code1 = null;
                } catch (Exception e) {
                    crs1 = (new CRSFactory()).createFromParameters("noname", code);
                    proj4Code1 = crs1.getParameterString();
                    textEpsg1.setText(proj4Code1);
                }
                updateTransforms();
            }

        }
    }
}
