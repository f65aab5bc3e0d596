package unnamed;

import android.view.Menu;
import android.view.MenuInflater;

/**
 * The info page of the map's bottom pager and of the trip computer: the dashboard cards chosen
 * for it, which can be re-sorted.
 */
public class InfoPanelFragment extends TripComputerFragment {

    @Override
    public void addExtraMenuItems(Menu menu, MenuInflater menuInflater) {
        addSortMenuItem(menu);
    }
}
