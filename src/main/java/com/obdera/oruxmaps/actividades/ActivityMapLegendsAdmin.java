/*
 * Lists the maps whose legend can be set and lets the user give each one a typed URL or a file
 * chosen from storage. setupContent collects filtered maps from the main list and MBTiles maps
 * from the other list. bindItem tags each row with its position, and a click stores that position
 * in selectedIndex for the edit dialog and the file result. Either path changes the MapSource in
 * place and sets modified, and onPause then saves all legends asynchronously and clears the flag.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmapsIGN.R;

import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import unnamed.AppConstants;
import unnamed.DialogFactory;
import unnamed.MapSource;
import unnamed.StorageUris;

/**
 * Gestiona las leyendas de los mapas
 */
public class ActivityMapLegendsAdmin extends ActivityGenericList {

    /**
     * Raw list of MapSource objects built in setupContent; each element is cast back to MapSource
     * where it is used.
     */
    public List legends;
    /**
     * Row position from the last click, used by the OK handler and by onActivityResult, so a file
     * result applies to the map opened last.
     */
    public int selectedIndex;
    public boolean modified;

    public final View.OnClickListener itemClickListener = this::onLegendClick;

    /**
     * Excludes exactly the five listed map types; every other type passes.
     */
    public static boolean isEditableLegend(MapSource map) {
        return map.getMapType() != MapSource.MapType.MAPSFORGE &&
                map.getMapType() != MapSource.MapType.SHADOW &&
                map.getMapType() != MapSource.MapType.SLOPE &&
                map.getMapType() != MapSource.MapType.BLANCO &&
                map.getMapType() != MapSource.MapType.RELIEF;
    }

    /**
     * Applied only to the other-maps list, from which only MBTiles maps are kept.
     */
    public static boolean isMbtilesLegend(MapSource map) {
        return map.getMapType() == MapSource.MapType.MAPBOX_MBTILES;
    }

    public final void onUriConfirmed(EditText editText, DialogInterface dialog, int which) {
        modified = true;
        // The text is trimmed before it is stored, so an empty field stores an empty string rather
        // than null.
        setLegendUri(selectedIndex,editText.getText());
    }

    public final void pickLegendFile(DialogInterface dialog, int which) {
        Intent intent = new Intent(this, MiFileChooserActivity.class);
        intent.putExtra("rootpath",
                (Parcelable) new LocalFile(aplicacion.settings.appDir));
        intent.putExtra("multi_selection", false);
        // Browsing above the root is allowed only when storage migration is not needed.
        intent.putExtra("allow_root", !aplicacion.isStorageMigrationNeeded());
        startActivityForResult(intent, 3);
    }

    public final void onLegendClick(final View view) {
        // The tag is the adapter position that bindItem set.
        final int index = (Integer) view.getTag();
        selectedIndex = index;
        View editNameV = View.inflate(this, R.layout.et_name, null);
        TextInputLayout ti = editNameV.findViewById(R.id.ti);
        EditText editName = editNameV.findViewById(R.id.et_value);

        ti.setHint(R.string.url);
        TextView intro = editNameV.findViewById(R.id.intro);
        intro.setVisibility(View.VISIBLE);
        intro.setText(R.string.set_legend_uri);

        // Prefills the field only for an in-range position with a non-null legend; otherwise the
        // field starts empty.
        if (index >= 0 && index < legends.size() && ((MapSource)legends.get(selectedIndex)).getLegend() != null) {
            editName.setText(((MapSource)legends.get(selectedIndex)).getLegend());
        }

        // setCancelable(false) keeps the dialog open until one of its three buttons is used.
        new DialogFactory.Builder(this)
                .setCustomView(editNameV)
                .setTitleRes(R.string.edit_legend)
                .setConfirmButtonRes(R.string.ok, (dialog, which) -> onUriConfirmed(editName, dialog, which))
                .setNeutralButtonRes(R.string.select_file, this::pickLegendFile)
                .setCancelButtonRes(R.string.cancel, null)
                .setCancelable(false)
                .create()
                .show();
    }

    public final void setLegendUri(int index, Editable editable) {
        String newUri = editable.toString().trim();
        ((MapSource)legends.get(index)).setLegend(newUri);
        // The whole list is rebound, because the adapter is told only that the data changed.
        recyclerView.getAdapter().notifyDataSetChanged();
    }


    /**
     * Removal does nothing here, and getSwipeFlags returns 0, so legend rows cannot be swiped
     * away.
     */
    @Override
    public void removeItem(int index) {

    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Neither requestCode nor resultCode is checked, so any returned data carrying a results
        // list sets the selected map's legend.
        if (data == null) {
            return;
        }
        List<File> files = (List<File>) data.getSerializableExtra("results");
        String path = null;
        // Only the first file is used; a missing list yields no path and no change.
        for (File f : files == null ? Collections.<File>emptyList() : files) {
            path = f.getAbsolutePath();
            break;
        }
        if (selectedIndex >= 0 && path != null) {
            modified = true;
            // The chosen file is copied into the legend directory, and the path of the copy is
            // what gets stored.
            path = StorageUris.copyToInternal(path, AppConstants.LEGEND_DIR);
            ((MapSource)legends.get(selectedIndex)).setLegend(path);
            recyclerView.getAdapter().notifyDataSetChanged();
        }

    }


    @Override
    public void onPause() {
        super.onPause();
        // Saving happens after the superclass pause and resets modified, so a later pause with no
        // change saves nothing.
        if (modified) {
            MapSource.saveLegendsAsync();
            modified = false;
        }
    }

    @Override
    public void bindItem(int position, View view, GenericViewHolder holder) {
        TextView tvTitle = view.findViewById(R.id.Tv_1);
        TextView tvSubtitle = view.findViewById(R.id.Tv_2);
        // The title is the map code, and a null legend shows as empty text.
        MapSource ms = (MapSource)legends.get(position);
        tvTitle.setText(ms.getCode());
        String legend = ms.getLegend();
        tvSubtitle.setText(legend == null ? "" : legend);
        view.setTag(position);
        view.setOnClickListener(itemClickListener);
    }

    @Override
    public void setupContent(Bundle savedInstanceState) {
        // Main maps come first, filtered by isEditableLegend, and then MBTiles maps from the other
        // list are appended; rows follow this order.
        List legendList = (List)aplicacion.logger.getMaps()
                .stream().filter(mapSource -> isEditableLegend(mapSource))
                .collect(Collectors.toList());
        legendList.addAll((List)aplicacion.logger.getOtherMaps()
                .stream().filter(mapSource -> isMbtilesLegend(mapSource))
                .collect(Collectors.toList())
        );
        legends = legendList;
    }

    @Override
    public String getActionBarTitle() {
        return getString(R.string.wpt_legend_mng);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.generic_tv_list3;
    }

    @Override
    public int getDataCount() {
        return legends.size();
    }

    @Override
    public int getSwipeFlags() {
        return 0;
    }

}
