package unnamed;

import androidx.fragment.app.Fragment;

/**
 * Base of the setup wizard's slides (ModeSelectFragment, UnitsPreferenceFragment,
 * MapDownloadFragment): each slide names the picture that illustrates it in imageUrl when it
 * builds its view.
 */
public abstract class BaseFragment extends Fragment {
    public String imageUrl;
}
