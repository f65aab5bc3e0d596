package unnamed;

import android.view.View;

import pl.openrnd.multilevellistview.MultiLevelListView;

/**
 * Told about clicks on the rows of a MultiLevelListView: a row with children is a group.
 */
public interface ItemClickHandler {
    void onItemClick(MultiLevelListView listView, View view, Object item, ItemInfo info);

    void onGroupClick(MultiLevelListView listView, View view, Object item, ItemInfo info);
}
