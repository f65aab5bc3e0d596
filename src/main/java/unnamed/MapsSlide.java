/*
 * Fragment for one onboarding slide about maps. It inflates the shared tuto0 layout and fills its
 * title, text and image with fixed map resources, so it takes no parameters.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obdera.oruxmapsIGN.R;

/**
 * Wizard slide telling what the app offers for maps (shared tuto0 frame: title, text, picture).
 */
public class MapsSlide extends Fragment {

    public static MapsSlide newInstance() {
        MapsSlide fragment = new MapsSlide();
        // The bundle stays empty because nothing in the slide varies per instance.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.tuto0, container, false);
        // This background replaces whatever the shared layout sets, so this slide's look differs
        // from the others.
        root.setBackgroundResource(R.drawable.shape_back_slide2);
        ((TextView) root.findViewById(R.id.tv_title)).setText(R.string.tuto_maps_title);
        ((TextView) root.findViewById(R.id.tv_info)).setText(R.string.tuto_maps_info);
        ((ImageView) root.findViewById(R.id.im_content)).setImageResource(R.drawable.tuto5_img);
        return root;
    }
}
