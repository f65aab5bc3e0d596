/*
 * Settings page where the user picks metric or imperial units. When the rf argument is set, the
 * first display also runs a one-time map database setup behind a blocking progress dialog. Picking
 * units writes every unit key of the current profile, then reloads unit settings from those
 * profile preferences so the running app uses them. The setup runs on the worker pool, shows an
 * error toast on failure, and then dismisses the dialog on the main thread.
 */
package unnamed;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public class UnitsPreferenceFragment extends BaseFragment {


    private void selectImperial(View view) {
        saveUnits(true);
    }

    private void selectMetric(View view) {
        saveUnits(false);
    }

    /**
     * All seven keys switch together, so altitude, speed, distance, vertical speed, temperature,
     * body height and weight never mix systems.
     */
    public final void saveUnits(boolean imperial) {
        SharedPreferences.Editor edit = ProfileUtils.getProfileEditor(Aplicacion.instance.settings.profileName);
        edit.putString("units_alt", imperial ? "ft" : "m");
        edit.putString("units_speed", imperial ? "mph" : "km/h");
        edit.putString("units_dist", imperial ? "mi" : "km");
        edit.putString("units_v_speed", imperial ? "ft/s" : "m/s");
        edit.putString("temp_units", imperial ? "°F" : "°C");
        edit.putString("units_altura_persona", imperial ? "in" : "cm");
        edit.putString("peso_units", imperial ? "lb" : "kg");
        edit.apply();

        // Reading back right after apply() sees the new values because SharedPreferences updates
        // memory before the asynchronous disk write.
        SettingsLoader stch = new SettingsLoader();
        SharedPreferences sharedPrefsProfile = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        stch.loadUnitSettings(sharedPrefsProfile);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fg_conf2, null);
        imageUrl = "https://trailmaps.example/appimages/conf_units.png";
        root.setBackgroundResource(R.drawable.shape_back_slide1);
        final RadioButton rb_metric = root.findViewById(R.id.rb_metric);
        final RadioButton rb_imperial = root.findViewById(R.id.rb_imperial);
        // The imperial button is checked exactly when the current altitude unit is ft; the metric
        // button keeps its inflated state.
        rb_imperial.setChecked("ft".equals(Aplicacion.instance.settings.altitudeUnits));
        rb_metric.setOnClickListener(this::selectMetric);
        rb_imperial.setOnClickListener(this::selectImperial);
        TextView tv_metric = root.findViewById(R.id.tv_metric);
        tv_metric.setText(getString(R.string.c_units)+"\n\n"+ getString(R.string.metric2));
        return root;
    }

    public static UnitsPreferenceFragment newInstance(boolean rf) {
        UnitsPreferenceFragment frg = new UnitsPreferenceFragment();

        Bundle args = new Bundle();
        args.putBoolean("rf", rf);
        frg.setArguments(args);
        return frg;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getArguments() == null) return;
        boolean rf = getArguments().getBoolean("rf");
        if (rf) {
            showProgressDialog();
            // Clearing rf keeps the setup from running again on a later resume of the same
            // fragment.
            getArguments().putBoolean("rf", false);
        }
    }


    private void showProgressDialog() {
        // The dialog can be neither searched nor cancelled, so the user waits until initMapDb
        // dismisses it.
        final Dialog d = new Dialog(getContext(), Aplicacion.instance.settings.dialogTheme) {
            @Override
            public boolean onSearchRequested() {
                // disable search
                return false;
            }
        };

        View v = View.inflate(getActivity(),
                R.layout.mi_progress_dialog, null);
        TextView tv = v.findViewById(R.id.msg);
        tv.setText(getString(R.string.generando_mapdb));

        d.setContentView(v);
        d.setCancelable(false); // Disable BACK button
        d.setCanceledOnTouchOutside(false); // Disable closing on outside touch
        d.show();
        // Do it in background
        Aplicacion.instance.getWorkerPool().submit(() -> initMapDb(d));
    }

    public static void dismissQuietly(Dialog dialog) {
        try {
            // Dismiss can throw once the window is gone, for instance if the activity ended during
            // setup; that is ignored.
            dialog.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * Prepares folders, imports the backup from the map database folder under the storage
     * directory, then reloads the logger. A failure at any step skips the rest and shows a toast
     * through the main thread.
     */
    public static void initMapDb(Dialog d) {
        try {
            AppFolders.prepareFolders();
            MapDbTools.importBackup(Aplicacion.instance.getStorageDir()+AppConstants.mapDbFolder,
                    ".");
            Aplicacion.instance.logger.reload(31);
        } catch (Exception e) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_mapdbinit,  Toast.LENGTH_LONG, 3);

        }

        // Reached on success and on a caught exception alike; dismissal is posted because dialogs
        // must be touched on the main thread.
        Aplicacion.instance.runOnMainThread(() -> dismissQuietly(d));
    }
}
