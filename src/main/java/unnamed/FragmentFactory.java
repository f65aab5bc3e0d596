package unnamed;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Implementations return a new Fragment for the given parent.
 */
public interface FragmentFactory {
	public Fragment createFragment(ViewGroup parent);
}
