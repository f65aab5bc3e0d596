package unnamed;

import android.widget.BaseExpandableListAdapter;

/**
 * Adapter of the side drawer's expandable list of menu groups. Subclasses give the counts and the
 * rows; a group or child is named by its position, which is also its id.
 */
public abstract class DrawerListAdapter extends BaseExpandableListAdapter {

    @Override
    public Object getGroup(int groupPosition) {
        return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Every child row runs an action, so all are selectable.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
