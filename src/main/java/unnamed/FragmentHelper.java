package unnamed;

import androidx.fragment.app.Fragment;

public abstract class FragmentHelper extends FragmentException {

    /**
     * Adds no behaviour. It passes both arguments unchanged to FragmentException's constructor.
     */
    public FragmentHelper(Fragment fragment, String str) {
        super(fragment, str);
    }
}
