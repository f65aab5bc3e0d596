/*
 * Converts a coordinate pair between two user-chosen coordinate reference systems and keeps a
 * reorderable history of recently used systems. Each system is given either as an EPSG code or as
 * proj4 parameters. On view creation it reads the saved codes and history, then loads both systems
 * on a worker thread; back on the UI thread it fills the source fields from the latitude and
 * longitude passed in the intent. Every change of either system goes through rebuildTransforms,
 * which recreates the five transforms that the convert, share and return buttons use. The codes,
 * proj4 strings and up to 20 history entries are written back in onStop.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityCaptureEPSG;
import com.obdera.oruxmaps.actividades.ActivityGisCalculator;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;

import org.obrenix.proj4j.BasicCoordinateTransform;
import org.obrenix.proj4j.CRSFactory;
import org.obrenix.proj4j.CoordinateReferenceSystem;
import org.obrenix.proj4j.ProjCoordinate;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;

public class CoordinateConverterFragment extends ActivityGisCalculator.CoordinatesFragment {
    /**
     * Position from the launching intent, in degrees; when both are zero, convertInputs treats it
     * as no position and leaves the source fields untouched.
     */
    public double latitude;
    public double longitude;
    public EditText targetX;
    public EditText targetY;
    public EditText sourceX;
    public EditText sourceY;
    public TextView sourceEpsgLabel;
    public TextView targetEpsgLabel;
    public View rootView;
    /**
     * Converts geographic CS_GEO84 coordinates into the source system; only convertInputs uses it,
     * to seed the source fields.
     */
    public BasicCoordinateTransform geoToSource;
    public CoordinateReferenceSystem crsSource;
    public BasicCoordinateTransform sourceToGeo;
    public BasicCoordinateTransform sourceToTarget;
    /**
     * Non-null when the source system came from proj4 parameters. It then takes precedence over
     * epsgSource when loading, and it is shown in the label instead of the code.
     */
    public String proj4Source;
    public int epsgSource;
    public int epsgTarget;
    public CoordinateReferenceSystem crsTarget;
    public BasicCoordinateTransform targetToGeo;
    public BasicCoordinateTransform targetToSource;
    public String proj4Target;
    /**
     * Holds the most recent entry first. Entries are label texts, so each one is either an EPSG
     * number or a proj4 string. CrsListAdapter renders this list directly, so every change to it
     * must be followed by a notify call.
     */
    public final LinkedList<String> epsgHistory = new LinkedList<>();
    public CrsListAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Enables the options menu so that onCreateOptionsMenu and onOptionsItemSelected are
        // called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 99 is the request code used when opening the EPSG capture screen from the menu. Only a
        // positive "epsg" extra is acted on, and the result replaces the target system, never the
        // source.
        if (requestCode == 99 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                int epsg = data.getIntExtra("epsg", 0);
                if (epsg > 0) {
                    String epsgString = "EPSG:" + epsg;
                    CoordinateReferenceSystem crs = null;
                    try {
                        // Lookup failures are swallowed, so crs stays null and the wrong-EPSG
                        // toast is shown instead.
                        crs = new CRSFactory().createFromName(epsgString);
                    } catch (Exception ignored) {
                    }
                    if (crs != null) {
                        crsTarget = crs;
                        epsgTarget = epsg;
                        targetEpsgLabel.setText(String.valueOf(epsg));
                        // Clearing the proj4 string makes the EPSG code authoritative again for
                        // loading and saving.
                        proj4Target = null;
                        rebuildTransforms();
                    } else
                        showToast(R.string.wrong_epsg, 3);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.selection_coord_l, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up before loadPreferences so that the labels can be filled from the
        // loaded values further down.
        rootView = inflater.inflate(R.layout.converter, container, false);
        MiSherlockFragmentActivity activity = (MiSherlockFragmentActivity) getActivity();

        sourceX = rootView.findViewById(R.id.et_x0);
        targetX = rootView.findViewById(R.id.et_x1);
        sourceY = rootView.findViewById(R.id.et_y0);
        targetY = rootView.findViewById(R.id.et_y1);
        sourceEpsgLabel = rootView.findViewById(R.id.tv_epsg0);
        targetEpsgLabel = rootView.findViewById(R.id.tv_epsg1);
        Button epsgSource = rootView.findViewById(R.id.bt_epsg0);
        epsgSource.setOnClickListener(this::onEpsgSourceClick);
        Button epsgTarget = rootView.findViewById(R.id.bt_epsg1);
        epsgTarget.setOnClickListener(this::onEpsgTargetClick);
        Button proj4Source = rootView.findViewById(R.id.bt_proj40);
        proj4Source.setOnClickListener(this::onProj4SourceClick);
        Button proj4Target = rootView.findViewById(R.id.bt_proj41);
        proj4Target.setOnClickListener(this::onProj4TargetClick);
        Button toTarget = rootView.findViewById(R.id.bt_to0);
        toTarget.setOnClickListener(this::onTransformSourceClick);
        Button toSource = rootView.findViewById(R.id.bt_to1);
        toSource.setOnClickListener(this::onTransformTargetClick);
        Button returnSource = rootView.findViewById(R.id.bt_ret0);
        returnSource.setOnClickListener(this::onReturnSourceClick);
        Button returnTarget = rootView.findViewById(R.id.bt_ret1);
        returnTarget.setOnClickListener(this::onReturnTargetClick);
        Button createSource = rootView.findViewById(R.id.bt_wpt_new0);
        createSource.setOnClickListener(this::onCreateSourceClick);
        Button createTarget = rootView.findViewById(R.id.bt_wpt_new1);
        createTarget.setOnClickListener(this::onCreateTargetClick);
        Button shareSource = rootView.findViewById(R.id.bt_share0);
        shareSource.setOnClickListener(this::onShareSourceClick);
        Button shareTarget = rootView.findViewById(R.id.bt_share1);
        shareTarget.setOnClickListener(this::onShareTargetClick);
        // Missing extras default to 0,0, which convertInputs treats as no position, and to showing
        // both the return and create buttons.
        Intent intent = activity.getIntent();
        latitude = intent.getDoubleExtra("lat", 0);
        longitude = intent.getDoubleExtra("lon", 0);
        boolean showReturn = intent.getBooleanExtra("ret", true);
        boolean showCreate = intent.getBooleanExtra("cre", true);
        returnSource.setVisibility(showReturn ? View.VISIBLE : View.GONE);
        returnTarget.setVisibility(showReturn ? View.VISIBLE : View.GONE);
        createSource.setVisibility(showCreate ? View.VISIBLE : View.GONE);
        createTarget.setVisibility(showCreate ? View.VISIBLE : View.GONE);

        loadPreferences();
        RecyclerView recyclerView = rootView.findViewById(R.id.rv_common);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // Vertical drags reorder the history and horizontal swipes delete an entry; both go
        // through dragCallback into the adapter.
        ItemTouchHelper touch = new ItemTouchHelper(dragCallback);
        touch.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter = new CrsListAdapter());

        // A stored proj4 string is shown in place of the EPSG number; refreshFromInput later
        // copies this label text into the history.
        sourceEpsgLabel.setText(this.proj4Source == null ? String.valueOf(this.epsgSource) : this.proj4Source);
        targetEpsgLabel.setText(this.proj4Target == null ? String.valueOf(this.epsgTarget) : this.proj4Target);
        // Must come last, because it reads the fields set by loadPreferences, and the transforms
        // it builds are needed by every button handler.
        startCrsLoading();
        return rootView;
    }

    /**
     * Both systems default to 4326 when nothing is stored. History is read from the older
     * string-set key when that key exists, and is moved once into the list in whatever order the
     * set yields. Otherwise it comes from the semicolon-joined string key, where an empty string
     * means no history.
     */
    private void loadPreferences() {
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        epsgSource = prefs.getInt("__epsg0", 4326);
        epsgTarget = prefs.getInt("__epsg1", 4326);
        this.proj4Source = prefs.getString("__proj4_0", null);
        this.proj4Target = prefs.getString("__proj4_1", null);
        Set<String> historyLegacy = prefs.getStringSet("__proj_epsg", null);
        if (historyLegacy != null) {
            prefs.edit().putStringSet("__proj_epsg", null).apply(); // remove the legacy preference
            epsgHistory.addAll(new ArrayList<>(historyLegacy));
        } else {
            String storedHistory = prefs.getString("__proj_epsg2", "");
            if (!storedHistory.isEmpty())
                epsgHistory.addAll(ArrayUtils.toList(storedHistory.split(";")));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action buttons
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation ends the activity as cancelled, so no coordinate is returned.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
                return true;
            case R.id.menu_io:
                // Opens the capture screen on the EPSG registry site; its answer comes back
                // through onActivityResult with request code 99. If starting it throws, a browser
                // error toast is shown.
                Intent intent = new Intent(getActivity(), ActivityCaptureEPSG.class);
                intent.putExtra("url", "https://epsg.io/");
                try {
                    startActivityForResult(intent, 99);
                } catch (Exception ignored) {
                    showToast(R.string.err_browser, 3);
                }
                return true;
            case R.id.menu_help:
                showHelp();
                return true;
            case R.id.menu_reset:
                // Clears only the in-memory list; the stored history is overwritten with the empty
                // list at the next onStop.
                epsgHistory.clear();
                adapter.notifyDataSetChanged();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a three-step guided tour of the EPSG button, the registry menu item and the proj4
     * button, in that order.
     */
    private void showHelp() {
        Activity activity = getActivity();
        MaterialShowcaseSequence seq = new MaterialShowcaseSequence(getActivity());
        String ok = getString(R.string.exit2),
                next = getString(R.string.next);
        seq.setConfig(ShowcaseViews.createDefaultConfig(activity));
        seq.addSequenceItem(ShowcaseViews.showForView(activity, rootView.findViewById(R.id.bt_epsg0),
                getString(R.string.info_epsg)));
        seq.addSequenceItem(activity.findViewById(R.id.menu_io),
                getString(R.string.info_epsg3), next, ok);
        seq.addSequenceItem(ShowcaseViews.showForView(getActivity(), rootView.findViewById(R.id.bt_proj40),
                getString(R.string.info_epsg2)));
        seq.start();
    }

    /**
     * The Toast.LENGTH_SHORT duration is fixed here, and length is passed through unchanged as the
     * last argument.
     */
    private void showToast(int stringId, int length) {
        Aplicacion.instance.showToastResourceOnMain(stringId, Toast.LENGTH_SHORT, length);
    }

    private void savePreferences() {
        SharedPreferences.Editor editor = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit();
        editor.putInt("__epsg0", epsgSource);
        editor.putInt("__epsg1", epsgTarget);
        editor.putString("__proj4_0", proj4Source);
        editor.putString("__proj4_1", proj4Target);
        // Only the first 20 entries, which are the most recent, are saved. With 25 entries,
        // indices 0 to 19 are joined with semicolons and 20 to 24 are dropped.
        if (epsgHistory.size() > 20)
            editor.putString("__proj_epsg2", String.join(";", epsgHistory.subList(0, 20)));
        else
            editor.putString("__proj_epsg2", String.join(";", epsgHistory));
        editor.apply();
    }

    @Override
    public void onStop() {
        // Saving before the superclass call persists edits whenever the fragment stops, not only
        // when it is destroyed.
        savePreferences();
        super.onStop();
    }

    /**
     * Runs after loadCrs has built geoToSource. Only the source pair is filled; the target side
     * stays empty until the user converts.
     */
    private void convertInputs() {
        if (latitude != 0 || longitude != 0) {
            // ProjCoordinate takes x first, so longitude goes in x and latitude in y. The
            // destination starts with the same values and is overwritten by transform.
            ProjCoordinate pcSrc = new ProjCoordinate(longitude, latitude);
            ProjCoordinate ptDst = new ProjCoordinate(longitude, latitude);
            try {
                geoToSource.transform(pcSrc, ptDst);
            } catch (Exception ignored) {
                showToast(R.string.err_convert, 3);
                return;
            }
            // Locale.US forces a dot as the decimal separator, so Double.parseDouble in parseInput
            // can read the value back.
            sourceX.setText(String.format(Locale.US, "%f", ptDst.x));
            sourceY.setText(String.format(Locale.US, "%f", ptDst.y));
        }
    }

    /**
     * Converts the pair on one side into the other side's system and writes the result there.
     * Before converting, the side's label text is moved to the head of the history: with history
     * [3857, 4326] and label 4326 it becomes [4326, 3857]. A label not yet in the list is simply
     * prepended, so no entry appears twice. The history is updated even when parsing then fails.
     */
    public final void refreshFromInput(boolean isSource) {
        String source = isSource ? sourceEpsgLabel.getText().toString() : targetEpsgLabel.getText().toString();
        // put on top of the list
        epsgHistory.remove(source);
        epsgHistory.addFirst(source);
        adapter.notifyDataSetChanged();
        // do the conversion
        double[] coords = new double[2];
        if (parseInput(coords, isSource)) {
            // The source side uses sourceToTarget and the target side uses targetToSource; results
            // are written to the opposite side's fields.
            BasicCoordinateTransform where = isSource ? sourceToTarget : targetToSource;
            ProjCoordinate pcSrc = new ProjCoordinate(coords[0], coords[1]);
            ProjCoordinate ptDst = new ProjCoordinate(coords[0], coords[1]);
            try {
                where.transform(pcSrc, ptDst);
            } catch (Exception ignored) {
                showToast(R.string.err_convert, 3);
                return;
            }
            if (isSource) {
                targetX.setText(String.format(Locale.US, "%f", ptDst.x));
                targetY.setText(String.format(Locale.US, "%f", ptDst.y));
            } else {
                sourceX.setText(String.format(Locale.US, "%f", ptDst.x));
                sourceY.setText(String.format(Locale.US, "%f", ptDst.y));
            }
        }
    }

    /**
     * The confirm button hands the dialog view to applyEpsgInput, and cancel just closes the
     * dialog.
     */
    public final void showEpsgDialog(boolean isSource) {
        final View view = View.inflate(getActivity(), R.layout.epsg_proj4, null);
        new DialogFactory.Builder(getActivity()).setCustomView(view).setConfirmButtonRes(R.string.ok, (DialogInterface dialog, int which) ->
                applyEpsgInput(view, isSource, dialog, which)).setCancelButtonRes(R.string.cancel, null).create().show();
    }

    public final void showProj4Dialog(boolean isSource) {
        final View view = View.inflate(getActivity(), R.layout.epsg_proj42, null);
        new DialogFactory.Builder(getActivity()).setCustomView(view).setConfirmButtonRes(R.string.ok, (DialogInterface dialog, int which) ->
                applyProj4Input(view, isSource, dialog, which)).setCancelButtonRes(R.string.cancel, null).create().show();
    }

    /**
     * Parses the text as proj4 parameters. The stored and displayed string is the one the created
     * system reports, not the raw text, so the label and later the history show that form. Any
     * failure, including a parse exception, shows the wrong-proj4 toast and leaves the current
     * system unchanged.
     */
    public final void applyProj4Input(View view, boolean isSource, DialogInterface dialog, int which) {
        EditText editText = view.findViewById(R.id.et_code);
        try {
            CoordinateReferenceSystem crs = new CRSFactory().createFromParameters(
                    "noname", editText.getText().toString());
            if (crs != null) {
                if (isSource) {
                    crsSource = crs;
                    proj4Source = crs.getParameterString();
                    sourceEpsgLabel.setText(proj4Source);
                } else {
                    crsTarget = crs;
                    proj4Target = crs.getParameterString();
                    targetEpsgLabel.setText(proj4Target);
                }
                rebuildTransforms();
            } else
                showToast(R.string.wrong_proj4, 3);
        } catch (Exception ex) {
            showToast(R.string.wrong_proj4, 3);
        }
    }

    /**
     * Non-numeric text fails in Integer.parseInt and lands in the catch, which shows the
     * wrong-EPSG toast. A successful lookup stores the code and clears the proj4 string, so the
     * EPSG code is used from then on.
     */
    public final void applyEpsgInput(View view, boolean isSource, DialogInterface dialog, int which) {
        EditText editText = view.findViewById(R.id.et_code);
        try {
            int epsgCode = Integer.parseInt(editText.getText().toString());
            String epsgString = "EPSG:" + epsgCode;
            CoordinateReferenceSystem crs = new CRSFactory().createFromName(epsgString);
            if (crs != null) {
                if (isSource) {
                    crsSource = crs;
                    epsgSource = epsgCode;
                    sourceEpsgLabel.setText(String.valueOf(epsgSource));
                    proj4Source = null;
                } else {
                    crsTarget = crs;
                    epsgTarget = epsgCode;
                    targetEpsgLabel.setText(String.valueOf(epsgTarget));
                    proj4Target = null;
                }
                rebuildTransforms();
            } else
                showToast(R.string.wrong_epsg, 3);
        } catch (Exception ex) {
            showToast(R.string.wrong_epsg, 3);
        }
    }

    /**
     * Takes the same path as the return buttons: the pair is converted to geographic coordinates
     * and handed to the waypoint dialog.
     */
    public final void createWaypoint(boolean isSource) {
        sendCoordinateToMap(isSource);
    }

    /**
     * Converts the side's pair to geographic coordinates and passes them to the share dialog
     * latitude first, that is, y and then x of the result.
     */
    public final void shareCoordinate(boolean isSource) {
        double[] coords = new double[2];
        if (parseInput(coords, isSource)) {
            BasicCoordinateTransform where = isSource ? sourceToGeo : targetToGeo;
            ProjCoordinate pcSrc = new ProjCoordinate(coords[0], coords[1]);
            ProjCoordinate ptDst = new ProjCoordinate(coords[0], coords[1]);
            try {
                where.transform(pcSrc, ptDst);
            } catch (Exception ignored) {
                showToast(R.string.err_convert, 3);
                return;
            }
            showShareDialog(ptDst.y, ptDst.x);
        }

    }

    /**
     * Works like shareCoordinate, but the geographic result goes to showWaypointDialog. A parse or
     * transform failure shows a toast and opens nothing.
     */
    public final void sendCoordinateToMap(boolean isSource) {
        double[] coords = new double[2];
        if (parseInput(coords, isSource)) {
            BasicCoordinateTransform where = isSource ? sourceToGeo : targetToGeo;
            ProjCoordinate pcSrc = new ProjCoordinate(coords[0], coords[1]);
            ProjCoordinate ptDst = new ProjCoordinate(coords[0], coords[1]);
            try {
                where.transform(pcSrc, ptDst);
            } catch (Exception ignored) {
                showToast(R.string.err_convert, 3);
                return;
            }
            showWaypointDialog(ptDst.y, ptDst.x);
        }
    }

    /**
     * Fills destBuffer with x and then y from the chosen side and returns true. An empty or
     * non-numeric field makes parseDouble throw; the parsing toast is shown and false is returned.
     * In that case destBuffer[0] may already hold x.
     */
    public final boolean parseInput(double[] destBuffer, boolean isSource) {
        try {
            String sx = isSource ? sourceX.getText().toString() :
                    targetX.getText().toString();
            String sy = isSource ? sourceY.getText().toString() :
                    targetY.getText().toString();
            destBuffer[0] = Double.parseDouble(sx);
            destBuffer[1] = Double.parseDouble(sy);
            return true;
        } catch (Exception ignored) {
            showToast(R.string.error_parsing_coord, 3);
            return false;
        }
    }

    private void onEpsgSourceClick(View button) {
        showEpsgDialog(true);
    }

    private void onEpsgTargetClick(View button) {
        showEpsgDialog(false);
    }

    private void onProj4SourceClick(View button) {
        showProj4Dialog(true);
    }

    private void onProj4TargetClick(View button) {
        showProj4Dialog(false);
    }

    private void onTransformSourceClick(View button) {
        refreshFromInput(true);
    }

    private void onTransformTargetClick(View button) {
        refreshFromInput(false);
    }

    private void onReturnSourceClick(View button) {
        sendCoordinateToMap(true);
    }

    private void onReturnTargetClick(View button) {
        sendCoordinateToMap(false);
    }

    private void onCreateSourceClick(View button) {
        createWaypoint(true);
    }

    private void onCreateTargetClick(View button) {
        createWaypoint(false);
    }

    private void onShareSourceClick(View button) {
        shareCoordinate(true);
    }

    public final void onShareTargetClick(View button) {
        shareCoordinate(false);
    }

    /**
     * Runs on the UI thread once loadCrs finishes: it fills the source fields from the intent
     * position, then closes the progress dialog opened by startCrsLoading.
     */
    public final void onCrsLoaded() {
        convertInputs();
        ((MiSherlockFragmentActivity) getActivity()).dismissProgressDialog();
    }

    /**
     * Runs on a worker thread. Each side is built from its proj4 string when one is stored,
     * otherwise from its EPSG code. A null result falls back to CS_GEO84 and resets that side's
     * code to 4326. Both systems are set before rebuildTransforms runs, and the UI callback is
     * posted only after that.
     */
    public final void loadCrs() {
        CoordinateReferenceSystem crsSrc;
        if (proj4Source == null) {
            String epsgString = "EPSG:" + epsgSource;
            crsSrc = new CRSFactory().createFromName(epsgString);
        } else {
            crsSrc = new CRSFactory().createFromParameters("noname", proj4Source);
        }
        if (crsSrc == null) {
            crsSrc = CoordinateReferenceSystem.CS_GEO84;
            epsgSource = 4326;
        }
        crsSource = crsSrc;
        CoordinateReferenceSystem crsDst;
        if (proj4Target == null) {
            String epsgString = "EPSG:" + epsgTarget;
            crsDst = new CRSFactory().createFromName(epsgString);
        } else {
            crsDst = new CRSFactory().createFromParameters("noname", proj4Target);
        }
        if (crsDst == null) {
            crsDst = CoordinateReferenceSystem.CS_GEO84;
            epsgTarget = 4326;
        }
        crsTarget = crsDst;
        rebuildTransforms();
        // done working on background
        getActivity().runOnUiThread(this::onCrsLoaded);
    }

    /**
     * Shows a progress dialog, which onCrsLoaded dismisses, then queues loadCrs on the
     * application's worker pool.
     */
    public final void startCrsLoading() {
        ((MiSherlockFragmentActivity) this.getActivity()).displayProgressDialog(getString(R.string.cargando_epsg), null, false);
        // load the coordinate systems on a worker thread
        Aplicacion.instance.getWorkerPool().execute(this::loadCrs);
    }

    /**
     * Recreates all five transforms from crsSource and crsTarget. Any code that changes either
     * system must call this, or the buttons keep converting with the old systems.
     */
    public final void rebuildTransforms() {
        sourceToTarget = new BasicCoordinateTransform(crsSource, crsTarget);
        targetToSource = new BasicCoordinateTransform(crsTarget, crsSource);
        sourceToGeo = new BasicCoordinateTransform(crsSource, CoordinateReferenceSystem.CS_GEO84);
        targetToGeo = new BasicCoordinateTransform(crsTarget, CoordinateReferenceSystem.CS_GEO84);
        geoToSource = new BasicCoordinateTransform(CoordinateReferenceSystem.CS_GEO84, crsSource);
    }

    /**
     * Drags go up and down and swipes go left and right. onMove returns true so that the list
     * applies each move as it happens.
     */
    public final ItemTouchHelper.SimpleCallback dragCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
            ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            adapter.moveItem(viewHolder.getBindingAdapterPosition(), target.getBindingAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            adapter.removeItem(viewHolder, direction);
        }
    };

    /**
     * Shows one row per epsgHistory entry. Tapping the text shows the entry in a dialog, and two
     * buttons apply the entry to the source or the target side.
     */
    public class CrsListAdapter extends RecyclerView.Adapter {

        public void bindText(CrsListAdapter.CrsViewHolder holder, int position) {
            holder.epsgText.setText(epsgHistory.get(position));
        }

        @Override
        public CrsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewGroup layout = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.crs_list, parent, false);
            return new CrsViewHolder(layout);
        }

        /**
         * Removes the swiped row at its current bound position; dir is not used, so a swipe in
         * either direction deletes.
         */
        public void removeItem(RecyclerView.ViewHolder holder, int dir) {
            int pos = holder.getBindingAdapterPosition();
            epsgHistory.remove(pos);
            notifyItemRemoved(pos);
        }

        @Override
        public int getItemCount() {
            return epsgHistory.size();
        }

        /**
         * Moves one entry by swapping neighbours, which shifts the entries in between: moving 0 to
         * 2 in [A, B, C] gives [B, A, C] and then [B, C, A]. A single notifyItemMoved matches
         * this, since each entry in between moves by one place.
         */
        public void moveItem(int fromPosition, int toPosition) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(epsgHistory, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(epsgHistory, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindText((CrsViewHolder) holder, position);
        }

        public class CrsViewHolder extends RecyclerView.ViewHolder {
            public TextView epsgText;
            public ViewGroup rootGroup;

            /**
             * Both buttons are tagged with this holder, and their handlers read the entry through
             * the holder's own epsgText.
             */
            public CrsViewHolder(ViewGroup v) {
                super(v);
                epsgText = v.findViewById(R.id.tv);
                epsgText.setOnClickListener(this::onInfoClick);
                Button bleft = v.findViewById(R.id.bt_left);
                bleft.setTag(this);
                bleft.setOnClickListener(this::onSourceConfirmClick);
                Button bright = v.findViewById(R.id.bt_right);
                bright.setTag(this);
                bright.setOnClickListener(this::onTargetConfirmClick);
                rootGroup = v;
            }

            /**
             * Shows the full text of the entry in a message dialog titled with the info string.
             */
            public final void onInfoClick(View ignored) {
                MessageDialogFragment.newInstance(
                        CoordinateConverterFragment.this.getString(R.string.info), epsgText.getText().toString(), false)
                        .showDialog(CoordinateConverterFragment.this.getActivity().getSupportFragmentManager(), "di", true);
            }

            /**
             * A numeric label is tried as an EPSG code. Anything else, or an EPSG lookup that
             * throws, is retried as proj4 parameters. An EPSG code the factory resolves to null
             * changes nothing; otherwise transforms are rebuilt from whatever crsSource holds.
             */
            public final void onSourceConfirmClick(View ignored) {
                String content = epsgText.getText().toString();
                try {
                    int epsgCode = Integer.parseInt(content);
                    String epsgString = "EPSG:" + content;
                    CoordinateReferenceSystem crs = new CRSFactory().createFromName(epsgString);
                    if (crs == null) {
                        showToast(R.string.wrong_epsg, 3);
                        return;
                    }
                    crsSource = crs;
                    epsgSource = epsgCode;
                    sourceEpsgLabel.setText(String.valueOf(epsgCode));
                    proj4Source = null;
                } catch (Exception ex) {
                    try {
                        CoordinateReferenceSystem crs = new CRSFactory().createFromParameters(
                                "noname", content);
                        crsSource = crs;
                        proj4Source = crs.getParameterString();
                        sourceEpsgLabel.setText(proj4Source);
                    } catch (Exception ignoredEx) {
                        showToast(R.string.wrong_proj4, 3);
                    }
                }
                rebuildTransforms();
            }

            /**
             * Mirrors onSourceConfirmClick for the target side, updating crsTarget, epsgTarget or
             * proj4Target and the target label.
             */
            public final void onTargetConfirmClick(View ignored) {
                String content = epsgText.getText().toString();
                try {
                    int epsgCode = Integer.parseInt(content);
                    String epsgString = "EPSG:" + content;
                    CoordinateReferenceSystem crs = new CRSFactory().createFromName(epsgString);
                    if (crs == null) {
                        showToast(R.string.wrong_epsg, 3);
                        return;
                    }
                    crsTarget = crs;
                    epsgTarget = epsgCode;
                    targetEpsgLabel.setText(String.valueOf(epsgCode));
                    proj4Target = null;
                } catch (Exception ex) {
                    try {
                        CoordinateReferenceSystem crs = new CRSFactory().createFromParameters(
                                "noname", content);
                        crsTarget = crs;
                        proj4Target = crs.getParameterString();
                        targetEpsgLabel.setText(proj4Target);
                    } catch (Exception ignoredEx) {
                        showToast(R.string.wrong_proj4, 3);
                    }
                }
                rebuildTransforms();
            }
        }
    }
}
