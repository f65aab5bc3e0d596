package unnamed;

import android.view.ViewGroup;

import androidx.fragment.app.m;

/**
 * Implementations return a new m for the given parent.
 */
public interface FragmentFactory {
	public m createFragment(ViewGroup parent);
}
