package unnamed;

import android.view.View;
import android.view.ViewGroup;

/**
 * Attaches a child view to a view group and controls its visibility.
 */
public interface ChildViewController {
	/**
	 * Takes an Android visibility constant such as View.VISIBLE or View.GONE.
	 */
	public void setVisibility( int visible );
	public void attachChild( ViewGroup vg, View childView );

}
