/*
 * Shows one tutorial slide where the user can toggle immersive mode, a transparent upper bar and a
 * transparent dashboard theme, and writes each choice straight into the active profile's
 * SharedPreferences. onCreateView places the tuto5 content inside the shared tuto0 frame, reads
 * the current preference values to set each CheckBox, then wires each box to a static setter. The
 * host Activity must implement ThemeFragment.ThemeFragmentListener; onAttach enforces that and
 * onDetach clears the reference.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MiscTutorialFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MiscTutorialFragment extends Fragment {
    /**
     * Host callback set in onAttach and cleared in onDetach; it is null while the fragment is
     * detached.
     */
    public ThemeFragment.ThemeFragmentListener listener;

    public MiscTutorialFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments Bundle is empty; setting it means getArguments() returns a Bundle rather than
     * null.
     */
    public static MiscTutorialFragment newInstance() {
        MiscTutorialFragment fragment = new MiscTutorialFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.tuto0, container, false);
        rootView.setBackgroundResource(R.drawable.shape_back_slide2);
        ViewGroup parent = rootView.findViewById(R.id.fl_main);
        // Inflated with a null parent, so the layout_ attributes on its XML root are not applied
        // before it is added to fl_main.
        View root2 = inflater.inflate(R.layout.tuto5, null);

        parent.addView(root2);

        // Preferences come from the profile currently named in settings, so these toggles change
        // only that profile.
        SharedPreferences pref = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        CheckBox cb = rootView.findViewById(R.id.cb_inmersive);
        cb.setChecked(pref.getBoolean("app_immers",false));
        cb.setOnCheckedChangeListener((buttonView, isChecked) -> setImmersive(pref,buttonView,isChecked));
        cb = rootView.findViewById(R.id.cb_hide_upp);
        cb.setChecked(pref.getBoolean("trans_bar",false));
        cb.setOnCheckedChangeListener((buttonView, isChecked) -> setTransparentBar(pref,buttonView,isChecked));
        cb = rootView.findViewById(R.id.cb_trans_back);
        // The transparent-background box is checked only when the app theme is off and the
        // background setting is 2. For example, app_theme_dash=false with dashboardBackground 2
        // shows it checked, and any other combination shows it unchecked.
        boolean p = pref.getBoolean("app_theme_dash", true);
        // Current dashboard values are captured once here. Unchecking later restores these
        // captured values, not whatever is stored by then.
        int c1 = Aplicacion.instance.settings.dashboardColor;
        int c2 = Aplicacion.instance.settings.dashboardBackground;
        int c3 = Aplicacion.instance.settings.customDashColor;
        cb.setChecked(!p && c2==2);
        cb.setOnCheckedChangeListener((buttonView, isChecked) -> applyDashTheme(pref,c1,c2,c3,buttonView,isChecked));

        ((TextView)rootView.findViewById(R.id.tv_title)).setText(R.string.dash_misc);
        ((TextView)rootView.findViewById(R.id.tv_info)).setText(R.string.tuto5_info);
        ((ImageView)rootView.findViewById(R.id.im_content)).setImageResource(R.drawable.tuto5_img);
        return rootView;
    }

    /**
     * Each setter writes one key with apply(), which saves asynchronously.
     */
    public static void setImmersive(SharedPreferences pref,CompoundButton compoundButton, boolean b) {
        pref.edit().putBoolean("app_immers", b).apply();
    }

    private static void setTransparentBar(SharedPreferences pref, CompoundButton compoundButton, boolean b) {
        pref.edit().putBoolean("trans_bar", b).apply();
    }

    /**
     * When checked, it switches off app_theme_dash and stores fixed dashboard colour, background 2
     * and custom colour values. When unchecked, it turns app_theme_dash back on and restores c1,
     * c2 and c3 as captured in onCreateView. The two string keys hold numbers as text, so
     * background 2 is stored as "2". Each put is its own edit and apply, so the four writes are
     * committed separately.
     */
    public static void applyDashTheme(SharedPreferences pref,int c1, int c2, int c3, CompoundButton compoundButton, boolean b) {
        if (b){
            pref.edit().putBoolean("app_theme_dash", false).apply();
            pref.edit().putString("dashboard_colordash4", String.valueOf(-14547181)).apply();
            pref.edit().putString("dashboard_fondodash4", String.valueOf(2)).apply();
            pref.edit().putInt("cust_dash", -1862270977).apply();
        }else{
            pref.edit().putBoolean("app_theme_dash", true).apply();
            pref.edit().putString("dashboard_colordash4", String.valueOf(c1)).apply();
            pref.edit().putString("dashboard_fondodash4", String.valueOf(c2)).apply();
            pref.edit().putInt("cust_dash", c3).apply();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws when the host lacks the listener interface, so attaching to such a host fails at
        // once.
        if (context instanceof ThemeFragment.ThemeFragmentListener) {
            listener = (ThemeFragment.ThemeFragmentListener) context;
        } else {
            throw new RuntimeException(context
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

}
