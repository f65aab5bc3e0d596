/*
 * Activity screen where the user stacks up to four map sources as layers of one composite map,
 * previews it and saves it. setupController fills the source picker with WMTS, WMS and online
 * sources, followed by the inherited maps. Picking a source fills both zoom spinners. addLayer and
 * removeLastLayer change four parallel lists that share one index per layer. buildCompositeMap
 * turns those lists into arrays for a MultiTrack, which getCurrentMap uses for the preview and
 * onOkSelected saves to the map database on a worker thread before the activity finishes.
 */
package com.obdera.oruxmaps.actividades;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.MapDatabase;
import unnamed.MapDbTools;
import unnamed.AppLogger;
import unnamed.MultiTrack;
import unnamed.IconUtil;
import unnamed.MapSource;
import unnamed.MessageKind;
import unnamed.OnlineMapSource;
import unnamed.AppConstants;

public class ActivityCompositeOnlineCreation extends ActivityCompositeCreation {

    /**
     * Spinner order is the filtered sources first and then the inherited maps, so a nsSpinner
     * position indexes this list and the adapter's name array alike.
     */
    public final ArrayList<MapSource> availableMaps = new ArrayList<>();
    /**
     * Holds only the filtered WMTS, WMS and online sources, without the inherited maps; it is
     * passed to MultiTrack as its own argument.
     */
    public final ArrayList<MapSource> sourceMaps = new ArrayList<>();
    /**
     * Layers in the order they were added. Index i here and in layerAlphas, layerMultiFlags and
     * layerNames describes the same layer, so every add or remove touches all four lists.
     */
    public final ArrayList<MapSource> selectedMaps = new ArrayList<>();
    public final ArrayList<Float> layerAlphas = new ArrayList<>();
    public final ArrayList<Boolean> layerMultiFlags = new ArrayList<>();
    /**
     * Each entry is the two selected zoom spinner values joined by "-", for example "3-15".
     */
    public final ArrayList<String> layerNames = new ArrayList<>();

    /**
     * These views are looked up in setupController and must be set before addLayer or the seek bar
     * listener runs.
     */
    public SeekBar transparencySeekBar;
    public Spinner nsSpinner;
    public Spinner zoom0Spinner;
    public Spinner zoom1Spinner;
    public TextView transparencyText;
    public CheckBox multiCheckBox;

    /**
     * Skips the dismissal once the activity is destroyed or finishing.
     */
    private void dismissProgressDialogSafely() {
        if (!destroyed && !isFinishing()) {
            dismissProgressDialog();
        }
    }

    /**
     * Runs on a worker pool thread. On success the map is inserted, the logger is reloaded and the
     * result is OK; on any exception the result is CANCELED. In both cases the activity finishes
     * and the database is released in finally.
     */
    private void saveMap(MultiTrack compositeMapSource) {
        MapDatabase logger = MapDatabase.getInstance();
        try {
            logger.getWritableDb();
            logger.insertMultiMap(compositeMapSource);
            Aplicacion.instance.logger.reload(4);
            setResult(RESULT_OK);
            finish();
        } catch (Exception e) {
            // String.valueOf turns a null exception message into the text "null" rather than
            // failing; the post is wrapped in runOnUiThread because this method runs off the UI
            // thread.
            runOnUiThread(() -> Aplicacion.instance.postErrorMessage(String.valueOf(e.getMessage()), 1, MessageKind.ERROR));
            setResult(RESULT_CANCELED);
            finish();
        } finally {
            logger.release();
        }
        // The map database is backed up into the maps folder after either outcome, once the logger has been closed.
        MapDbTools.exportBackup(Aplicacion.instance.getStorageDir() + AppConstants.MAPS_DIR, ".");
        // The progress dialog shown by onOkSelected is dismissed from the UI thread, since this
        // method runs on a worker.
        runOnUiThread(this::dismissProgressDialogSafely);
    }

