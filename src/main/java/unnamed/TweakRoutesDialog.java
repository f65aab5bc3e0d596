/*
 * Shows either all loaded routes or the single current track as a collapsible tree of tracks,
 * segment and waypoint groups, and leaf items, and lets the user toggle map visibility, mark
 * tracks for removal, rename, export, measure area and navigate. onCreateView reads the "routes"
 * argument into routesMode, builds the tree with buildTree and hands it to an OverlayTreeAdapter.
 * Tapping a row toggles visibility, and the row's options button opens the popup from
 * showItemMenu. A node's expanded flag serves as its hidden flag throughout: true means the item
 * is hidden on the map. Tracks marked for removal collect in selected and are acted on only in
 * onDismiss.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.ActivityStats;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TweakRoutesDialog extends BaseDialogFragment {

    public RecyclerView recyclerView;
    public OverlayTreeAdapter adapter;
    /**
     * Read from the "routes" argument in onCreateView; true lists every route of trackStore, false
     * only the current track of routeStore, and several menu entries and buttons depend on it.
     */
    public boolean routesMode;

    /**
     * Tracks the user has marked for removal; rows of these tracks and of their segments and
     * waypoints reflect the mark, and the list is applied only when the dialog is dismissed.
     */
    public final List selected;
    /**
     * Supplies the route list in routes mode; its paused and running states also decide whether
     * waypoint and segment rows are drawn as hidden.
     */
    public final RouteTracker trackStore;
    /**
     * Supplies the single current track when routesMode is false; its isOverlayVisible state
     * decides whether waypoint rows are drawn as hidden.
     */
    public final TrackLogger routeStore;

    public TweakRoutesDialog() {
        this.selected = new ArrayList();
        this.trackStore = RouteTracker.getInstance();
        this.routeStore = TrackLogger.getInstance();
    }

    /**
     * Backs the save button. The chosen index in this array is passed on as the format code (CSV,
     * whose code 5 is the compressed FIT, as 7), so reordering it changes the format each entry
     * exports.
     */
    private void showExportOptions(MapTreeNode node) {

        // A track node passes through as the loaded object; any other node is first turned into a
        // new Track built from the items beneath it.
        Track track = this.getOrCreateTrack(node);
        new ListDialogBuilder().show(this.getActivity(), (d, w) -> exportGpx(track, d, w), new String[]{"GPX", "KML", "KMZ", "FIT", "TCX", "CSV", "GeoJson"}, getString(R.string.options));
    }

    /**
     * Walks up from node after its hidden flag changed, so that each ancestor ends up hidden
     * exactly when all its children are; visible is the inverse of the node's new expanded flag.
     * Example: a parent has child A hidden and child B shown; hiding B leaves every child hidden,
     * so the parent is hidden and its grandparent is checked next.
     */
    private void updateParentVisibility(MapTreeNode node, boolean visible) {
        MapTreeNode parent = node.getParent();
        boolean hidden = !visible;

        if (parent != null) {

            boolean parentExpanded = parent.isExpanded();

            for (MapTreeNode child : parent.getChildren()) {
                if (child.isExpanded() != hidden) {
                    // a sibling differs, so the parent cannot keep the state
                    if (parentExpanded) {
                        parent.setExpanded(false);

                        TreeItemData parentData = (TreeItemData) parent.data;
                        if (parentData.item != null) {
                            // A mixed parent counts as shown, so its own map item is made visible.
                            parentData.item.setVisible(true);
                        }

                        // Continue upward, since unhiding this parent may make the grandparent
                        // mixed too.
                        this.updateParentVisibility(parent, visible);

                    }
                    // The first differing sibling settles the parent's state, so the remaining
                    // siblings need not be checked.
                    return;
                }
            }

            // all children share the same state
            if (hidden != parentExpanded) {
                // The walk goes higher only when the parent's flag actually changes, so it stops
                // at the first ancestor already in agreement.
                parent.setExpanded(hidden);

                TreeItemData parentData = (TreeItemData) parent.data;
                if (parentData.item != null) {
                    parentData.item.setVisible(visible);
                }

                this.updateParentVisibility(parent, visible);
            }
        }
    }

    /**
     * The argument becomes the expanded, that is hidden, flag of node and every descendant, and
     * each non-null map item is set visible to the inverse, so true hides the whole subtree.
     */
    private void setVisibilityRecursive(MapTreeNode node, boolean visible) {
        node.setExpanded(visible);
        TreeItemData data = (TreeItemData) node.data;
        if (data.item != null) data.item.setVisible(!visible);

        List children = node.getChildren();
        if (children != null) {
            for (MapTreeNode treeNode : (List<MapTreeNode>) children) {
                setVisibilityRecursive(treeNode, visible);
            }
        }
    }

    private void showExportOptionsTrack(MapTreeNode node) {

        Track track = this.getOrCreateTrack(node);
        // Here the chosen index goes to GpxExporter unchanged, and this list orders TCX before
        // FIT.
        new ListDialogBuilder().show(this.getActivity(), (d, w) -> exportTrack(track, d, w), new String[]{"GPX", "KML", "KMZ", "TCX", "FIT", "CSV", "GeoJson"}, getString(R.string.options));
    }

    /**
     * Builds the per-row options popup anchored on the row's more button. Which checkboxes and
     * buttons appear depends on the item type, routesMode and the lock-editing setting, and each
     * button dismisses the popup after starting its action.
     */
    private void showItemMenu(final RecyclerView.ViewHolder holder,  final MapTreeNode node,  final int position) {

        final TreeItemData data = (TreeItemData) node.getData();
        final View content = View.inflate(this.getContext(), R.layout.route_options, null);
        ((TextView) content.findViewById(R.id.tv)).setText(data.label);

        CheckBox ctv_hide = content.findViewById(R.id.ctv_hide);
        CheckBox ctv_delete = (CheckBox) content.findViewById(R.id.ctv_delete);

        // Only whole tracks can be marked for removal.
        ctv_delete.setVisibility(data.item instanceof Track ? View.VISIBLE: View.GONE);

        boolean selectedForDelete = false;
        // In track mode, locked editing also removes the removal checkbox; 8 is View.GONE.
        if (!this.routesMode && Aplicacion.instance.settings.lockTrackEditing) {
            ctv_delete.setVisibility(8);
        }

        // A segment or waypoint counts as marked when the track that owns it is in selected, so
        // its popup reflects the parent's removal mark.
        if (data.item instanceof Track) {
            selectedForDelete = this.selected.contains((Track) data.item);
        } else if (data.item instanceof TrackPath) {
            selectedForDelete = this.selected.contains(((TrackPath) data.item).mapLayer);
        } else if (data.item instanceof Waypoint) {
            selectedForDelete = this.selected.contains(((Waypoint) data.item).track);
        }

        // An item slated for removal cannot have its visibility toggled.
        if (selectedForDelete) {
            ctv_hide.setEnabled(false);
        }

        // Rows whose data.visible is false, such as segments of a track with typeId 1, get no hide
        // checkbox.
        if (!data.visible) {
            ctv_hide.setVisibility(8);
        }

        // Initial states are set before the listeners are attached, so they do not fire the toggle
        // or removal callbacks.
        ctv_delete.setChecked(selectedForDelete);
        // Checked means hidden, because the expanded flag holds the hidden state.
        ctv_hide.setChecked(node.isExpanded());
        ctv_hide.setOnCheckedChangeListener((button, checked) -> onItemChecked(holder, node, position, button, checked));
        ctv_delete.setOnCheckedChangeListener((button, checked) -> onDeleteChecked(data, ctv_hide, position, button, checked));

        ActionPopup actionPopup = new ActionPopup(holder.itemView.findViewById(R.id.iv_more), content, 0);

        View button_area = content.findViewById(R.id.bt_area);
        // Area is offered only for tracks and segments, the two cases showArea computes.
        button_area.setVisibility(data.item instanceof Track || data.item instanceof TrackPath ? View.VISIBLE : View.GONE);

        if (!this.routesMode && Aplicacion.instance.settings.lockTrackEditing) {
            button_area.setVisibility(8);
        }

        button_area.setOnClickListener(b -> onAreaClick(node, actionPopup, b));

        View button_stats = content.findViewById(R.id.bt_stats);
        // Statistics need a whole Track; 0 and 8 are View.VISIBLE and View.GONE.
        button_stats.setVisibility(data.item instanceof Track ? 0 : 8);
        button_stats.setOnClickListener(b -> onStatsClick(node, actionPopup, b));

        View button_go = content.findViewById(R.id.bt_go);
        button_go.setOnClickListener(b -> onGoClick(node, actionPopup, b));

        View bt_edit = content.findViewById(R.id.bt_edit);
        // Grouping nodes have no item, so they get no edit button.
        bt_edit.setVisibility(data.item != null ? View.VISIBLE : View.GONE);

        bt_edit.setOnClickListener(b -> onEditClick(node, position, actionPopup, b));
        View bt_share = content.findViewById(R.id.bt_share);
        if (!this.routesMode && Aplicacion.instance.settings.lockTrackEditing) {
            bt_share.setVisibility(8);
        }

        bt_share.setOnClickListener(b -> onExportClick(node, actionPopup, b));

        View bt_save = content.findViewById(R.id.bt_save);

        if (!this.routesMode && Aplicacion.instance.settings.lockTrackEditing) {
            bt_save.setVisibility(8);
        }
        bt_save.setOnClickListener(b -> onSaveClick(node, actionPopup, b));

        View bt_dist = content.findViewById(R.id.bt_dist);

        // Navigation is offered only in routes mode and only for whole tracks.
        bt_dist.setVisibility(this.routesMode && (data.item instanceof Track) ? View.VISIBLE : View.GONE);
        bt_dist.setOnClickListener(b -> onDistClick(node, actionPopup, b));
        actionPopup.show();
    }


    /**
     * Tracks get their text from AreaCalculator.describeArea and single segments from
     * calculateArea; any other node shows only the heading text.
     */
    private void showArea(MapTreeNode node) {
        TreeItemData data = (TreeItemData) node.data;
        String msg = "";
        if (data.item instanceof Track) {
            msg = AreaCalculator.describeArea((Track) data.item, false);
        } else if (data.item instanceof TrackPath) {
            msg = AreaCalculator.calculateArea((TrackPath) data.item);
        }
        DialogWrapper.DialogBuilder builder = new DialogWrapper.DialogBuilder(this.getContext());

        builder.setMessage(this.getString(R.string.calcula_area) + "\n" + msg)
            .setPositiveButton(R.string.ok, null)
            .setTitle(R.string.qa_tol_areas2)
            .create().show();

    }

    /**
     * Shows a yes/no dialog whose yes forwards actionId to the hosting activity through
     * onConfirmAction and, when closeOnConfirm is set, closes this dialog; nothing is shown if the
     * activity is absent or finishing.
     */
    private void confirmAction(int messageRes, int actionId, boolean closeOnConfirm) {
        final Activity activity = this.getActivity();
        if (activity == null || activity.isFinishing()) return;
        new DialogWrapper.DialogBuilder(activity)
                .setTheme(3).setMessage(messageRes)
                .setPositiveButton(
                    R.string.yes,
                    (d, w) -> onConfirmAction(activity, actionId, closeOnConfirm, d, w)
                )
                .setNegativeButton(R.string.no, null)
            .create().show();
    }

    /**
     * Gathers, depth first and in tree order, every Waypoint into points and every TrackPath into
     * paths from node and all its descendants; grouping nodes add nothing themselves.
     */
    private void collectItems(List points, List paths, MapTreeNode node) {
        TreeItemData nodeData = (TreeItemData) node.data;
        if(nodeData != null) {
            if (nodeData.item instanceof Waypoint) {
                points.add((Waypoint) nodeData.item);
            } else if (nodeData.item instanceof TrackPath) {
                paths.add((TrackPath) nodeData.item);
            }
        }
        // Leaves built by buildTree carry an empty child list, which ends the recursion.
        List children = node.getChildren();

        for (Iterator iter2 = children.iterator(); iter2.hasNext();) {
            collectItems(points, paths, (MapTreeNode)iter2.next());
        }
    }

    /**
     * The tree label changes in every case; the error toast appears when the node has no item,
     * such as a grouping node, or when the item's isUsable returns false for the name.
     */
    private void renameNode(MapTreeNode node, String name) {
        node.label = name;
        TreeItemData data = (TreeItemData) node.getData();
        LayerTreeItem layer = data.item;

        if (layer != null && layer.isUsable(name)) {
            return;
        }

        Aplicacion.instance.showErrorMessage("Not permanent!", 0);
    }


    /**
     * Toggles the hidden flag of the tapped subtree, then reconciles the ancestors; this order
     * matters because updateParentVisibility reads the flag just set. The whole list is redrawn
     * because ancestors and descendants may have changed.
     */
    private void onItemClick(final RecyclerView.ViewHolder holder, final MapTreeNode node, final int position) {
        setVisibilityRecursive(node, !node.isExpanded());
        updateParentVisibility(node, !node.isExpanded());
        this.adapter.notifyDataSetChanged();

        // A waypoint's own toggle has no effect on the map while the global waypoint state is the
        // one under which the hide-waypoints button offers to show them, so the user is warned.
        if (((TreeItemData) node.data).item instanceof Waypoint &&
            ((!this.routesMode && this.routeStore.isOverlayVisible()) || (this.routesMode && this.trackStore.isPaused()))) {
                Aplicacion.instance.showToastResourceOnMain(R.string.warn_global_vis_off, 0, 2);
        }
    }

    /**
     * Prefills the current label; confirming passes the row position on so that only that row is
     * redrawn.
     */
    private void showRenameDialog(final MapTreeNode node,  final int position) {
        final View view = View.inflate(this.getContext(), R.layout.et_name, null);
        TextView intro = view.findViewById(R.id.intro);

        final EditText editText = view.findViewById(R.id.et_value);
        ((TextInputLayout) view.findViewById(R.id.ti)).setHint(R.string.nombre);
        editText.setText( node.label);
        intro.setText(R.string.change_name);
        intro.setVisibility(View.VISIBLE);

        new DialogFactory.Builder(this.getContext())
            .setTitleRes(R.string.edit_properties)
            .setCustomView(view)
            .setConfirmButtonRes(
                R.string.yes,
                (d, w) -> onRenameConfirmed(editText, node, position, d, w)

            )
            .setCancelButtonRes(R.string.no, null)
        .create().show();

    }

    /**
     * An item returns its own center, while a grouping node averages its children's centers with
     * equal weight per child, recursing through nested groups. Example: children at (40, 2) and
     * (42, 4) give (41, 3); a group without children returns {0, 0}.
     */
    private double[] getCenter(MapTreeNode node) {
        TreeItemData data = (TreeItemData) node.getData();
        if(data==null || data.item==null) {
            double[] out = new double[2];
            for (MapTreeNode treeNode : node.getChildren()) {
                double[] coord = getCenter(treeNode);
                out[0] += coord[0];
                out[1] += coord[1];
            }
            int count = node.getChildren().size();
            if(count > 0) {
                out[0] = out[0] / count;
                out[1] = out[1] / count;
            }
            return out;
        } else
            return data.item.getCenter();
    }

    /**
     * Returning the track itself means a track node's exports act on the loaded object, while
     * other nodes get a detached Track.
     */
    private Track getOrCreateTrack(MapTreeNode node) {
        // if node content is a track, we use it
        TreeItemData data = (TreeItemData) node.data;
        if (data != null) {
            if(data.item instanceof Track)
                return (Track) data.item;
        }

        // else we create a new one, no matter how many levels it has
        Track track = new Track();
        ArrayList points = new ArrayList();
        ArrayList paths = new ArrayList();
        this.collectItems(points, paths, node);
        track.setWaypoints(points);
        track.setSegments(paths);
        // The node's label becomes the new track's name.
        track.setName(node.getLabel());
        return track;
    }

    /**
     * Only reachable from Track rows; the track is handed over through the application's extras
     * store under track_seg_stats before the statistics activity starts.
     */
    public final void openStats(MapTreeNode node) {

        Track track = (Track) ((TreeItemData) node.data).item;
        Intent intent = new Intent(this.getActivity(), ActivityStats.class);
        Aplicacion.instance.putExtra("track_seg_stats", track);
        this.getActivity().startActivity(intent);
    }

    /**
     * Assumes the host is ActivityMap2 and the node holds a Track, then starts navigation along
     * that track.
     */
    public final void showOnMap(MapTreeNode node) {
        Track track = (Track) ((TreeItemData) node.data).item;
        ((ActivityMap2) getActivity()).startNavigation(track, false);
    }

    /**
     * Moves the map to the node's center through the hosting activity. A center with a coordinate
     * of exactly 0, as returned for an empty group, is skipped, as is a host that is not a
     * MiSherlockFragmentActivity.
     */
    private void moveMapToRoute(MapTreeNode node) {
        double[] coord = this.getCenter(node);
        double lat = coord[0];
        double lon = coord[1];
        if(lat != 0 && lon != 0 ) {
            FragmentActivity activity = this.getActivity();
            if (activity instanceof MiSherlockFragmentActivity) {
                ((MiSherlockFragmentActivity) activity).onAction(R.id.nav_move_map_direct, new double[]{lat, lon});
            }
        }
    }

    /**
     * Builds one level-1 node per Track with its segments and waypoints below. When a track has
     * both, they go under extra Segments and Waypoints grouping nodes at level 2; otherwise they
     * sit straight under the track. Each node's flag starts as its object's hidden state, and the
     * invisible root, though not returned, stays each track node's parent.
     */
    public final List buildTree(List mapLayers) {

        // count is shared by every track, so unnamed items are numbered 1, 2, 3 across the whole
        // tree, not per track.
        String no_named = getString(R.string.no_named) + " %d";

        TreeItemData rootData = new TreeItemData();
        rootData.label = "";
        MapTreeNode root = new MapTreeNode(null, new ArrayList(), "root",null, rootData, "", false);

        for (int count = 1, i = 0, trackCount = mapLayers.size(); i < trackCount; i++) {
            Track track = (Track) mapLayers.get(i);
            TreeItemData mapLayerData = new TreeItemData();
            mapLayerData.isGroup = true;
            mapLayerData.item = track;
            mapLayerData.label = track.getName();

            MapTreeNode layerNode = new MapTreeNode(root, new ArrayList(), track.getName(), null, mapLayerData, "", false);
            layerNode.setExpanded(!track.isEnabled());
            layerNode.setLevel(1);
            root.addChild(layerNode);

            MapTreeNode lastRoot = layerNode;

            if (!track.getSegments().isEmpty() && !track.getWaypoints().isEmpty()) {
                TreeItemData d = new TreeItemData();
                // Segments of a track with typeId 1 are marked so the options popup offers them no
                // hide checkbox.
                d.visible = track.typeId != 1;
                d.label = Aplicacion.instance.getString(R.string.segments);
                lastRoot = new MapTreeNode(layerNode, new ArrayList(), d.label, null, d, "", false);
                lastRoot.setExpanded(!track.isEnabled());
                lastRoot.setLevel(layerNode.getLevel() + 1);
                layerNode.addChild(lastRoot);
            }

            for (TrackPath trackPath : track.getSegments()) {


                TreeItemData data = new TreeItemData();
                data.visible = track.typeId != 1;
                data.label = trackPath.getName();
                data.item = trackPath;

                // Example: the second unnamed item anywhere in the tree gets the no_named text
                // followed by 2.
                if (data.label == null || data.label.isEmpty()) {
                    data.label = String.format(no_named, count++);
                }

                // Leaves get an empty list, which ends the recursion in collectItems and
                // setExpandedRecursive.
                MapTreeNode trkSegNode = new MapTreeNode(lastRoot, Collections.emptyList(), data.label, null, data, "");
                trkSegNode.setExpanded(!trackPath.isEnabled());
                trkSegNode.setLevel(lastRoot.getLevel() + 1);
                lastRoot.addChild(trkSegNode);
            }

            MapTreeNode root2 = layerNode;

            if (!track.getSegments().isEmpty() && !track.getWaypoints().isEmpty()) {
                TreeItemData d = new TreeItemData();
                d.label = Aplicacion.instance.getString(R.string.waypoints);
                root2 = new MapTreeNode(layerNode, new ArrayList(), d.label, null, d, "", false);
                root2.setExpanded(!track.isEnabled());
                root2.setLevel(layerNode.getLevel() + 1);
                layerNode.addChild(root2);
            }

            for (Waypoint wpt : track.getWaypoints()) {
                TreeItemData data2 = new TreeItemData();
                data2.label = wpt.getName();
                // A waypoint without a name falls back to its description, and only then to a
                // numbered placeholder.
                if (data2.label.isEmpty()) {
                    if (wpt.description != null && !wpt.description.isEmpty()) {
                        data2.label = wpt.description;
                    } else {
                        data2.label = String.format(no_named, count++);
                    }
                }
                data2.item = wpt;
                MapTreeNode node = new MapTreeNode(root2, Collections.emptyList(), data2.label, null, data2, "");
                node.setExpanded(!wpt.isVisible());
                node.setLevel(root2.getLevel()+1);
                root2.addChild(node);
            }
        }
        // Run on the full tree before returning, so hidden tracks hide their descendants and
        // groups whose children are all hidden are themselves marked hidden.
        setExpandedRecursive(root);
        return root.getChildren();
    }

    /**
     * Pushes a hidden flag down first, marking each child of a hidden node before visiting that
     * child's subtree. On the way back up it marks a node hidden when all its children are.
     * Example: a shown track whose two segments are both hidden ends up hidden; leaves keep their
     * own flag.
     */
    private void setExpandedRecursive(MapTreeNode node) {
        if (node.getChildren().size() > 0) {
            Iterator it = node.getChildren().iterator();
            while (it.hasNext()) {
                MapTreeNode treeNodeX = (MapTreeNode) it.next();

                if (node.isExpanded()) {
                    treeNodeX.setExpanded(true);
                }
                setExpandedRecursive(treeNodeX);
            }
            Iterator it2 = node.getChildren().iterator();
            while (it2.hasNext()) {
                if (!((MapTreeNode) it2.next()).isExpanded()) {
                    return;
                }
            }
            node.setExpanded(true);
        }
    }

    public final void onConfirmAction(
        Activity activity,
        int actionId,
        boolean closeOnConfirm,
        DialogInterface dialog,
        int which
    ) {
        // Rechecks the activity captured when the dialog was built, because it may have started
        // finishing while the dialog was open.
        if (activity.isFinishing()) {
            return;
        }
        ((MiSherlockFragmentActivity) this.getActivity()).onAction( actionId, null);
        if (closeOnConfirm) {
            this.dismiss();
        }
    }

    public final void onRenameConfirmed(
        EditText editText,
        MapTreeNode node,
        int position,
        DialogInterface dialog,
        int which
    ) {
        // A whitespace-only name trims to empty and is rejected with a toast, so the node keeps
        // its old label.
        String name = editText.getText().toString().trim();

        if(name.isEmpty()) {
            Aplicacion.instance.showToastResourceOnMain(R.string.empty_name, 0, 3);
            return;
        }
        this.renameNode(node, name);
        // Only the renamed row needs redrawing.
        this.adapter.notifyItemChanged(position);

    }

    public static void exportGpx(Track track, DialogInterface dialog, int which) {
        // Every index other than 5 is passed unchanged, together with the export folder from
        // settings.
        TrackExporter.exportTrackInBackground( track, false, which == 5 ? 7 : which, Aplicacion.instance.settings.exportDir, false, true, false, true);
    }

    public static void exportTrack(Track track, DialogInterface dialog, int which) {
        // The chosen index selects the format directly; -1L and false are passed as fixed
        // arguments.
        GpxExporter.exportTrack(track, -1L, which, false);
    }

    public final void onEditClick(MapTreeNode node, int position, ActionPopup actionPopup, View b) {
        this.showRenameDialog(node, position);
        actionPopup.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.tweak_routes, container, false);
        // The caller must supply the routes argument before the dialog is shown; it decides the
        // data source and which controls appear.
        this.routesMode = getArguments().getBoolean("routes");

        if(!this.routesMode){
            TextView tv_title = rootView.findViewById(R.id.title);
            tv_title.setText(R.string.tweak_track);
        }

        recyclerView = (RecyclerView)rootView.findViewById(R.id.list);

        // Created without items; setItems below supplies the tree once the adapter is attached.
        this.adapter = new OverlayTreeAdapter(getContext(), null,
            // onItemClick
            (holder, node, position) -> this.onItemClick(holder, node, position),
            // onOptionsClick
            (holder, node, position) -> this.showItemMenu(holder, node, position),
            R.drawable.carpeta_cerrada,
            R.drawable.carpeta_abierta,
            R.drawable.carpeta_bloq,
            (Aplicacion.instance.settings.darkTheme? Aplicacion.instance.getResources().getColor(R.color.base_d): Aplicacion.instance.getResources().getColor(R.color.base_l))
        ) {

            @Override
            public void onBindActions(OverlayTreeAdapter.TreeViewHolder holder, MapTreeNode node, int position) {
                TweakRoutesDialog.RouteViewHolder routeInfo = (TweakRoutesDialog.RouteViewHolder) holder;
                TreeItemData nodeData = (TreeItemData) node.data;
                Track track = (nodeData.item instanceof Track?
                    (Track) nodeData.item:null
                );

                // 0 when the item is shown, 1 when it is hidden
                int visibility = (TweakRoutesDialog.this.routesMode ? !node.isExpanded() && (
                    !TweakRoutesDialog.this.trackStore.isPaused() || !(((TreeItemData) node.data).item instanceof Waypoint)
                ) && (
                    !TweakRoutesDialog.this.trackStore.isRunning() || !(((TreeItemData) node.data).item instanceof TrackPath)
                ) : !node.isExpanded() && (
                    !TweakRoutesDialog.this.routeStore.isOverlayVisible() || !(((TreeItemData) node.data).item instanceof Waypoint)
                )) ? 0 : 1;

                // The hidden marker shows when the node is hidden or when global state hides its
                // kind of item. In routes mode that means waypoints while trackStore is paused and
                // segments while it is running; in track mode, waypoints while routeStore's
                // overlay flag is set.
                routeInfo.visibleIcon.setVisibility(visibility != 0 ? View.VISIBLE : View.GONE);
                // The delete marker appears only on Track rows that are in selected.
                routeInfo.deleteIcon.setVisibility(track != null && TweakRoutesDialog.this.selected.contains(track) ? View.VISIBLE : View.GONE);
                // Row views are recycled, so the background is cleared before Track rows get the
                // framed one.
                holder.itemView.setBackgroundResource(0);

                if (nodeData.item instanceof Track) {
                    holder.itemView.setBackgroundResource(Aplicacion.instance.settings.darkTheme ? R.drawable.fondo_orux_recuadro_rojo_lt : R.drawable.fondo_orux_recuadro_rojo_dt);
                    routeInfo.icon.setVisibility(View.VISIBLE);
                    routeInfo.icon.setImageDrawable(IconUtil.tinted(R.drawable.botones_file, Aplicacion.instance.settings.iconColor));
                } else if (nodeData.item instanceof TrackPath) {
                    routeInfo.icon.setVisibility(View.VISIBLE);
                    // Closed-loop segments get the polygon icon, others the line icon.
                    int icon = ((TrackPath) ((TreeItemData) node.data).item).closedLoop ? R.drawable.ic_poly: R.drawable.ic_line;
                    routeInfo.icon.setImageDrawable(IconUtil.tinted(icon, Aplicacion.instance.settings.iconColor));
                } else if (nodeData.item instanceof Waypoint) {
                    routeInfo.icon.setVisibility(View.VISIBLE);
                    routeInfo.icon.setImageDrawable(IconUtil.tinted(R.drawable.ic_wpt, Aplicacion.instance.settings.iconColor));
                }
            }

            @Override
            public OverlayTreeAdapter.TreeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Inflates the overlay row layout so that RouteViewHolder finds its marker and
                // icon views.
                View view = LayoutInflater.from(context).inflate(R.layout.item_multilevel_rv_ovelays, parent, false);
                return new RouteViewHolder(view);
            }
        };

        this.adapter.setSelectable(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        // Track mode wraps the single current track in a one-element list, so buildTree handles
        // both modes alike.
        List mapLayers = this.routesMode ? this.trackStore.getRoutes() : ListUtils4.singletonList(this.routeStore.getCurrentTrack());
        List nodes = this.buildTree(mapLayers);
        adapter.setItems(nodes);
        ImageButton ib_add = rootView.findViewById(R.id.ib_add);
        ib_add.setOnClickListener(v -> onAddClick(v));
        ib_add.setVisibility(this.routesMode ? View.VISIBLE : View.GONE);

        ImageButton ib_clean = rootView.findViewById(R.id.ib_clean);
        ib_clean.setOnClickListener(v -> onCleanClick(v));
        // Enabled in routes mode when a current route exists, and in track mode when the track has
        // any point and editing is not locked.
        ib_clean.setEnabled((!this.routesMode || this.trackStore.hasCurrentRoute() ) && (this.routesMode || (this.routeStore.getCurrentTrack().hasAnyPoint() && !Aplicacion.instance.settings.lockTrackEditing)));

        ImageButton ib_hide_wpt = rootView.findViewById(R.id.ib_hide_wpt);
        ib_hide_wpt.setOnClickListener(v -> onHideWptClick(v));
        // One setting hides both global hide buttons together.
        ib_hide_wpt.setVisibility(Aplicacion.instance.settings.hideOverlayButtons? View.GONE: View.VISIBLE);

        ImageButton ib_hide_path = rootView.findViewById(R.id.ib_hide_path);
        ib_hide_path.setOnClickListener(v -> onHidePathClick(v));
        ib_hide_path.setVisibility(Aplicacion.instance.settings.hideOverlayButtons? View.GONE: View.VISIBLE);

        return rootView;
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        // Skips everything if the view was never created.
        if (this.recyclerView != null) {
            if (this.routesMode) {
                // Marked routes are removed only now, after which trackStore is refreshed and
                // notified whether or not anything was removed.
                if (!this.selected.isEmpty()) {
                    this.trackStore.removeRoutes(this.selected);
                }
                this.trackStore.refreshAndNotify();
            }
            else {
                if (!this.selected.isEmpty()) {
                    // In track mode the only markable entry is the current track, so any mark
                    // starts a new track in its place.
                    this.routeStore.createNewTrack();
                }
                this.routeStore.postServiceRefresh();
            }
        }
    }

    public final void onExportClick(MapTreeNode node, ActionPopup actionPopup, View b) {
        this.showExportOptionsTrack(node);
        actionPopup.dismiss();
    }

    public final void onSaveClick(MapTreeNode node, ActionPopup actionPopup, View b) {

        this.showExportOptions(node);
        actionPopup.dismiss();
    }

    public final void onDistClick(MapTreeNode node, ActionPopup actionPopup, View b) {
        this.showOnMap(node);
        actionPopup.dismiss();
    }

    public final void onItemChecked(RecyclerView.ViewHolder holder, MapTreeNode node, int position, CompoundButton v, boolean isChecked) {
        this.onItemClick(holder, node, position);
    }
    
    /**
     * Wired only for Track rows, so the cast holds. Toggling the mark also disables or re-enables
     * the hide checkbox and redraws the row for its delete marker.
     */
    public final void onDeleteChecked(TreeItemData data, CheckBox ctv_hide, int position, CompoundButton v, boolean isChecked) {

        Track track = (Track) data.item;
        if (isChecked) {
            this.selected.add(track);
            ctv_hide.setEnabled(false);
        } else {
            this.selected.remove(track);
            ctv_hide.setEnabled(true);
        }
        this.adapter.notifyItemChanged(position);
    }


    public final void onAreaClick(MapTreeNode node, ActionPopup actionPopup, View b) {

        this.showArea(node);
        actionPopup.dismiss();
    }

    public final void onStatsClick(MapTreeNode node, ActionPopup actionPopup, View b) {

        this.openStats(node);
        actionPopup.dismiss();
    }

    public final void onGoClick(MapTreeNode node, ActionPopup actionPopup, View b) {

        this.moveMapToRoute(node);
        actionPopup.dismiss();
    }

    private void onHidePathClick(final View v) {
        // The prompt depends on trackStore.isRunning() in both modes; confirming sends
        // button_hide_route and keeps the dialog open.
        this.confirmAction(this.trackStore.isRunning() ? R.string.qa_show_paths2 : R.string.qa_hide_paths2, R.id.button_hide_route, false);
    }

    private void onHideWptClick(final View v) {
        // Each mode has its own action id and its own state that decides whether the prompt offers
        // to show or to hide waypoints.
        if (this.routesMode) {
            this.confirmAction(this.trackStore.isPaused() ? R.string.qa_ask_show_wpts : R.string.qa_ask_hide_wpts, R.id.nav_hide_wpt, false);
        } else {
            this.confirmAction(this.routeStore.isOverlayVisible() ? R.string.qa_ask_show_wpts_tk : R.string.qa_ask_hide_wpts_tk, R.id.nav_hide_wpt_tk, false);
        }
    }

    private void onCleanClick(final View v) {
        // In routes mode removal asks first and then closes the dialog; in track mode the delete
        // action is sent at once.
        if (this.routesMode) {
            this.confirmAction(R.string.qa_track_remove, R.id.nav_route_del, true);
        } else {
            ((MiSherlockFragmentActivity) this.getActivity()).onAction(R.id.nav_track_del, null);
            this.dismiss();
        }
    }


    private void onAddClick(View v) {
        // Confirming sends nav_carga_r to the host and closes this dialog.
        this.confirmAction(R.string.qa_route_load4, R.id.nav_carga_r, true);
    }

    /**
     * Caches the row's marker and type-icon views for onBindActions.
     */
    public static class RouteViewHolder extends OverlayTreeAdapter.TreeViewHolder {
        public final View visibleIcon;
        public final View geoExclIcon;
        public final View deleteIcon;
        public final ImageView icon;

        public RouteViewHolder(View v) {
            super(v);
            this.visibleIcon = v.findViewById(R.id.iv_visible);
            this.geoExclIcon = v.findViewById(R.id.iv_geo_excl);
            this.deleteIcon = v.findViewById(R.id.iv_delete);
            this.icon = v.findViewById(R.id.icon);
        }
    }



    /**
     * Payload of each tree node: the label shown, the map item if any (null for the root and
     * grouping nodes), and whether the hide checkbox is offered.
     */
    public static class TreeItemData {
        public boolean isGroup;
        public String label;
        public LayerTreeItem item;
        // default true
        public boolean visible = true;

        /**
         * Two entries are equal when their labels match, whatever their items or flags.
         */
        @Override
        public boolean equals(Object o) {
            boolean z = false;
            if (o instanceof TreeItemData) {
                if (this.label.equals(((TreeItemData) o).label)) {
                    z = true;
                }
                return z;
            }
            return false;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

}
