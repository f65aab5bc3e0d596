/*
 * Manages the user's own track types, held in the in-memory list types. setupContent fills it with
 * the TrackTypes entries whose id is 100000 or more; addType appends a new entry after checking
 * its name against both the loaded types and the list; removeItem drops one by position. Either
 * edit sets dirty, and onPause then writes the whole list to customtrktypes.txt in the data
 * directory and reloads TrackTypes. The list is cleared when the activity is destroyed.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.DialogFactory;
import unnamed.IconUtil;
import unnamed.StringUtils2;
import unnamed.TrackTypes;
import unnamed.TrackTypes.Entry;

public class ActivityTrackTypesManager extends ActivityGenericList {
    public final ArrayList types = new ArrayList();
    public boolean dirty;

    /**
     * maxType starts at 100000, the floor setupContent filters on, and rises past every known id;
     * with ids 5 and 100002 present, the new id is 100003. Blank or whitespace-only names are
     * ignored.
     */
    public final void addType(EditText et, DialogInterface dialog, int which) { int maxType = 100000;
        String toAdd = et.getText().toString().trim();
        if (toAdd.isEmpty()) {
            return;
        }

        // Checks the loaded types together with the entries not yet saved, so a name added in this
        // session is also caught as a duplicate.
        List<Entry> all = new ArrayList<Entry>((List<Entry>) TrackTypes.getTypes());
        all.addAll((List<Entry>) types);
        for (Entry loaded : all) {
            if (toAdd.equals(loaded.name)) {
                safeToast(R.string.alr_exists_t, 3);
                return;
            }
            // keep the new id above every existing one
            if (maxType <= loaded.id) {
                maxType = loaded.id + 1;
            }
        }
        dirty = true;
        types.add(new Entry(maxType, toAdd, 0));
        refresh();
    }

    private void showAddTypeDialog() {
        View inflate = View.inflate(this, R.layout.et_name, null);
        EditText et = (EditText) inflate.findViewById(R.id.et_value);
        et.setFilters(new InputFilter[]{StringUtils2.getNameFilter()});
        ((TextInputLayout) inflate.findViewById(R.id.ti)).setHint(R.string.nombre);
        TextView tv = (TextView) inflate.findViewById(R.id.intro);
        tv.setVisibility(View.VISIBLE);
        tv.setText(R.string.new_trktype_name);
        new DialogFactory.Builder(this).setCustomView(inflate)
                .setTitleRes(R.string.add_type)
                .setConfirmButtonRes(R.string.ok, (dialog, which) -> addType(et, dialog, which)
                )
                .setCancelButtonRes(R.string.cancel, null)
                .create()
                .show();
    }

    @Override
    public void removeItem(int pos) {
        // Positions outside the list are ignored and leave dirty unchanged.
        if (pos < 0 || pos >= types.size()) {
            return;
        }
        dirty = true;
        types.remove(pos);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, (CharSequence) null).setIcon(IconUtil.getIcon(R.drawable.botones_mas, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        types.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            case 1:
                showAddTypeDialog();
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onPause() {
        if (dirty) {
            // The full list replaces the file's contents, and the reload makes the saved types
            // visible to the rest of the app.
            TrackTypes.saveCustomTypes(new File(Aplicacion.instance.settings.dataDir, "customtrktypes.txt"), types);
            TrackTypes.reload();
        }
        super.onPause();
    }

    @Override
    public void bindItem(int position, View view, GenericViewHolder holder) {
        ((TextView) view.findViewById(R.id.Tv_tipo)).setText(((Entry) types.get(position)).name);
        // The row's position is stored as its tag.
        view.setTag(position);
    }

    @Override
    public void setupContent(Bundle icicle) {
        final ArrayList filtered = new ArrayList<>();
        for (Entry loaded : (List<Entry>) TrackTypes.getTypes()) {
            // Only ids of 100000 or more are custom types, the same range addType assigns new ids
            // from.
            if (loaded.id >= 100000) {
                filtered.add(loaded);
            }
        }
        types.addAll(filtered);
    }

    //region Base overrides

    @Override
    public String getActionBarTitle() {
        return getString(R.string.wpt_trk_types_mng);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.generic_tv_list;
    }


    @Override
    public int getDataCount() {
        return types.size();
    }

    //endregion
}