    /**
     * Returning false leaves the touch unconsumed, so the spinner still opens its dropdown after
     * the keyboard is hidden.
     */
    private boolean hideKeyboardOnTouch(View view, MotionEvent motionEvent) {
        InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(findViewById(R.id.Et_mapname).getWindowToken(), 0);
        }
        return false;
    }

    private void onAddLayerClick(View view) {
        addLayer();
    }

    private void onRemoveLayerClick(View view) {
        removeLastLayer();
    }

    /**
     * Checks run in this order: an existing map named with the "MxM: " prefix, an empty name, then
     * no layers. The first failure shows an error and stops.
     */
    @Override
    public void onOkSelected() {
        String mapName = ((EditText) findViewById(R.id.Et_mapname)).getText().toString();
        if (Aplicacion.instance.logger.findMap("MxM: " + mapName) != null) {
            Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.err_map_exist), 1, MessageKind.ERROR);
            return;
        }
        if (mapName.length() == 0) {
            aplicacion.showToastResourceOnMain(R.string.err_noname, 1, MessageKind.ERROR);
            return;
        }
        if (selectedMaps.size() == 0) {
            aplicacion.showToastResourceOnMain(R.string.err_masunmapa, 1, MessageKind.ERROR);
            return;
        }
        // buildCompositeMap returns either a MultiTrack or null, so the cast is followed by a
        // null check.
        MultiTrack compositeMapSource = (MultiTrack) buildCompositeMap();
        // A null or trackless composite falls through to the same "more than one map" error as an
        // empty selection.
        if (compositeMapSource != null && compositeMapSource.getTracks().size() > 0) {
            compositeMapSource.setCode(mapName);
            // The dialog is shown before the save is submitted; saveMap posts its dismissal when
            // it ends.
            displayProgressDialog(getString(R.string.proceso_largo), null, false);
            Aplicacion.instance.getWorkerPool().submit(() -> saveMap(compositeMapSource));
            return;
        }
        aplicacion.showToastResourceOnMain(R.string.err_masunmapa, 1, MessageKind.ERROR);
    }

    /**
     * All four parallel lists are cleared together so their indexes stay aligned.
     */
    @Override
    public void clearSelection() {
        selectedMaps.clear();
        layerAlphas.clear();
        layerMultiFlags.clear();
        layerNames.clear();
        onLayersChanged();
        refreshLayerText();
    }

    /**
     * Rejects the layer when four are already chosen, the spinner position is invalid, the source
     * is already a layer, it is not compatible with the first layer, or no common tile size exists
     * with the current layers.
     */
    public final void addLayer() {
        if (selectedMaps.size() == 4) {
            safeToast(R.string.err_max_layers, MessageKind.ERROR);
            return;
        }

        int selectedIndex = nsSpinner.getSelectedItemPosition();
        // The position is -1 when nothing is selected.
        if (selectedIndex < 0 || selectedIndex >= availableMaps.size()) return;

        MapSource mapSource = availableMaps.get(selectedIndex);
        if (selectedMaps.contains(mapSource)) return;

        // Compatibility is checked only against the first layer, while the tile size check uses
        // every current layer plus the new one.
        if (selectedMaps.size() > 0) {
            MapSource existingMap = selectedMaps.get(0);
            if (!existingMap.isCompatibleWith(mapSource)) {
                Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.err_overlap, existingMap.getName(), mapSource.getName()), 1, MessageKind.ERROR);
                return;
            }

            if (MapSource.computeTileSizeWith(selectedMaps, mapSource) == 0) {
                Aplicacion.instance.showToastResourceOnMain(R.string.incomp_size, 1, MessageKind.WARNING);
                return;
            }
        }

        String transparencyString = transparencyText.getText().toString();
        // An empty or non-numeric field gives a fully opaque layer. Other values are clamped to 0..1, for example
        // 1.5 becomes 1.0 and -0.2 becomes 0.0.
        if (transparencyString.length() > 0) {
            float transparency;
            try {
                transparency = Float.parseFloat(transparencyString);
            } catch (NumberFormatException e) {
                transparency = 1f;
            }
            if (transparency > 1f) transparency = 1f;
            else if (transparency < 0f) transparency = 0f;
            layerAlphas.add(transparency);
        } else {
            layerAlphas.add(1f);
        }

        // The three adds follow the alpha add above, so each layer gets one entry in every list.
        layerMultiFlags.add(multiCheckBox.isChecked());
        selectedMaps.add(mapSource);
        layerNames.add(zoom0Spinner.getSelectedItem() + "-" + zoom1Spinner.getSelectedItem());

        // Resets the inputs for the next layer to not multi and fully opaque.
        multiCheckBox.setChecked(false);
        transparencyText.setText("1.0");
        transparencySeekBar.setProgress(100);

        onLayersChanged();
        refreshLayerText();
    }

    /**
     * Does nothing when there are no layers; otherwise drops the tail entry of all four lists.
     */
    public final void removeLastLayer() {
        if (selectedMaps.size() > 0) {
            selectedMaps.remove(selectedMaps.size() - 1);
            layerAlphas.remove(layerAlphas.size() - 1);
            layerMultiFlags.remove(layerMultiFlags.size() - 1);
            layerNames.remove(layerNames.size() - 1);
            onLayersChanged();
            refreshLayerText();
        }
    }

    /**
     * The preview map shows the composite of the layers chosen so far.
     */
    public final void onLayersChanged() {
        // centerOnMap hides the views again when no layer is left
        mapViewNew.setVisibility(View.VISIBLE);
        mapViewOld.setVisibility(View.VISIBLE);
        centerOnMap();
    }

    @Override
    public MapSource getCurrentMap() {
        // Rebuilt from the lists on each call, so it returns null when there are no layers or the
        // result is not usable.
        return buildCompositeMap();
    }

    /**
     * Each layer is inserted at the front, so the newest is listed first. With A at 1.0 and then B
     * at 0.5 with multi set, the builder holds "\nB (0.5*)\nA (1.0)", and removing the first
     * character gives "B (0.5*)\nA (1.0)".
     */
    public final void refreshLayerText() {
        StringBuilder layerTextBuilder = new StringBuilder();
        int index = 0;

        for (MapSource mapSource : selectedMaps) {
            layerTextBuilder.insert(0, "\n" + mapSource.getDisplayName() +
                    " (" + layerAlphas.get(index) +
                    (layerMultiFlags.get(index) ? "*" : "") + ")");
            index++;
        }

        if (layerTextBuilder.length() > 0) {
            layerTextBuilder.deleteCharAt(0);
        }

        ((TextView) findViewById(R.id.Tv_mapas)).setText(layerTextBuilder.toString());
        // This view is visible only while no layer is chosen.
        findViewById(R.id.view).setVisibility(selectedMaps.size() == 0 ? View.VISIBLE : View.GONE);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void setupController() {
        multiCheckBox = findViewById(R.id.cb_multi);
        nsSpinner = findViewById(R.id.Sp_ns);
        Button addLayerButton = findViewById(R.id.button1);
        Button removeLayerButton = findViewById(R.id.button3);

        transparencyText = findViewById(R.id.Et_transp);
        zoom0Spinner = findViewById(R.id.Sp_z0);
        zoom1Spinner = findViewById(R.id.Sp_z1);

        ArrayList<MapSource> allMaps = new ArrayList<>();
        allMaps.addAll(Aplicacion.instance.logger.getWmtsSources());
        allMaps.addAll(Aplicacion.instance.logger.getWmsSources());
        allMaps.addAll(Aplicacion.instance.logger.getOnlineMaps());

        ArrayList<String> mapNames = new ArrayList<>();
        for (MapSource mapSource : allMaps) {
            // Only WMTS, WMS, ONLINE and MAPSFORGE_ONLINE sources are kept; every other type is
            // left out of both lists.
            if (mapSource.getMapType().equals(MapSource.MapType.WMTS) ||
                    mapSource.getMapType().equals(MapSource.MapType.WMS) ||
                    mapSource.getMapType().equals(MapSource.MapType.ONLINE) ||
                    mapSource.getMapType().equals(MapSource.MapType.MAPSFORGE_ONLINE)) {
                mapNames.add(mapSource.getDisplayName());
                availableMaps.add(mapSource);
                sourceMaps.add(mapSource);
            }
        }

        // Add base maps from parent class
        availableMaps.addAll(maps);

        // Positions below this count get the online icon in the spinner, and the rest get the maps
        // icon.
        int onlineMapCount = mapNames.size();
        int totalMapCount = mapNames.size() + maps.size();

        // The names follow the order of availableMaps, so position i names availableMaps.get(i).
        String[] availableMapNames = new String[totalMapCount];
        for (int i = 0; i < mapNames.size(); i++) {
            availableMapNames[i] = mapNames.get(i);
        }

        int baseMapOffset = mapNames.size();
        for (int i = baseMapOffset; i < totalMapCount; i++) {
            availableMapNames[i] = maps.get(i - baseMapOffset).getDisplayName();
        }

        nsSpinner.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return availableMapNames.length;
            }

            @Override
            public Object getItem(int position) {
                return availableMapNames[position];
            }

            @Override
            public long getItemId(int position) {
                // The id is the name's hash, so two sources with the same display name share an
                // id.
                return availableMapNames[position].hashCode();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is reused, and only a missing one is inflated.
                if (convertView == null) {
                    convertView = View.inflate(ActivityCompositeOnlineCreation.this, R.layout.myspinnertextview2, null);
                }

                TextView textView = (TextView) convertView;
                textView.setText(availableMapNames[position]);
                textView.setCompoundDrawablesWithIntrinsicBounds(
                        IconUtil.tint(position < onlineMapCount ? R.drawable.maps_online : R.drawable.botones_mapas,
                                ActivityCompositeOnlineCreation.this.aplicacion.settings.iconColor), null, null, null);

                return convertView;
            }
        });

        nsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Choosing a source lists its tile ids in both zoom spinners, and the upper
                // spinner starts on the last entry, so the default range spans all of its levels.
                MapSource mapSource = availableMaps.get(position);
                String[] zoomLevels = new String[mapSource.tiles.length];

                for (int i = 0; i < zoomLevels.length; i++) {
                    zoomLevels[i] = String.valueOf(mapSource.tiles[i].tileId);
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<>(
                        ActivityCompositeOnlineCreation.this,
                        R.layout.myspinnertextview,
                        zoomLevels
                );
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // Both spinners share one adapter, so they always offer the same values.
                zoom0Spinner.setAdapter(adapter);
                zoom1Spinner.setAdapter(adapter);
                zoom1Spinner.setSelection(zoomLevels.length - 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        transparencySeekBar = findViewById(R.id.seekBar);
        transparencySeekBar.setProgress(100);

        transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0..100 becomes one decimal, for example 37 gives "0.4". Locale.US keeps
                // a dot separator, which Float.parseFloat in addLayer can read.
                transparencyText.setText(String.format(Locale.US, "%.1f", (double) progress / 100));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Touching the source spinner hides the keyboard left open by the map name field.
        nsSpinner.setOnTouchListener((view, motionEvent) -> hideKeyboardOnTouch(view, motionEvent));

        addLayerButton.setOnClickListener(view -> onAddLayerClick(view));

        removeLayerButton.setOnClickListener(view -> onRemoveLayerClick(view));
    }

    public MapSource buildCompositeMap() {
        if (selectedMaps.size() == 0) return null;

        // Each index is filled in exactly one of the two arrays: online sources set an id and
        // leave the path null, and others set a path and leave the id 0.
        long[] offlineIds = new long[selectedMaps.size()];
        String[] filePaths = new String[selectedMaps.size()];

        for (int i = 0; i < offlineIds.length; i++) {
            MapSource mapSource = selectedMaps.get(i);
            if (mapSource instanceof OnlineMapSource) {
                offlineIds[i] = mapSource.getTimestamp();
            } else {
                filePaths[i] = mapSource.getPath();
            }
        }

        // These arrays are sized from their own lists, which have the same length as selectedMaps
        // while the lists stay aligned.
        float[] alphas = new float[layerAlphas.size()];
        boolean[] multiFlags = new boolean[layerMultiFlags.size()];

        for (int i = 0; i < alphas.length; i++) {
            alphas[i] = layerAlphas.get(i);
        }

        for (int i = 0; i < multiFlags.length; i++) {
            multiFlags[i] = layerMultiFlags.get(i);
        }

        String[] zoomLevels = null;
        if (layerNames.size() > 0) {
            zoomLevels = new String[layerNames.size()];
            // toArray fills the given array because it is already the exact size.
            layerNames.toArray(zoomLevels);
        }

        // The composite gets all filtered sources and the inherited maps, plus the per-layer
        // arrays that pick from them.
        MultiTrack compositeMapSource = new MultiTrack(sourceMaps, maps, "->online",
                offlineIds, filePaths, alphas, multiFlags, zoomLevels);

        // The map is returned only when it has a positive tile size, at least one track and a
        // non-empty tiles array; otherwise null is returned, which onOkSelected reports as an
        // error.
        if (compositeMapSource.getTileSize() > 0 && compositeMapSource.getTracks().size() > 0 &&
                compositeMapSource.tiles != null && compositeMapSource.tiles.length > 0) {
            return compositeMapSource;
        } else {
            return null;
        }
    }
}
