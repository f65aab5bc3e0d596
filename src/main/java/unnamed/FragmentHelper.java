package unnamed;

import androidx.fragment.app.strictmode.Violation;
import androidx.fragment.app.Fragment;

public abstract class FragmentHelper extends Violation {

    /**
     * Adds no behaviour. It passes both arguments unchanged to Violation's constructor.
     */
    public FragmentHelper(Fragment fragment, String str) {
        super(fragment, str);
    }
}
