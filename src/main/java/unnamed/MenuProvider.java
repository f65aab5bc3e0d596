/*
 * Restates androidx MenuProvider, giving onPrepareMenu and onMenuClosed empty defaults so
 * implementers supply only onCreateMenu and onMenuItemSelected.
 */
package unnamed;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public interface MenuProvider extends androidx.core.view.MenuProvider {

    void onCreateMenu(Menu menu, MenuInflater menuInflater);

    default void onPrepareMenu(Menu menu) { }

    boolean onMenuItemSelected(MenuItem menuItem);

    default void onMenuClosed(Menu menu) { }
}
