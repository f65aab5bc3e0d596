/*
 * Lists overlay tracks as expandable groups whose children are their segment groups and waypoint
 * groups. The user can hide items, mark tracks for deletion and flag polygon tracks as exclusion
 * or inclusion areas. The constructor reads the theme text color into a static field, builds the
 * parallel groups and children arrays of TreeItem from the TrackNode list, and installs
 * GroupAdapter, which renders rows straight from those arrays. Visibility changes go through
 * setItemChecked, which flips a TreeItem and writes the enabled flags back into the OverlayLayer
 * entries, so the overlay changes as the user taps. Tracks marked for deletion collect in toDelete
 * for the caller to read.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import unnamed.OverlayLayer;
import unnamed.Track;
import unnamed.Waypoint;

public class MyExpandableListViewKml extends ExpandableListView {
    /**
     * One row of the list: group rows carry isGroup, groupEntry and track, while each child row
     * built here carries either trackEntry or poiEntry, never both.
     */
    public static class TreeItem {
        public String label;
        public OverlayLayer.SegmentGroup trackEntry;
        public OverlayLayer.WaypointGroup poiEntry;
        public boolean checked;
        public boolean isGroup;
        public OverlayLayer.TrackNode groupEntry;
        public Track track;

        public TreeItem() {
        }

        @Override
        public boolean equals(Object o) {
            // Equality depends on the label alone, so two rows with the same text are equal; a
            // null label throws.
            return (o instanceof TreeItem) && label.equals(((TreeItem) o).label);
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Static, so all instances share one color, and the most recent constructor's theme sets it.
     */
    public static int textColor;
    public TreeItem[] groups;
    public TreeItem[][] children;

    public static void toggleItem(TreeItem item, View view, boolean isGroup) {
        setItemChecked(item, view, isGroup);
    }

    /**
     * Tracks whose delete box is checked; onDeleteClicked adds and removes entries, and
     * getGroupView reads the list to restore the box when a row is rebuilt.
     */
    public final ArrayList<Track> toDelete = new ArrayList<>();

    public MyExpandableListViewKml(Context context, ArrayList<OverlayLayer.TrackNode> groups) {
        super(context);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // The attribute is resolved with references followed, and its resource id is then loaded
        // as a color.
        theme.resolveAttribute(R.attr.myTextColor, typedValue, true);
        textColor = context.getResources().getColor(typedValue.resourceId);
        // Removes the default expand indicator; group rows show their own arrow from the inflated
        // layout.
        this.setGroupIndicator(null);
        buildGroups(groups);
        final GroupAdapter ga = new GroupAdapter();
        MyExpandableListViewKml.this.setAdapter(ga);
        // A long press passes isGroup false, so it toggles child rows only and setItemChecked
        // ignores group rows; the view's tag is the TreeItem set when the row was built.
        setOnItemLongClickListener((parent, view, position, id) -> {
            setItemChecked((TreeItem) view.getTag(), view, false);
            return true;
        });
    }

    public final void buildGroups(ArrayList<OverlayLayer.TrackNode> groupsKml) {

        groups = new TreeItem[groupsKml.size()];
        children = new TreeItem[groupsKml.size()][];
        for (int i = 0; i < groupsKml.size(); i++) {
            final OverlayLayer.TrackNode group = groupsKml.get(i);
            groups[i] = new TreeItem();
            groups[i].isGroup = true;
            groups[i].groupEntry = group;
            groups[i].label = group.track.getName();
            // checked starts equal to the overlay's enabled flag; setItemChecked flips both for
            // groups and relies on them starting equal.
            groups[i].checked = group.enabled;
            groups[i].track = group.track;

            // Sized for segment groups plus waypoint groups; j fills segments first and waypoints
            // second, and the sort below then reorders them.
            children[i] = new TreeItem[group.segmentGroups.size() + group.waypointGroups.size()];
            int j = 0;
            for (OverlayLayer.SegmentGroup te : group.segmentGroups) {
                final TreeItem ti = new TreeItem();
                ti.label = te.label;
                ti.checked = te.enabled;
                ti.trackEntry = te;
                children[i][j++] = ti;
            }
            for (OverlayLayer.WaypointGroup te : group.waypointGroups) {
                final TreeItem ti = new TreeItem();
                // The prefix is part of the sort key, so for example "Day 1", "POIs camp" and
                // "route" sort in that order.
                ti.label = "POIs " + te.label;
                ti.checked = te.enabled;
                ti.poiEntry = te;
                children[i][j++] = ti;
            }
            // Children are sorted case-insensitively using the default locale's lowercase; groups
            // keep their input order.
            Arrays.sort(children[i], (lhs, rhs) -> lhs.label.toLowerCase(Locale.getDefault()).compareTo(rhs.label.toLowerCase(Locale.getDefault())));
        }
    }


    public class GroupAdapter extends BaseExpandableListAdapter {

        /**
         * Holds the display density and is used as a pixel multiplier: at density 2 a child row
         * gets 72 px of left padding and 12 px at top and bottom.
         */
        public final float textSize;

        private void onDeleteClicked(CheckedTextView ctv, View view) {
            // Flips the box, then adds or removes the row's track; ArrayList.remove drops one
            // matching entry.
            ctv.setChecked(!ctv.isChecked());
            if (ctv.isChecked()) {
                toDelete.add(((TreeItem) ctv.getTag()).track);
                ctv.setCheckMarkDrawable(R.drawable.btn_check_on);
            } else {
                toDelete.remove(((TreeItem) ctv.getTag()).track);
                ctv.setCheckMarkDrawable(R.drawable.btn_check_off);
            }
        }

        public GroupAdapter() {
            textSize = Aplicacion.instance.settings.density;
        }

        public View newGroupView() {
            return inflate(getContext(), R.layout.expandable_item, null);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return (children[groupPosition][childPosition]);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return (childPosition);
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView textView = new TextView(getContext());
            textView.setLayoutParams(lp);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            textView.setPadding((int) (textSize * 36), (int) (textSize * 6), 0, (int) (textSize * 6));
            TreeItem ti = (TreeItem) getChild(groupPosition, childPosition);
            textView.setTag(ti);
            textView.setText(ti.label);
            if (!ti.checked) textView.setTextColor(Color.RED);
            else textView.setTextColor(getTextColor());
            return textView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return (children[groupPosition].length);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return (groups[groupPosition]);
        }

        @Override
        public int getGroupCount() {
            return (groups.length);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return (groupPosition);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Exclusion and inclusion state is read from and written to this shared overlay
            // instance.
            final OverlayLayer kmlFile = OverlayLayer.getInstance();
            final TreeItem gti = (TreeItem) getGroup(groupPosition);
            final View viewGroup = newGroupView();
            viewGroup.setTag(gti);
            final TextView tv = (TextView) viewGroup.findViewById(R.id.tv);
            final ImageView iv = (ImageView) viewGroup.findViewById(R.id.iv_arrow);
            if (isExpanded) {
                iv.setImageResource(R.drawable.botones_open);
            } else {
                iv.setImageResource(R.drawable.botones_closed);
            }
            final CheckedTextView ctvExcl = (CheckedTextView) viewGroup.findViewById(R.id.ctv_excl);
            final CheckedTextView ctvGeof = (CheckedTextView) viewGroup.findViewById(R.id.ctv_geof);
            final CheckedTextView ctvToggle = (CheckedTextView) viewGroup.findViewById(R.id.ctv_hide);
            final CheckedTextView ctvDelete = (CheckedTextView) viewGroup.findViewById(R.id.ctv_delete);
            ctvToggle.setTag(gti);
            ctvDelete.setTag(gti);
            ctvExcl.setTag(gti);
            ctvGeof.setTag(gti);
            final Track track = gti.track;
            // Both area boxes appear only when the track has at least one waypoint with the
            // POLYGON marker type; the loop stops at the first one found.
            ctvExcl.setVisibility(View.GONE);
            ctvGeof.setVisibility(View.GONE);
            for (Waypoint wp : track.getWaypoints()) {
                if (wp.markerType == Waypoint.OVERLAY.POLYGON) {
                    ctvExcl.setVisibility(View.VISIBLE);
                    ctvGeof.setVisibility(View.VISIBLE);
                    break;
                }
            }

            tv.setTag(gti);
            tv.setText(gti.label);
            // The hide box shows its "on" drawable when the group is hidden, which is the opposite
            // of checked.
            if (!gti.checked) {
                tv.setTextColor(Color.RED);
                ctvToggle.setCheckMarkDrawable(R.drawable.btn_check_on);
            } else {
                tv.setTextColor(getTextColor());
                ctvToggle.setCheckMarkDrawable(R.drawable.btn_check_off);
            }
            ctvToggle.setOnClickListener(v -> {
                // Setting the box from checked before toggleItem flips it makes the box end up
                // ticked exactly when the group becomes hidden: checked true gives a ticked box
                // and a hidden group. The TextView is passed with isGroup true so that the group
                // row itself toggles.
                ctvToggle.setChecked(gti.checked);
                if (ctvToggle.isChecked()) {
                    ctvToggle.setCheckMarkDrawable(R.drawable.btn_check_on);
                } else {
                    ctvToggle.setCheckMarkDrawable(R.drawable.btn_check_off);
                }
                toggleItem((TreeItem) ctvToggle.getTag(), tv, true);
            });
            // borrado

            if (toDelete.contains(gti.track)) {
                ctvDelete.setChecked(true);
                ctvDelete.setCheckMarkDrawable(R.drawable.btn_check_on);
            } else {
                ctvDelete.setChecked(false);
                ctvDelete.setCheckMarkDrawable(R.drawable.btn_check_off);
            }
            ctvDelete.setOnClickListener(v -> onDeleteClicked(ctvDelete, v));
            // Checking adds the track to the overlay's exclusions and unchecking removes it; the
            // inclusion box below does the same for inclusions.
            ctvExcl.setOnClickListener(v -> {
                ctvExcl.setChecked(!ctvExcl.isChecked());
                if (ctvExcl.isChecked()) {
                    kmlFile.addExclusion(((TreeItem) ctvExcl.getTag()).track);
                    ctvExcl.setCheckMarkDrawable(R.drawable.btn_check_on);
                } else {
                    kmlFile.removeExclusion(((TreeItem) ctvExcl.getTag()).track);
                    ctvExcl.setCheckMarkDrawable(R.drawable.btn_check_off);
                }

            });
            ctvGeof.setOnClickListener(v -> {
                ctvGeof.setChecked(!ctvGeof.isChecked());
                if (ctvGeof.isChecked()) {
                    kmlFile.addInclusion(((TreeItem) ctvGeof.getTag()).track);
                    ctvGeof.setCheckMarkDrawable(R.drawable.btn_check_on);
                } else {
                    kmlFile.removeInclusion(((TreeItem) ctvGeof.getTag()).track);
                    ctvGeof.setCheckMarkDrawable(R.drawable.btn_check_off);
                }

            });
            // Initial states come from the overlay; setChecked does not fire the click listeners
            // attached above.
            if (kmlFile.isExclusionTrack(gti.track)) {
                ctvExcl.setCheckMarkDrawable(R.drawable.btn_check_on);
                ctvExcl.setChecked(true);
            } else {
                ctvExcl.setCheckMarkDrawable(R.drawable.btn_check_off);
                ctvExcl.setChecked(false);
            }
            if (kmlFile.isInclusionTrack(gti.track)) {
                ctvGeof.setCheckMarkDrawable(R.drawable.btn_check_on);
                ctvGeof.setChecked(true);
            } else {
                ctvGeof.setCheckMarkDrawable(R.drawable.btn_check_off);
                ctvGeof.setChecked(false);
            }
            return viewGroup;
        }

        @Override
        public boolean hasStableIds() {
            return (true);
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return (true);
        }
    }

    /**
     * Static Accessors
     */

    public static int getTextColor() {
        return textColor;
    }

    /**
     * Returns the same list as getToDelete, typed as a raw ArrayList.
     */
    public static ArrayList getToDelete2(MyExpandableListViewKml mcn) {
        return mcn.toDelete;
    }

    public static TreeItem[] getGroups(MyExpandableListViewKml mcn) {
        return mcn.groups;
    }

    public static TreeItem[][] getChildren(MyExpandableListViewKml mcn) {
        return mcn.children;
    }

    public static void setItemChecked(TreeItem treeItem, View view, boolean isGroup) {
        // A group item changes only when isGroup is true, and then checked, its group's
        // visibility and its text color flip together; otherwise nothing changes.
        if (treeItem.isGroup && !isGroup) return;
        treeItem.checked = !treeItem.checked;
        if (treeItem.isGroup) {
            // For groups the overlay flag is flipped rather than copied, so it stays equal to
            // checked only because buildGroups made both start equal.
            treeItem.groupEntry.enabled = !treeItem.groupEntry.enabled;
        } else {
            if (treeItem.trackEntry != null) {
                // A segment group copies the new state to itself and to each of its segments; a
                // waypoint group copies it only to itself.
                treeItem.trackEntry.enabled = treeItem.checked;
                for (OverlayLayer.SegmentNode i : treeItem.trackEntry.segments) {
                    i.enabled = treeItem.checked;
                }
            }
            if (treeItem.poiEntry != null) {
                treeItem.poiEntry.enabled = treeItem.checked;
            }
        }
        // Child rows and the group toggle pass the TextView itself; otherwise the view is a group
        // row and its R.id.tv text is recolored.
        TextView tv = (view instanceof TextView) ? ((TextView) view) : ((TextView) view.findViewById(R.id.tv));
        if (!treeItem.checked) tv.setTextColor(Color.RED);
        else tv.setTextColor(MyExpandableListViewKml.getTextColor());

    }

    public ArrayList<Track> getToDelete() {
        return this.toDelete;
    }
}
