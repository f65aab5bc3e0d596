/*
 * Shows the fourth tutorial page by filling the shared title, text and picture frame with this
 * step's strings and image over its own background.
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
 * Fourth step of the tutorial (shared tuto0 frame: title, text, picture).
 */
public class TutoFourthFragment extends Fragment {

    public static TutoFourthFragment newInstance() {
        TutoFourthFragment fragment = new TutoFourthFragment();
        // Attaches an empty Bundle so that getArguments() does not return null.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the container to the fragment framework.
        View root = inflater.inflate(R.layout.tuto0, container, false);
        root.setBackgroundResource(R.drawable.shape_back_slide2);
        ((TextView) root.findViewById(R.id.tv_title)).setText(R.string.tuto_fourth_title);
        ((TextView) root.findViewById(R.id.tv_info)).setText(R.string.tuto_fourth_info);
        ((ImageView) root.findViewById(R.id.im_content)).setImageResource(R.drawable.tuto5_img);
        return root;
    }
}
