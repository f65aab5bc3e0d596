/*
 * Shows a tutorial page where the user picks the app theme from a spinner. The page reads
 * "app_theme" from the current profile's preferences to preselect an entry, and writes the choice
 * back as a 1-based string. The host context must implement ThemeFragmentListener, which onAttach
 * checks; onDetach drops the reference.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public class ThemeFragment extends Fragment {
    public ThemeFragmentListener listener;

    public interface ThemeFragmentListener{
    }


    public static ThemeFragment newInstance(){
        ThemeFragment towFragment = new ThemeFragment();
        Bundle args = new Bundle();
        towFragment.setArguments(args);
        return towFragment;
    }

    /**
     * La actividad que contiene el fragment tiene que implementar ThemeFragmentListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any other host makes attaching fail with a RuntimeException.
        if (context instanceof ThemeFragmentListener) {
            listener = (ThemeFragmentListener) context;
        } else {
            throw new RuntimeException(context
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Inflated without a parent, so the root's layout parameters do not come from container.
        final View fragmentTowListView = inflater.inflate(R.layout.tuto0, null);
        fragmentTowListView.setBackgroundResource(R.drawable.shape_back_slide2);

        ViewGroup fl = fragmentTowListView.findViewById(R.id.fl_main);

        View vtuto1 = inflater.inflate(R.layout.tuto1,null);
        fl.addView(vtuto1);

        Spinner spinner = vtuto1.findViewById(R.id.sp_colors);
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        // Stored values are 1-based while spinner positions are 0-based: the default 3 selects
        // position 2, and a stored 0 is treated as 1, giving position 0.
        int selected=PreferenceUtils.getInt(prefs, "app_theme", 3);
        if (selected==0) selected=1;
        spinner.setSelection(selected - 1);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences prefs= ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
                String apptheme=prefs.getString("app_theme","3");
                // Example: position 1 gives "2", which is written only if the stored value
                // (default "3") differs, so re-reporting the current selection, such as the
                // initial one, causes no write.
                if (!String.valueOf(position + 1).equals(apptheme)) {
                    SharedPreferences.Editor edt = prefs.edit();
                    edt.putString("app_theme", String.valueOf(position + 1));
                    edt.apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        TextView tvTittle = fragmentTowListView.findViewById(R.id.tv_title);
        tvTittle.setText(R.string.pref_app_theme);
        TextView tv = fragmentTowListView.findViewById(R.id.tv_info);
        tv.setText(R.string.tuto1_info2);
        ImageView imgView = fragmentTowListView.findViewById(R.id.im_content);
        imgView.setImageResource(R.drawable.tuto1_img);
        return fragmentTowListView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to its host.
        listener = null;
    }
}
