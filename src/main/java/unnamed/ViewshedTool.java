/*
 * Bottom-sheet panel for viewshed settings: observer altitude, perimeter distance and a
 * non-visible flag. show inflates the panel, loads saved values into a checkbox and two buttons,
 * and wires the listeners. Each button opens an edit dialog whose confirm action calls
 * saveAltitude or savePerimeter, which validate the input, update the button text and persist the
 * value. Altitude is kept as raw text in the active profile's prefs; perimeter is kept in default
 * prefs in internal units and shown multiplied by distanceFactor. OK and Cancel both dismiss,
 * reload host2 and tell the listener the outcome as true or false.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.Locale;

public class ViewshedTool extends BottomSheetPanel {

    /**
     * Supplies the fragment manager for the help dialog and is reloaded whenever the panel closes.
     */
    public final BottomSheetPanel.FragmentHost host2;
    public final BottomSheetPanel.VisibilityListener listener;
    /**
     * Held in internal units, meaning the entered value divided by distanceFactor; set in show and
     * savePerimeter.
     */
    public float perimeterDistance;
    public boolean nonVisible;
    public Button altitudeButton;
    public Button perimeterButton;
    public ViewshedTool(BottomSheetPanel.FragmentHost host2, BottomSheetPanel.Host host, BottomSheetPanel.VisibilityListener listener) {
        super(host, null);
        this.host2 = host2;
        this.listener = listener;
    }

    /**
     * Unlike acceptAndClose, refreshes the host first if there is one, then reports false so the
     * listener can tell a cancel from an accept.
     */
    private void cancelAndClose() {
        Host host = this.host;
        if (host != null) {
            host.refresh();
        }

        dismiss();
        host2.reloadContent();
        listener.onVisibilityChanged(this, false);
    }

    private void acceptAndClose() {
        dismiss();
        host2.reloadContent();
        listener.onVisibilityChanged(this, true);
    }

    private void showHelp() {
        MessageDialogFragment.newInstanceFromResources(R.string.qa_orux_help, R.string.qa_viewshed_sum, false)
                .showDialog(host2.getSupportFragmentManager(), "", true);
    }

    /**
     * Saves only text that parses as a double; anything else is ignored and the button keeps its
     * old text. The button shows two-decimal text, so 1234.5 appears as "1234.50", while
     * the raw typed text is what gets stored.
     */
    private void saveAltitude(EditText input, DialogInterface dialog, int which) {
        String text = input.getText().toString();

        try {
            double altitude = Double.parseDouble(text);
            altitudeButton.setText(String.format(Locale.US, "%.2f", new Object[]{altitude}));
            // Stored per profile under the active profile name, whereas the perimeter and the
            // non-visible flag go to the default prefs.
            ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putString("vs_obs_alt", text).apply();
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Uses the altitude unit as the hint; the cancel button closes the dialog without saving.
     */
    private void showAltitudeDialog(View view) {
        View content = View.inflate(this.view.getContext(), R.layout.et_distance, null);
        final EditText input = (EditText)content.findViewById(R.id.et);
        TextView summary = (TextView)content.findViewById(R.id.tv);
        ((TextInputLayout)content.findViewById(R.id.ti)).setHint("(" + Aplicacion.instance.settings.altitudeUnit + ")");
        // Pre-fills with the button text, which is either the raw stored text or the two-decimal
        // form after an edit.
        input.setText(this.altitudeButton.getText());
        summary.setText(R.string.alt_seen_sum);
        (new DialogFactory.Builder(this.view.getContext())).setCustomView(content).setTitleRes(R.string.alt_seen).setConfirmButtonRes(R.string.aceptar, (dialog, which) -> this.saveAltitude(input, dialog, which)).setCancelButtonRes(R.string.cancel, null).create().show();
    }

    private void showPerimeterDialog(View view) {
        View content = View.inflate(this.view.getContext(), R.layout.et_distance, null);
        final EditText input = (EditText)content.findViewById(R.id.et);
        TextView summary = (TextView)content.findViewById(R.id.tv);
        ((TextInputLayout)content.findViewById(R.id.ti)).setHint("(" + Aplicacion.instance.settings.distanceUnit + ")");
        // Pre-fills in display units; savePerimeter converts the value back by dividing by
        // distanceFactor.
        input.setText(this.perimeterButton.getText());
        summary.setText(R.string.perimeter_sum);
        (new DialogFactory.Builder(this.view.getContext())).setCustomView(content).setTitleRes(R.string.perimeter).setConfirmButtonRes(R.string.aceptar, (dialog, which) -> this.savePerimeter(input, dialog, which)).setCancelButtonRes(R.string.cancel, null).create().show();
    }

    private void onHelpClick(View view) {
        showHelp();
    }

    private void onOkClick(View view) {
        acceptAndClose();
    }

    private void onCancelClick(View view) {
        cancelAndClose();
    }

    public float getDistance() {
        return perimeterDistance;
    }

    public boolean isNonVisible() {
        return nonVisible;
    }

    /**
     * Writes to the default prefs under the given key, which show passes as "non_vis_v".
     */
    public final void saveNonVisible(String key, CompoundButton buttonView, boolean isChecked) {
        // Set before persisting, so isNonVisible reflects the checkbox at once.
        nonVisible = isChecked;
        ProfileUtils.getDefaultPrefs()
                .edit()
                .putBoolean(key, isChecked)
                .apply();
    }

    public final void savePerimeter(EditText input,
                               DialogInterface dialog, int which) {
        String text = input.getText().toString();

        try {
            // Parsed as a float, then widened to double.
            double entered = Float.parseFloat(text);
            // Converts display units to internal ones, e.g. with a distanceFactor of 2, entering
            // 30 stores 15.
            float distance = (float)(entered / Aplicacion.instance.settings.distanceFactor);
            // The limit is 100000 internal units. The message reports it in display units, and an
            // over-limit value leaves the field, button and prefs unchanged.
            if (distance > 100000.0F) {
                Aplicacion.instance.postErrorMessage(
                        String.format(
                                Aplicacion.instance.getString(R.string.max_dist),
                                100000.0D * Aplicacion.instance.settings.distanceFactor, Aplicacion.instance.settings.distanceUnit),
                        0,
                        3);
            } else {
                perimeterDistance = distance;
                // The text is re-derived from the stored value, so it shows the converted-back
                // number with two decimals.
                perimeterButton.setText(String.format(Locale.US, "%.2f", new Object[]{perimeterDistance * Aplicacion.instance.settings.distanceFactor}));
                ProfileUtils.getDefaultEditor().putFloat("vs_dist_rad2", perimeterDistance).apply();
            }
        } catch (Exception e) {
            // Non-numeric input is dropped silently.
            ;
        }
    }

    @Override
    public void show(ViewGroup parent, int layout, int options) {
        // The layout argument is ignored; this panel always uses viewshed_tool.
        super.show(parent, R.layout.viewshed_tool, options);
        ((TextView)view.findViewById(R.id.tv_tit)).setText(Aplicacion.instance.getString(R.string.qa_viewshed));
        ((TextView)view.findViewById(R.id.tv_altitude))
                        .setText(String.format("%s (%s)", Aplicacion.instance.getString(R.string.alt_seen), Aplicacion.instance.settings.altitudeUnit));
        final CheckBox nonVisibleBox = (CheckBox)view.findViewById(R.id.cb_no_visible);
        nonVisible = ProfileUtils.getDefaultPrefs().getBoolean("non_vis_v", false);
        // The box is checked before the listener is attached, so loading the saved state does not
        // trigger a save.
        nonVisibleBox.setChecked(nonVisible);
        nonVisibleBox.setOnCheckedChangeListener(
                (buttonView, isChecked) -> this.saveNonVisible("non_vis_v", buttonView, isChecked)
        );
        altitudeButton = (Button)view.findViewById(R.id.bt_altitude);
        // Shows the stored text as-is, or "2.0" if unset, without two-decimal formatting.
        altitudeButton.setText(ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getString("vs_obs_alt", "2.0"));
        altitudeButton.setOnClickListener(
                (view) -> this.showAltitudeDialog(view)
        );
        TextView perimeterLabel = (TextView)view.findViewById(R.id.tx_perimeter);
        perimeterLabel.setText(String.format(Locale.US, "%s (%s)", new Object[]{Aplicacion.instance.getString(R.string.perimeter), Aplicacion.instance.settings.distanceUnit}));
        perimeterButton = (Button)view.findViewById(R.id.bt_perimeter);
        // Defaults to 20000 internal units when nothing is stored.
        perimeterDistance = ProfileUtils.getDefaultPrefs().getFloat("vs_dist_rad2", 20000.0F);
        perimeterButton.setText(String.format(Locale.US, "%.2f", new Object[]{perimeterDistance * Aplicacion.instance.settings.distanceFactor}));
        perimeterButton.setOnClickListener(
                (view) -> this.showPerimeterDialog(view)
        );
        ((ImageButton)view.findViewById(R.id.ib_help)).setOnClickListener(
                this::onHelpClick
        );
        // OK accepts and reports true to the listener.
        view.findViewById(R.id.Bt_ok).setOnClickListener(
                this::onOkClick
        );
        // Cancel refreshes the host and reports false.
        view.findViewById(R.id.Bt_cancel).setOnClickListener(
                this::onCancelClick
        );
    }
}
