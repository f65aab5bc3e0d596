/*
 * Shows a settings page with three checkboxes for the full, lite and dummies interface modes,
 * preset from the flags in Aplicacion.instance.settings. A change to any box runs onModeChanged,
 * which adjusts the other boxes so they stay consistent. It then passes the resulting pair of
 * flags to saveMode, which writes them to the settings object and to the "LOCALE" shared
 * preferences.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public class ModeSelectFragment extends BaseFragment {

    public CheckBox liteBox, fullBox, dummiesBox;

    /**
     * A single listener object, so onModeChanged can detach and reattach the same instance.
     */
    public final CompoundButton.OnCheckedChangeListener modeListener = this::onModeChanged;

    public static ModeSelectFragment newInstance() {
        ModeSelectFragment f = new ModeSelectFragment();
        Bundle b = new Bundle();
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fg_conf00, null);
        imageUrl = "https://app.example/appimages/conf_lite.png";
        v.setBackgroundResource(R.drawable.shape_back_slide1);
        ((TextView) v.findViewById(R.id.tv_content)).setText(getString(R.string.use_lite_tx, getString(R.string.app_name)));
        liteBox = v.findViewById(R.id.cb_lite);
        dummiesBox = v.findViewById(R.id.cb_dummies);
        fullBox = v.findViewById(R.id.cb_full);
        // dummiesUi takes precedence: lite shows checked only without it, and full only when
        // neither flag is set.
        fullBox.setChecked(!Aplicacion.instance.settings.liteUi && !Aplicacion.instance.settings.dummiesUi);
        liteBox.setChecked(Aplicacion.instance.settings.liteUi && !Aplicacion.instance.settings.dummiesUi);
        dummiesBox.setChecked(Aplicacion.instance.settings.dummiesUi);
        liteBox.setOnCheckedChangeListener(modeListener);
        fullBox.setOnCheckedChangeListener(modeListener);
        dummiesBox.setOnCheckedChangeListener(modeListener);
        return v;
    }

    public final void onModeChanged(CompoundButton v, boolean bol) {
        // Listeners come off first so the setChecked calls below do not re-enter this method; they
        // go back on at the end.
        fullBox.setOnCheckedChangeListener(null);
        dummiesBox.setOnCheckedChangeListener(null);
        liteBox.setOnCheckedChangeListener(null);
        if (v.getId() == R.id.cb_lite) {
            if (bol) dummiesBox.setChecked(false);
            fullBox.setChecked(!bol);
            saveMode(bol, false);
        } else if (v.getId() == R.id.cb_dummies) {
            if (bol) liteBox.setChecked(false);
            fullBox.setChecked(!bol);
            saveMode(false, bol);
        } else {
            // For the full box, checking it clears lite and dummies and saves both flags false;
            // unchecking it checks dummies and saves dummies mode.
            if (bol) liteBox.setChecked(false);
            dummiesBox.setChecked(!bol);
            saveMode(false, !bol);
        }
        liteBox.setOnCheckedChangeListener(modeListener);
        fullBox.setOnCheckedChangeListener(modeListener);
        dummiesBox.setOnCheckedChangeListener(modeListener);
    }

    public final void saveMode(boolean lite, boolean dummies) {
        Aplicacion.instance.settings.liteUi = lite;
        Aplicacion.instance.settings.dummiesUi = dummies;
        // ui_unify is stored true only when neither lite nor dummies is set; apply writes
        // asynchronously.
        Aplicacion.instance.getSharedPreferences("LOCALE", 0)
                .edit()
                .putBoolean("ui_unify", !lite && !dummies)
                .putBoolean("ui_dummies", dummies)
                .putBoolean("ui_lite", lite)
                .apply();
    }
}
