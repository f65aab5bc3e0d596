/*
 * Intro slide that shows the welcome and warning text and blocks moving on until its checkbox is
 * ticked. The checkbox state is kept in default preferences under "sp_tos_acc", restored when the
 * view is created and saved on every change. The slide stays transparent and re-enables navigation
 * on the host activity when resumed.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.appintro.SlideBackgroundColorHolder;
import com.github.appintro.SlidePolicy;
import com.obdera.oruxmaps.actividades.ActivityConfigurator;
import com.obdera.oruxmapsIGN.R;

public class TosSlideFragment extends Fragment implements
        SlidePolicy,
        SlideBackgroundColorHolder {

    public CheckBox tosCheckBox;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.intro_slide_policy, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tosCheckBox = view.findViewById(R.id.check_box);
        // Restores any earlier acceptance, so returning users see the box already ticked.
        tosCheckBox.setChecked(ProfileUtils.getDefaultPrefs().getBoolean("sp_tos_acc", false));
        tosCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> saveTosAccepted(buttonView, isChecked));

        TextView textView = view.findViewById(R.id.tv_pol);
        // Paragraph breaks in the warning become spaces, and the hard-coded brand name is replaced
        // with app_name.
        textView.setText(getString(R.string.bienvenido2) +
                getString(R.string.warn_4).replace("\n\n", " ").replace("OruxMaps", getString(R.string.app_name))
        + "\n\n");
    }

    /**
     * Static listener that ignores the button and writes each change at once with apply, so
     * unticking also clears acceptance.
     */
    public static void saveTosAccepted(CompoundButton compoundButton, boolean b) {
        SharedPreferences.Editor pref = ProfileUtils.getDefaultEditor();
        pref.putBoolean("sp_tos_acc", b).apply();
    }

    @Override
    public boolean isPolicyRespected() {
        return tosCheckBox.isChecked();
    }

    @Override
    public void onUserIllegallyRequestedNextPage() {

        Toast.makeText(
                requireContext(),
                R.string.please_select_the_checkbox_before_proceeding,
                Toast.LENGTH_SHORT
        ).show();
    }

    @Override
    public int getDefaultBackgroundColor() {
        return Color.TRANSPARENT;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
    }

    @Override
    public int getDefaultBackgroundColorRes() {
        return android.R.color.transparent;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host must be an ActivityConfigurator or the cast throws; when the fragment is
        // detached, activity is null and nothing happens.
        var activity = (ActivityConfigurator) getActivity();
        if (activity != null)
            activity.setNavigationEnabled(true);
    }
}
