/*
 * Lets the user attach a legend, typed as a URI or picked as a file, to each map style.
 * setupContent loads the styles, and bindItem shows each name with its current legend and makes
 * the row open the edit dialog, which records the row in selectedIndex. Confirming typed text sets
 * the legend directly. Picking a file launches the chooser, and onActivityResult copies the chosen
 * file internally and assigns it to the row stored earlier. Edits set changed, and onPause saves
 * all of them at once, asynchronously, then clears the flag.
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
import java.util.List;

import unnamed.AppConstants;
import unnamed.DialogFactory;
import unnamed.MapStyleManager;
import unnamed.StorageUris;

public class ActivityMapsforgeLegendsAdmin extends ActivityGenericList {


    public MapStyleManager.MapStyle[] legends;
    public boolean changed;
    public int selectedIndex;

    public final View.OnClickListener itemClickListener = this::onEditLegendClick;

    @Override
    public void bindItem(int position, View rowView, GenericViewHolder holder) {

        TextView Tv_1 = rowView.findViewById(R.id.Tv_1);
        TextView Tv_2 = rowView.findViewById(R.id.Tv_2);
        Tv_1.setText(legends[position].name);
        String legend = legends[position].legend;
        if (legend == null) legend = "";
        Tv_2.setText(legend);
        // The position stored as the tag is what onEditLegendClick reads back to know which style
        // was tapped.
        rowView.setTag(position);
        rowView.setOnClickListener(itemClickListener);
    }


    @Override
    public void setupContent(Bundle savedState) {
        legends = MapStyleManager.list(true, true);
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
    public int getSwipeFlags() {
        // No swipe directions are allowed, so rows cannot be dismissed, and removeItem does
        // nothing.
        return 0;
    }

    @Override
    public int getDataCount() {
        return legends.length;
    }

    @Override
    public void removeItem(int position) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) return;

        // Only the first file in the chooser's "results" list is used; without a file nothing
        // changes.
        final List files = (List) data.getSerializableExtra("results");
        String fileName = null;
        if (files != null && !files.isEmpty()) {
            final File file = (File) files.iterator().next();
            fileName = file.getAbsolutePath();
        }
        if (selectedIndex >= 0 && fileName != null) {
            changed = true;
            // The chosen file is copied under the app's base path, and the copy's path, not the
            // original's, becomes the legend.
            String localAbs = StorageUris.copyToInternal(fileName, AppConstants.basePath);
            legends[selectedIndex].legend = localAbs;
            recyclerView.getAdapter().notifyDataSetChanged();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving happens only if something was edited since the last pause. The flag is reset so
        // the next pause does not save again.
        if (changed) {
            MapStyleManager.saveLegendsAsync();
            changed = false;
        }
    }

    private void onEditLegendClick(View view) {
        selectedIndex = (Integer) view.getTag();
        DialogFactory.Builder builder = new DialogFactory.Builder(this);
        View layout = View.inflate(this, R.layout.et_name, null);

        TextInputLayout ti = (TextInputLayout) layout.findViewById(R.id.ti);
        final EditText et_value = (EditText) layout.findViewById(R.id.et_value);
        ti.setHint(R.string.url);

        final TextView tvIntro = (TextView) layout.findViewById(R.id.intro);
        tvIntro.setVisibility(View.VISIBLE);
        tvIntro.setText(R.string.set_legend_uri);

        // The field is prefilled only for a valid index that already has a legend; otherwise it
        // starts empty.
        if (selectedIndex >= 0 && selectedIndex < legends.length) {
            String legend = legends[selectedIndex].legend;
            if (legend != null) {
                et_value.setText(legend);
            }
        }
        builder.setCustomView(layout).setTitleRes(R.string.edit_legend)
                .setConfirmButtonRes(R.string.ok, (dialog, which) -> {
                    saveEditedText(et_value, dialog, which);
                })
                .setNeutralButtonRes(R.string.select_file, (dialog, which) -> {
                    openFileChooser(dialog, which);
                })
                .setCancelButtonRes(R.string.cancel, null)
                .setCancelable(false).create().show();
    }

    private void openFileChooser(DialogInterface dialog, int which) {
        Intent intent = new Intent(this, MiFileChooserActivity.class);
        intent.putExtra("rootpath", (Parcelable) new LocalFile(aplicacion.settings.legendsDir));
        intent.putExtra("multi_selection", false);
        intent.putExtra("allow_root", !aplicacion.isStorageMigrationNeeded());
        // onActivityResult applies any returned file to the row in selectedIndex, whatever the
        // request code.
        startActivityForResult(intent, 3);
    }

    private void saveEditedText(EditText et_value, DialogInterface dialog, int which) {
        changed = true;
        Editable value = et_value.getText();
        setLegendUri(selectedIndex, value);
    }

    private void setLegendUri(int index, Editable value) {
        String trim = value.toString().trim();
        // Blank or whitespace-only input clears the legend to null, which bindItem shows as an
        // empty line.
        legends[index].legend = trim.isEmpty() ? null : trim;
        recyclerView.getAdapter().notifyDataSetChanged();
    }
}
