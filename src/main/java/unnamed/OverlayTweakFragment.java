/*
 * Shows the overlay layer's tracks as a collapsible tree in a RecyclerView, where the user can
 * hide items, mark tracks for removal, and tag tracks as geofence inclusion or exclusion.
 * onCreateView builds the tree with buildTree from OverlayLayer's nodes. That step nests segment
 * and waypoint groups under their track by splitting group labels on " | ", then merges
 * single-child folders and sorts the result. The adapter receives applyNodeVisibility and
 * showItemOptions as its two row callbacks, and the latter opens an ActionPopup of per-item
 * actions. Tracks gathered in selectedItems are removed from the layer only in onDismiss, which
 * then refreshes the layer and posts a service message on the event bus.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OverlayTweakFragment extends BaseDialogFragment {
    /**
     * Anonymous subclass created in onCreateView. The popup and visibility handlers call
     * notifyItemChanged or notifyDataSetChanged on it, so they can only run after the view exists.
     */
    public OverlayTreeAdapter adapter;
    /**
     * Also serves as the marker checked in onDismiss: while it is null the view was never created,
     * and no layer changes are applied.
     */
    public RecyclerView recyclerView;
    /**
     * Raw list that holds Track objects marked for deletion in the option popup. It is read by
     * onBindActions to show deleteIcon and handed to OverlayLayer.removeTracks when the dialog is
     * dismissed.
     */
    public final List selectedItems = new ArrayList<>();

    /**
     * Each toolbar handler asks for a yes/no confirmation before forwarding a navigation id to the
     * host activity; passing true closes this dialog once the user confirms.
     */
    private void onLoadOverlayClick(View v) {
        showConfirmDialog(R.string.qa_overlay_load4, R.id.nav_overlay_load, true);
    }

    private void onMapClick(View v) {
        showConfirmDialog(R.string.qa_ib_map, R.id.nav_map_o, true);
    }

    private void onDrawClick(View v) {
        showConfirmDialog(R.string.qa_overlay_draw, R.id.nav_overlay_create, true);
    }

    private void onRemoveClick(View v) {
        showConfirmDialog(R.string.qa_overlay_remove2, R.id.nav_overlay_remove, true);
    }

    /**
     * The message is chosen from OverlayLayer.canRedo(), the same flag that onBindActions and
     * applyNodeVisibility consult for waypoint rows. Passing false keeps this dialog open after
     * the action.
     */
    private void onHideWptClick(View v) {
        boolean isHidden = OverlayLayer.getInstance().canRedo();
        showConfirmDialog(isHidden ? R.string.qa_ask_show_wpts_ov : R.string.qa_ask_hide_wpts_ov, R.id.nav_hide_wpt_ov, false);
    }

    /**
     * Counterpart for paths: canUndo() picks between the show and hide messages, and the forwarded
     * action id is R.id.button_hide_overs rather than a nav id.
     */
    private void onHidePathClick(View v) {
        boolean canUndo = OverlayLayer.getInstance().canUndo();
        showConfirmDialog(canUndo ? R.string.qa_show_paths_ov : R.string.qa_hide_paths_ov, R.id.button_hide_overs, false);
    }

    /**
     * Persists the checkbox under the "ov_dial_sh" preference key, which onCreateView reads back
     * with a default of true.
     */
    public static void onShowNextChanged(CompoundButton buttonView, boolean isChecked) {
        ProfileUtils.getDefaultPrefs().edit().putBoolean("ov_dial_sh", isChecked).apply();
    }

    /**
     * Payload attached to each MapTreeNode. item stays null for the root and for the plain folder
     * nodes created by findOrCreateNode, and isTrack is set only on track rows in buildTree.
     */
    public static class OverlayItemData {
        public String title;
        public LayerTreeItem item;
        public boolean isTrack;

        @NonNull
        @Override
        public String toString() {
            return title;
        }

        /**
         * Equality compares titles alone, so two different items with the same title count as
         * equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof OverlayItemData)
                return title.equals(((OverlayItemData) obj).title);
            return false;
        }
    }

    /**
     * Row holder for the item_multilevel_rv_ovelays layout with three extra status icons.
     * onBindActions casts every holder to this type, so onCreateViewHolder must keep returning it.
     */
    public static class OverlayItemHolder extends OverlayTreeAdapter.TreeViewHolder {
        public final View visibleIcon, geoExclIcon, deleteIcon;

        public OverlayItemHolder(View itemView) {
            super(itemView);
            visibleIcon = itemView.findViewById(R.id.iv_visible);
            geoExclIcon = itemView.findViewById(R.id.iv_geo_excl);
            deleteIcon = itemView.findViewById(R.id.iv_delete);
        }
    }

    /**
     * Builds a yes/no dialog with theme 3. Only the yes button does anything, by routing to
     * onConfirmNav with the given action and dismiss flag.
     */
    public final void showConfirmDialog(@StringRes int title, final int action, final boolean isDismiss) {
        new DialogWrapper.DialogBuilder(getContext())
                .setTheme(3)
                .setMessage(title)
                .setPositiveButton(R.string.yes, (d, w) -> onConfirmNav(action, isDismiss, d, w))
                .setNegativeButton(R.string.no, null)
                .create()
                .show();
    }

    /**
     * The action id goes out with a null argument, and only when the host is a
     * MiSherlockFragmentActivity. With any other host, confirming just closes the dialog when
     * isDismiss is true.
     */
    public final void onConfirmNav(int action, boolean isDismiss, DialogInterface d, int w) {
        if (getActivity() instanceof MiSherlockFragmentActivity) {
            ((MiSherlockFragmentActivity) getActivity()).onAction(action, null);
        }
        if (isDismiss) {
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.tweak_overlays, container, false);
        recyclerView = rootView.findViewById(R.id.list);

        final OverlayLayer overlayLayer = OverlayLayer.getInstance();

        // The adapter starts with no items (null) and receives the visibility and options
        // callbacks, three folder drawables, and a base color chosen by night mode. Items are
        // supplied later through setItems.
        adapter = new OverlayTreeAdapter(getContext(), null, (holder, node, position) -> applyNodeVisibility(holder, node, position), (holder, node, position) -> showItemOptions(holder, node, position), R.drawable.carpeta_cerrada, R.drawable.carpeta_abierta, R.drawable.carpeta_bloq, Aplicacion.instance.getResources().getColor(Aplicacion.instance.settings.nightMode ? R.color.base_d : R.color.base_l)) {
            @Override
            public void onBindActions(OverlayTreeAdapter.TreeViewHolder holder, MapTreeNode node, @NonNull int level) {
                // trk is non-null only for track rows. For those rows, geoExclIcon shows when the
                // track is an inclusion or exclusion track, and deleteIcon shows when the track is
                // marked in selectedItems.
                OverlayItemHolder holderReport = (OverlayItemHolder) holder;
                Track trk = ((OverlayItemData) node.data).item instanceof OverlayLayer.TrackNode ? ((OverlayLayer.TrackNode) ((OverlayItemData) node.data).item).track : null;
                holderReport.geoExclIcon.setVisibility(trk != null && (overlayLayer.isInclusionTrack(trk) || overlayLayer.isExclusionTrack(trk)) ? View.VISIBLE : View.GONE);
                // Since && binds tighter than ||, the eye icon shows when the node is expanded
                // (hidden), or when canRedo holds for a Waypoint, or when canUndo holds for a
                // SegmentNode.
                holderReport.visibleIcon.setVisibility(node.isExpanded() || overlayLayer.canRedo() && ((OverlayItemData) node.data).item instanceof Waypoint || overlayLayer.canUndo() && ((OverlayItemData) node.data).item instanceof OverlayLayer.SegmentNode ? View.VISIBLE : View.GONE);
                holderReport.deleteIcon.setVisibility(trk != null && selectedItems.contains(trk) ? View.VISIBLE : View.GONE);
                // Recycled holders may carry the track frame from an earlier binding, so the
                // background is cleared first and set again only for track rows.
                holder.itemView.setBackgroundResource(0);
                if (((OverlayItemData) node.data).item instanceof OverlayLayer.TrackNode) {
                    holder.itemView.setBackgroundResource(Aplicacion.instance.settings.nightMode ? R.drawable.fondo_orux_recuadro_rojo_lt : R.drawable.fondo_orux_recuadro_rojo_dt);
                    holder.arrowView.setVisibility(View.VISIBLE);
                    holder.arrowView.setImageDrawable(IconUtil.tint(R.drawable.botones_file, Aplicacion.instance.settings.iconColor));
                } else if (((OverlayItemData) node.data).item instanceof OverlayLayer.SegmentNode) {
                    holder.arrowView.setVisibility(View.VISIBLE);
                    // Closed-loop segments get the polygon icon and open ones get the line icon,
                    // both tinted with the configured icon color.
                    int resId = ((OverlayLayer.SegmentNode) ((OverlayItemData) node.data).item).segment.closedLoop ? R.drawable.ic_poly : R.drawable.ic_line;
                    holder.arrowView.setImageDrawable(IconUtil.tint(resId, Aplicacion.instance.settings.iconColor));
                } else if (((OverlayItemData) node.data).item instanceof Waypoint) {
                    holder.arrowView.setVisibility(View.VISIBLE);
                    // Map image overlays get the map icon and ordinary waypoints the waypoint
                    // icon. Folder and group rows match none of these branches and keep whatever
                    // arrow the base adapter set.
                    if (((OverlayItemData) node.data).item instanceof ImageOverlay) {
                        holder.arrowView.setImageDrawable(IconUtil.tint(R.drawable.ic_map, Aplicacion.instance.settings.iconColor));
                    } else {
                        holder.arrowView.setImageDrawable(IconUtil.tint(R.drawable.ic_wpt, Aplicacion.instance.settings.iconColor));
                    }
                }
            }

            @Override
            public OverlayTreeAdapter.TreeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                final LayoutInflater inflater = LayoutInflater.from(context);
                return new OverlayItemHolder(inflater.inflate(R.layout.item_multilevel_rv_ovelays, parent, false));
            }
        };
        adapter.setSelectable(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // Prepare items list
        final List items = buildTree(OverlayLayer.getInstance().getNodes());
        adapter.setItems(items);


        rootView.<ImageButton>findViewById(R.id.ib_add).setOnClickListener(this::onLoadOverlayClick);
        rootView.<ImageButton>findViewById(R.id.ib_map).setOnClickListener(this::onMapClick);
        rootView.<ImageButton>findViewById(R.id.ib_draw).setOnClickListener(this::onDrawClick);
        ImageButton ib = rootView.<ImageButton>findViewById(R.id.ib_clean);
        ib.setOnClickListener(this::onRemoveClick);
        // The clean button is enabled or disabled once, from the layer's state when the view is
        // created.
        ib.setEnabled(OverlayLayer.getInstance().hasTracks());
        rootView.<ImageButton>findViewById(R.id.ib_hide_wpt).setOnClickListener(this::onHideWptClick);
        rootView.<ImageButton>findViewById(R.id.ib_hide_path).setOnClickListener(this::onHidePathClick);
        CheckBox cb_showNext = rootView.<CheckBox>findViewById(R.id.cb_show_next);
        cb_showNext.setChecked(ProfileUtils.getDefaultPrefs().getBoolean("ov_dial_sh", true));
        cb_showNext.setOnCheckedChangeListener((buttonView, isChecked) -> onShowNextChanged(buttonView, isChecked));

        return rootView;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The layer changes below are skipped when the view was never created, because
        // recyclerView is still null in that case.
        super.onDismiss(dialog);
        if (recyclerView != null) {
            OverlayLayer overlayLayer = OverlayLayer.getInstance();
            // Removal runs only when something is marked, but refreshAll runs on every dismiss so
            // that visibility and geofence changes made in the tree take effect.
            if (!selectedItems.isEmpty()) {
                overlayLayer.removeTracks(selectedItems);
            }
            overlayLayer.refreshAll();
            // Tracking is started with (false, 3) only when dialogs are not being skipped and the
            // layer reports an active geofence after the changes.
            if (!Aplicacion.instance.settings.skipDialogs && overlayLayer.isGeofenceActive()) {
                TrackLogger.getInstance().beginTracking(false, 3);
            }
            OverlayLayer.getInstance().refresh();
            Aplicacion.instance.eventBus.post(new TypedMessage(TypedMessage.MessageType.SERVICIO));
        }
    }

    /**
     * Marking a track for deletion disables its hide and geofence checkboxes so that a track about
     * to be removed cannot also be retagged; unmarking enables them again. Repainting the row
     * updates deleteIcon.
     */
    public final void onSelectionChanged(OverlayItemData overlayItemData, CheckBox cb_hide, CheckBox cb_geofence, CheckBox cb_geoexc, int position, CompoundButton buttonView, boolean isChecked) {
        Track track = ((OverlayLayer.TrackNode) overlayItemData.item).track;
        if (isChecked) {
            selectedItems.add(track);
            cb_hide.setEnabled(false);
            cb_geofence.setEnabled(false);
            cb_geoexc.setEnabled(false);
        } else {
            selectedItems.remove(track);
            cb_hide.setEnabled(true);
            cb_geofence.setEnabled(true);
            cb_geoexc.setEnabled(true);
        }
        adapter.notifyItemChanged(position);
    }

    /**
     * Track rows get the full overlay_options layout with four checkboxes, while every other node
     * gets overlay_options_simple with a single hide checkbox. bt_go, bt_area, bt_edit, bt_share
     * and bt_save are wired without null checks, so both layouts must contain them; twk_mo is
     * optional.
     */
    public final void showItemOptions(@NonNull RecyclerView.ViewHolder holder, @NonNull MapTreeNode node, @NonNull int position) {

        OverlayItemData overlayItemData = (OverlayItemData) node.getData();
        final View optionsView;
        if (overlayItemData.item instanceof OverlayLayer.TrackNode) {
            optionsView = View.inflate(getContext(), R.layout.overlay_options, null);
            final OverlayLayer overlayLayer = OverlayLayer.getInstance();
            final Track track = ((OverlayLayer.TrackNode) overlayItemData.item).track;
            ((TextView) optionsView.findViewById(R.id.tv)).setText(overlayItemData.title);
            CheckBox cb_hide = optionsView.<CheckBox>findViewById(R.id.ctv_hide);
            CheckBox cb_geofence = optionsView.<CheckBox>findViewById(R.id.ctv_geof);
            CheckBox cb_geoexc = optionsView.<CheckBox>findViewById(R.id.ctv_excl);
            CheckBox cb_selec = optionsView.<CheckBox>findViewById(R.id.ctv_delete);
            // The geofence checkboxes become visible only if at least one segment is a closed
            // loop, and the loop stops at the first one found. Otherwise they keep the visibility
            // set in the layout.
            for (TrackPath l : track.getSegments()) {
                if (l.closedLoop) {
                    cb_geoexc.setVisibility(View.VISIBLE);
                    cb_geofence.setVisibility(View.VISIBLE);
                    break;
                }
            }
            // A track already marked starts with its other checkboxes disabled, the same state
            // onSelectionChanged produces.
            boolean checked = selectedItems.contains(track);
            if (checked) {
                cb_hide.setEnabled(false);
                cb_geofence.setEnabled(false);
                cb_geoexc.setEnabled(false);
            }
            cb_selec.setChecked(checked);
            // The checked states are set before any listener is attached, so filling in the
            // initial state fires no callbacks. cb_geoexc mirrors isInclusionTrack and cb_geofence
            // mirrors isExclusionTrack, matching the add and remove calls in their handlers.
            cb_geoexc.setChecked(overlayLayer.isInclusionTrack(track));
            cb_geofence.setChecked(overlayLayer.isExclusionTrack(track));
            // Checked means the node's expanded flag is set, which marks it hidden.
            cb_hide.setChecked(node.isExpanded());
            // The handler ignores isChecked and reruns applyNodeVisibility, which simply flips the
            // node's current hidden state.
            cb_hide.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onItemToggled(holder, node, position, buttonView, isChecked);
            });
            cb_selec.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onSelectionChanged(overlayItemData, cb_hide, cb_geofence, cb_geoexc, position, buttonView, isChecked);
            });
            cb_geoexc.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onTrackBoxChecked(overlayItemData, cb_geofence, overlayLayer, position, buttonView, isChecked);
            });
            cb_geofence.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onPathBoxChecked(overlayItemData, cb_geoexc, overlayLayer, position, buttonView, isChecked);
            });
        } else {
            optionsView = View.inflate(getContext(), R.layout.overlay_options_simple, null);
            ((TextView) optionsView.findViewById(R.id.tv)).setText(overlayItemData.title);
            CheckBox simple_cb_hide = optionsView.<CheckBox>findViewById(R.id.ctv_hide);
            simple_cb_hide.setChecked(node.isExpanded());
            simple_cb_hide.setOnCheckedChangeListener((buttonView, isChecked) -> {
                onSimpleChecked(holder, node, position, buttonView, isChecked);
            });
        }
        // The popup is anchored to the row's iv_more view. The buttons below each dismiss it after
        // doing their work.
        ActionPopup popup = new ActionPopup(holder.itemView.findViewById(R.id.iv_more), optionsView, 0);
        View twk_mo = optionsView.findViewById(R.id.twk_mo);
        if (twk_mo != null) {
            // The tweak entry appears only for ImageOverlay items, and onTweakClick relies on that
            // when it casts.
            twk_mo.setVisibility(overlayItemData.item instanceof ImageOverlay ? View.VISIBLE : View.GONE);
            twk_mo.setOnClickListener(v -> {
                onTweakClick(overlayItemData, popup, v);
            });
        }

        TextView btGo = optionsView.<TextView>findViewById(R.id.bt_go);
        btGo.setVisibility(View.VISIBLE);
        btGo.setOnClickListener(v -> {
            onGoClick(node, popup, v);
        });

        TextView bt_area = optionsView.<TextView>findViewById(R.id.bt_area);
        // The area action is offered only for track and segment nodes, the two cases showAreaInfo
        // can compute.
        bt_area.setVisibility(overlayItemData.item instanceof OverlayLayer.TrackNode || overlayItemData.item instanceof OverlayLayer.SegmentNode ? View.VISIBLE : View.GONE);
        bt_area.setOnClickListener(v -> {
            onAreaClick(node, popup, v);
        });

        View btEdit = optionsView.findViewById(R.id.bt_edit);
        btEdit.setOnClickListener(v -> {
            onEditClick(node, position, popup, v);
        });

        View btExport = optionsView.findViewById(R.id.bt_share);
        btExport.setOnClickListener(v -> {
            onShareClick(node, popup, v);
        });

        View bt_save = optionsView.findViewById(R.id.bt_save);
        bt_save.setOnClickListener(v -> {
            onSaveClick(node, popup, v);
        });

        popup.show();
    }

    /**
     * The cast holds only because twk_mo is shown for ImageOverlay items alone.
     */
    public final void onTweakClick(OverlayItemData overlayItemData, ActionPopup popup, View v) {
        ImageOverlay mio = (ImageOverlay) overlayItemData.item;
        openPoiTweak(mio);
        popup.dismiss();
    }

    public final void onGoClick(@NonNull MapTreeNode node, ActionPopup popup, View v) {
        moveMapToNode(node);
        popup.dismiss();
    }

    public final void onAreaClick(@NonNull MapTreeNode node, ActionPopup popup, View v) {
        showAreaInfo(node);
        popup.dismiss();
    }

    public final void onEditClick(@NonNull MapTreeNode node, @NonNull int position, ActionPopup popup, View v) {
        showRenameDialog(node, position);
        popup.dismiss();
    }

    public final void onShareClick(@NonNull MapTreeNode node, ActionPopup popup, View v) {
        showExportOptions(node);
        popup.dismiss();
    }

    /**
     * The save button leads to showShareOptions (TrackExporter), while the share button leads to
     * showExportOptions (GpxExporter).
     */
    public final void onSaveClick(@NonNull MapTreeNode node, ActionPopup popup, View v) {
        showShareOptions(node);
        popup.dismiss();
    }

    /**
     * The simple popup's hide checkbox and the track popup's hide checkbox (onItemToggled) behave
     * the same way: each toggles the node through applyNodeVisibility.
     */
    public final void onSimpleChecked(@NonNull RecyclerView.ViewHolder holder, @NonNull MapTreeNode node, @NonNull int position, CompoundButton buttonView, boolean isChecked) {
        applyNodeVisibility(holder, node, position);
    }

    public final void onItemToggled(@NonNull RecyclerView.ViewHolder holder, @NonNull MapTreeNode node, @NonNull int position, CompoundButton buttonView, boolean isChecked) {
        applyNodeVisibility(holder, node, position);
    }

    /**
     * Inclusion and exclusion are kept mutually exclusive. Checking cb_geoexc unchecks
     * cb_geofence, whose listener onPathBoxChecked then runs with false and calls removeExclusion
     * before addInclusion here. The row is repainted so geoExclIcon follows.
     */
    public final void onTrackBoxChecked(OverlayItemData overlayItemData, CheckBox cb_geofence, OverlayLayer overlayLayer, int position, CompoundButton buttonView, boolean isChecked) {
        Track track = ((OverlayLayer.TrackNode) overlayItemData.item).track;
        if (isChecked) {
            if (cb_geofence.isChecked()) {
                cb_geofence.setChecked(false);
            }
            overlayLayer.addInclusion(track);
        } else {
            overlayLayer.removeInclusion(track);
        }
        adapter.notifyItemChanged(position);
    }

    /**
     * Mirror of onTrackBoxChecked. Unchecking cb_geoexc here fires onTrackBoxChecked with false,
     * which removes the inclusion before the exclusion is added.
     */
    public final void onPathBoxChecked(OverlayItemData overlayItemData, CheckBox cb_geoexc, OverlayLayer overlayLayer, int position, CompoundButton buttonView, boolean isChecked) {
        Track track = ((OverlayLayer.TrackNode) overlayItemData.item).track;
        if (isChecked) {
            if (cb_geoexc.isChecked()) {
                cb_geoexc.setChecked(false);
            }
            overlayLayer.addExclusion(track);
        } else {
            overlayLayer.removeExclusion(track);
        }
        adapter.notifyItemChanged(position);
    }

    /**
     * The map is left untouched when either coordinate is exactly 0. That case includes a folder
     * with no children, for which computeCenter returns {0, 0}. The host receives a new
     * two-element array.
     */
    public final void moveMapToNode(@NonNull MapTreeNode node) {
        double[] position = computeCenter(node);
        if (position[0] == 0 || position[1] == 0) {
            return;
        }
        final FragmentActivity activity = getActivity();
        if (activity instanceof MiSherlockFragmentActivity) {
            ((MiSherlockFragmentActivity) activity).onAction(R.id.nav_move_map_direct, new double[]{position[0], position[1]});
        }
    }

    /**
     * Closes this dialog first, then asks the host activity to open the tweak screen for the given
     * image overlay.
     */
    public final void openPoiTweak(ImageOverlay mio) {
        dismiss();
        final FragmentActivity activity = getActivity();
        if (activity instanceof MiSherlockFragmentActivity) {
            ((MiSherlockFragmentActivity) activity).onAction(R.id.nav_tweak_poi, mio);
        }
    }

    /**
     * A whole track is described through describeArea(track, false), and a single segment through
     * calculateArea. Any other node leaves info empty, so the dialog shows only the heading line.
     */
    public final void showAreaInfo(@NonNull MapTreeNode node) {
        String info = "";
        if (((OverlayItemData) node.data).item instanceof OverlayLayer.TrackNode) {
            info = AreaCalculator.describeArea(((OverlayLayer.TrackNode) ((OverlayItemData) node.data).item).track, false);
        } else if (((OverlayItemData) node.data).item instanceof OverlayLayer.SegmentNode) {
            info = AreaCalculator.calculateArea(((OverlayLayer.SegmentNode) ((OverlayItemData) node.data).item).segment);
        }
        new DialogWrapper.DialogBuilder(getContext())
                .setMessage(getString(R.string.calcula_area) + "\n" + info)
                .setPositiveButton(R.string.ok, null)
                .setTitle(R.string.qa_tol_areas2)
                .create().show();
    }

    // merges a node's only child group or folder into it
    public final void collapseSingleChild(MapTreeNode node) {
        // Merging happens only below the root (level 1 or deeper) and only when the single child
        // is a folder (null item) or a segment or waypoint group. The node keeps its own label and
        // data, takes over the child's selection and grandchildren, and repeats on itself so
        // chains collapse. For example, track T → folder A → folder B → segments becomes T →
        // segments. When the single child is a track, segment or waypoint, nothing changes and its
        // subtree is not visited.
        if (node.getChildren().size() == 1 && node.getLevel() >= 1) {
            MapTreeNode toCover = node.getChildren().get(0);
            if (((OverlayItemData) toCover.data).item == null || ((OverlayItemData) toCover.data).item instanceof OverlayLayer.SegmentGroup || ((OverlayItemData) toCover.data).item instanceof OverlayLayer.WaypointGroup) {
                // we merge
                node.setSelected(toCover.isSelected());
                // The adopted grandchildren still hold their old levels. updateChildLevels below
                // renumbers them, after the recursive call has finished any further merging.
                node.setChildren(toCover.getChildren());
                for (MapTreeNode nn : node.getChildren()) {
                    nn.parent = node;
                }
                collapseSingleChild(node);
                updateChildLevels(node);
            }
        } else {
            for (MapTreeNode nn : node.getChildren()) {
                collapseSingleChild(nn);
            }
        }
    }

    /**
     * Depth-first walk over the subtree. Nodes with null data or a null item add nothing but their
     * children are still visited. Segment nodes contribute their TrackPath, and group nodes
     * contribute nothing themselves.
     */
    public final void collectItems(@NonNull List<Waypoint> waypoints, @NonNull List<TrackPath> paths, @NonNull MapTreeNode node) {
        OverlayItemData nodeData = (OverlayItemData) node.data;
        if (nodeData != null && nodeData.item != null) {
            if (nodeData.item instanceof Waypoint) {
                waypoints.add((Waypoint) nodeData.item);
            } else if (nodeData.item instanceof TrackPath) {
                paths.add((TrackPath) nodeData.item);
            } else if (nodeData.item instanceof OverlayLayer.SegmentNode) {
                paths.add(((OverlayLayer.SegmentNode) nodeData.item).segment);
            }
        }
        for (MapTreeNode child : node.getChildren()) {
            collectItems(waypoints, paths, child);
        }
    }

    /**
     * Unselected nodes sort before selected ones, and ties fall back to label order. For example,
     * an unselected "z" comes before a selected "a".
     */
    public static int compareNodes(MapTreeNode t0, MapTreeNode t1) {
        if (t0.isSelected() != t1.isSelected()) {
            return t0.isSelected() ? 1 : -1;
        } else {
            return t0.label.compareTo(t1.label);
        }
    }

    /**
     * Sorts each level, then pushes a parent's expanded (hidden) state down to all its children
     * before recursing. On the way back up, a parent whose children are all expanded becomes
     * expanded too. So hiding is propagated both down and up.
     */
    public final void sortTree(@NonNull MapTreeNode node) {
        if (node.getChildren().size() > 0) {
            Collections.sort(node.getChildren(), (t0, t1) -> compareNodes(t0, t1));
            for (MapTreeNode n : node.getChildren()) {
                if (node.isExpanded()) {
                    n.setExpanded(true);
                }
                sortTree(n);
            }
            boolean allExpanded = true;
            for (MapTreeNode n : node.getChildren()) {
                if (!n.isExpanded()) {
                    allExpanded = false;
                    break;
                }
            }
            if (allExpanded) {
                node.setExpanded(true);
            }
        }
    }

    // Recursive function to find or create nodes
    public final MapTreeNode findOrCreateNode(@NonNull MapTreeNode parent, @NonNull String[] labels, int idx, @NonNull OverlayItemData data) {
        // The path from parent follows labels[idx..]. When an intermediate label matches an
        // existing child, the search continues one level deeper under that child.
        for (MapTreeNode child : parent.getChildren()) {
            if (child.label.equals(labels[idx])) {
                if (idx == labels.length - 1) {
                    parent = child;
                    break;
                } else {
                    return findOrCreateNode(child, labels, idx + 1, data);
                }
            }
        }
        // Folders with null item are created for the remaining labels, and the data node is always
        // appended as a new leaf under the last one. For example, the label "A | B" under an empty
        // track yields track → A → B → data node titled "B", which collapseSingleChild later
        // merges into B.
        for (int i = idx; i < labels.length; i++) {
            OverlayItemData myd = new OverlayItemData();
            myd.title = labels[i];
            MapTreeNode newNode = new MapTreeNode(parent, new ArrayList<>(), labels[i], null, myd, "", false);
            newNode.setLevel(parent.getLevel() + 1);
            parent.addChild(newNode);
            parent = newNode;
        }
        MapTreeNode newTeeNode = new MapTreeNode(parent, new ArrayList<>(), data.title, null, data, "", false);
        newTeeNode.setLevel(parent.getLevel() + 1);
        parent.addChild(newTeeNode);
        return newTeeNode;
    }

    /**
     * The new label is kept in every case. The error message appears when the node has no item or
     * when item.isUsable rejects the name.
     */
    public final void renameNode(@NonNull MapTreeNode node, String name) {
        node.label = name;
        // associate item
        LayerTreeItem item = ((OverlayItemData) node.getData()).item;
        if (item == null || !item.isUsable(name)) {
            Aplicacion.instance.showErrorMessage("Not permanent!", 0);
        }
    }

    /**
     * Each descendant is set to its parent's level plus one, recursively. This is needed after
     * merging, because adopted nodes were one level deeper before.
     */
    public final void updateChildLevels(@NonNull MapTreeNode parent) {
        for (MapTreeNode child : parent.getChildren()) {
            child.setLevel(parent.getLevel() + 1);
            updateChildLevels(child);
        }
    }

    /**
     * The node's hidden flag is inverted for its whole subtree, and then ancestors are reconciled.
     * A full dataset refresh is needed because rows above and below may change. The toasts warn
     * when a global flag still hides that kind of item: canUndo for segments, canRedo for
     * waypoints.
     */
    public final void applyNodeVisibility(@NonNull RecyclerView.ViewHolder holder, @NonNull MapTreeNode node, @NonNull int position) {
        setVisibilityRecursive(node, !node.isExpanded());
        propagateVisibilityUp(node, !node.isExpanded());
        adapter.notifyDataSetChanged();
        if (((OverlayItemData) node.data).item instanceof OverlayLayer.SegmentNode && OverlayLayer.getInstance().canUndo()) {
            Aplicacion.instance.showToastResourceOnMain(R.string.warn_global_vis_path_off, 0, 2);
        } else if (((OverlayItemData) node.data).item instanceof Waypoint && OverlayLayer.getInstance().canRedo()) {
            Aplicacion.instance.showToastResourceOnMain(R.string.warn_global_vis_wpts_off, 0, 2);
        }
    }

    /**
     * applyNodeVisibility passes the inverse of the node's new state, and the negation below
     * restores it. If every sibling now has that state, the parent adopts it, so hiding the last
     * visible child hides its folder. If the siblings differ and the parent was hidden, the parent
     * is unhidden. Each change to the parent also continues upward.
     */
    public final void propagateVisibilityUp(@NonNull MapTreeNode node, boolean expanded) {
        MapTreeNode parent = node.getParent();
        expanded = !expanded;
        if (parent != null) {
            boolean isExpanded = parent.isExpanded();
            boolean allChildrenHaveSameExpanded = true;
            for (MapTreeNode child : parent.getChildren()) {
                if (child.isExpanded() != expanded) {
                    allChildrenHaveSameExpanded = false;
                    break;
                }
            }
            if (allChildrenHaveSameExpanded) {
                if (expanded != isExpanded) { // Solo asignar si hay un cambio
                    parent.setExpanded(expanded);
                    if (((OverlayItemData) parent.data).item != null) {
                        ((OverlayItemData) parent.data).item.setVisible(!expanded);
                    }
                    propagateVisibilityUp(parent, !expanded);
                }
            } else if (isExpanded) { // Si los hijos no coinciden y el padre estaba marcado, se desmarca
                parent.setExpanded(false);
                if (((OverlayItemData) parent.data).item != null) {
                    ((OverlayItemData) parent.data).item.setVisible(true);
                }
                propagateVisibilityUp(parent, !expanded);
            }
        }
    }

    /**
     * The expanded flag means hidden, so the layer item gets the opposite visibility. A null child
     * list is tolerated.
     */
    public final void setVisibilityRecursive(@NonNull MapTreeNode node, boolean isExpanded) {
        node.setExpanded(isExpanded);
        if (((OverlayItemData) node.data).item != null) {
            ((OverlayItemData) node.data).item.setVisible(!isExpanded);
        }
        List children = node.getChildren();
        if (children != null) {
            for (MapTreeNode child : (List<MapTreeNode>) children) {
                setVisibilityRecursive(child, isExpanded);
            }
        }
    }

    /**
     * Returns true as soon as one waypoint is an image overlay or has type 90; otherwise false,
     * including for a track with no waypoints.
     */
    public final boolean containsPoiOrWpt(@NonNull Track track) {
        for (Waypoint p : track.getWaypoints()) {
            if (p instanceof ImageOverlay || p.type == 90) {
                return true;
            }
        }
        return false;
    }

    public final void showExportOptions(@NonNull MapTreeNode node) {
        final Track track = getOrCreateTrack(node);
        final boolean containsPoiOrWpt = containsPoiOrWpt(track);
        ListDialogBuilder listDialogBuilder = new ListDialogBuilder();
        // When the track has such waypoints only KMZ is offered, and exportTrackAlt then forces
        // format 2 whatever was tapped. Otherwise the tapped index is passed on directly; for
        // example, "TCX" becomes 3.
        String items[] = containsPoiOrWpt ? new String[]{"KMZ"} : new String[]{"GPX", "KML", "KMZ", "TCX", "FIT", "CSV", "GeoJson"};
        listDialogBuilder.showItems(getActivity(), (d, w) -> exportTrackAlt(track, containsPoiOrWpt, d, w), items, getString(R.string.options));
    }

    public static void exportTrackAlt(final Track track, final boolean containsPoiOrWpt, DialogInterface d, int which) {
        // The chosen list index serves directly as the format code, except that containsPoiOrWpt
        // always forces 2, which is KMZ's index.
        GpxExporter.exportTrack(track, -1L, containsPoiOrWpt ? 2 : which, false);
    }

    public final void showShareOptions(@NonNull MapTreeNode node) {
        final Track track = getOrCreateTrack(node);
        final boolean containsPoiOrWpt = containsPoiOrWpt(track);
        ListDialogBuilder listDialogBuilder = new ListDialogBuilder();
        // This follows the same scheme as showExportOptions but feeds TrackExporter, with FIT and
        // TCX in the other order and CSV handed on as 7. KMZ is still at position 2.
        String items[] = containsPoiOrWpt ? new String[]{"KMZ"} : new String[]{"GPX", "KML", "KMZ", "FIT", "TCX", "CSV", "GeoJson"};
        listDialogBuilder.showItems(getActivity(), (d, w) -> exportTrack(track, containsPoiOrWpt, d, w), items, getString(R.string.options));
    }

    /**
     * Apart from the forced 2, only index 5 is remapped, to 7. For example, FIT at index 3 stays 3
     * and GeoJson at index 6 stays 6.
     */
    public static void exportTrack(final Track track, final boolean containsPoiOrWpt, DialogInterface d, int which) {
        TrackExporter.exportTrackInBackground(track, false, containsPoiOrWpt ? 2 : which == 5 ? 7 : which, Aplicacion.instance.settings.exportDir, false, true, false, true);
    }

    @NonNull
    public final Track getOrCreateTrack(@NonNull MapTreeNode node) {
        if (((OverlayItemData) node.data) != null && ((OverlayItemData) node.data).item instanceof OverlayLayer.TrackNode && ((OverlayLayer.TrackNode) ((OverlayItemData) node.data).item).track != null) {
            return ((OverlayLayer.TrackNode) ((OverlayItemData) node.data).item).track;
        }
        final Track track = new Track();
        final ArrayList<Waypoint> tempWpts = new ArrayList();
        final ArrayList<TrackPath> tempPaths = new ArrayList();
        collectItems(tempWpts, tempPaths, node);
        track.setWaypoints(tempWpts);
        track.setSegments(tempPaths);
        track.setName(node.getLabel());
        return track;
    }

    /**
     * The field is prefilled with the node's current label, and the change is applied in
     * onRenameConfirmed.
     */
    public final void showRenameDialog(final MapTreeNode node, final int position) {
        View view = View.inflate(getContext(), R.layout.et_name, null);
        TextView intro = view.<TextView>findViewById(R.id.intro);
        EditText et_ = view.<EditText>findViewById(R.id.et_value);
        TextInputLayout ti = view.<TextInputLayout>findViewById(R.id.ti);
        ti.setHint(R.string.nombre);
        et_.setText(node.label);
        intro.setText(R.string.change_name);
        intro.setVisibility(View.VISIBLE);
        new DialogFactory.Builder(getContext())
                .setTitleRes(R.string.edit_properties)
                .setCustomView(view)
                .setConfirmButtonRes(R.string.yes, (d, w) -> onRenameConfirmed(et_, node, position, d, w))
                .setCancelButtonRes(R.string.no, null)
                .create()
                .show();
    }

    /**
     * Surrounding whitespace is trimmed. A name that is blank after trimming shows a toast and
     * leaves the node unchanged.
     */
    public final void onRenameConfirmed(@NonNull EditText et_, @NonNull MapTreeNode node, @NonNull int position, final DialogInterface dialog, final int whichButton) {
        String capTxt = et_.getText().toString().trim();
        if (capTxt.isEmpty()) {
            Aplicacion.instance.showToastResourceOnMain(R.string.empty_name, 0, 3);
            return;
        }
        renameNode(node, capTxt);
        adapter.notifyItemChanged(position);
    }

    /**
     * A node with an item returns that item's center. A folder averages its children's centers
     * recursively, each child weighted equally however large its subtree. For example, children at
     * (40, -3) and (42, -5) give (41, -4), and a childless folder yields {0, 0}.
     */
    public final double[] computeCenter(@NonNull MapTreeNode node) {
        OverlayItemData data = (OverlayItemData) node.getData();
        if (data != null && data.item != null) {
            return data.item.getCenter();
        } else {
            double[] mcnt = new double[2];
            for (MapTreeNode child : node.getChildren()) {
                double[] ccnt = computeCenter(child);
                mcnt[0] += ccnt[0];
                mcnt[1] += ccnt[1];
            }
            int sz = node.getChildren().size();
            if (sz > 0) {
                mcnt[0] = mcnt[0] / sz;
                mcnt[1] = mcnt[1] / sz;
            }
            return mcnt;
        }
    }

    @NonNull
    public final List buildTree(@NonNull ArrayList<OverlayLayer.TrackNode> trackNodes) {
        // One counter covers every unnamed segment and waypoint across all tracks. For example,
        // the second unnamed item anywhere in the list is labeled with the no-name string and "
        // 2".
        String textStr = getString(R.string.no_named) + " %d";
        // Crear nodo raíz
        OverlayItemData rootData = new OverlayItemData();
        rootData.title = "";
        MapTreeNode root = new MapTreeNode(null, new ArrayList(), "root", null, rootData, "", false);
        int notNamedCounter = 1;
        for (int k = 0, ks = trackNodes.size(); k < ks; k++) {
            final OverlayLayer.TrackNode trackNode = trackNodes.get(k);
            OverlayItemData trkitemData = new OverlayItemData();
            trkitemData.isTrack = true;
            trkitemData.item = trackNode;
            trkitemData.title = trackNode.track.getName();
            MapTreeNode trkNode = new MapTreeNode(root, new ArrayList(), trackNode.track.getName(), null, trkitemData, "", false);
            // The expanded flag marks a hidden node: it starts as the negation of isEnabled (or of
            // isVisible for waypoints), for the track here and for each group, segment and waypoint below.
            trkNode.setExpanded(!trackNode.isEnabled());
            trkNode.setLevel(1);
            root.addChild(trkNode);
            // Procesar segmentGroups del trackNode
            for (final OverlayLayer.SegmentGroup sg : trackNode.segmentGroups) {
                // The split uses the literal " | " separator. Because Java drops trailing empty
                // strings, the result is empty only when the label consists of nothing but
                // separators, such as " | ", which is then replaced by "---".
                String label[] = sg.label.split(" \\| ");
                if (label.length == 0) {
                    label = new String[]{"---"};
                }
                OverlayItemData sggitemData = new OverlayItemData();
                sggitemData.title = label[label.length - 1];
                sggitemData.item = sg;
                MapTreeNode sgNode = findOrCreateNode(trkNode, label, 0, sggitemData);
                sgNode.setExpanded(!sg.isEnabled());
                // Procesar cada SegmentNode del segmentGroup
                for (final OverlayLayer.SegmentNode segNode : sg.segments) {
                    OverlayItemData segitemData = new OverlayItemData();
                    segitemData.title = segNode.segment.getName();
                    if (segitemData.title == null || segitemData.title.isEmpty()) {
                        segitemData.title = String.format(textStr, notNamedCounter++);
                    }
                    segitemData.item = segNode;
                    // Segment and waypoint leaves get an empty immutable child list. New nodes are
                    // only ever added under folders, groups or tracks, which use ArrayList.
                    MapTreeNode segNoded = new MapTreeNode(sgNode, Collections.emptyList(), segitemData.title, null, segitemData, "");
                    segNoded.setExpanded(!segNode.isEnabled());
                    segNoded.setLevel(sgNode.getLevel() + 1);
                    sgNode.addChild(segNoded);
                }
            }
            // Procesar cada WaypointGroup del trackNode
            for (final OverlayLayer.WaypointGroup wg : trackNode.waypointGroups) {
                String label[] = wg.label.split(" \\| ");
                if (label.length == 0) {
                    label = new String[]{"---"};
                }
                OverlayItemData wgitemData = new OverlayItemData();
                wgitemData.title = label[label.length - 1];
                wgitemData.item = wg;
                MapTreeNode wgNode = findOrCreateNode(trkNode, label, 0, wgitemData);
                wgNode.setExpanded(!wg.isEnabled());
                // Procesar cada Waypoint del wayPointGroup
                for (final Waypoint wpt : wg.waypoints) {
                    OverlayItemData wptitemData = new OverlayItemData();
                    wptitemData.title = wpt.getName();
                    if (wptitemData.title.isEmpty()) {
                        wptitemData.title = String.format(textStr, notNamedCounter++);
                    }
                    wptitemData.item = wpt;
                    MapTreeNode wptNode = new MapTreeNode(wgNode, Collections.emptyList(), wptitemData.title, null, wptitemData, "");
                    wptNode.setExpanded(!wpt.isVisible());
                    wptNode.setLevel(wgNode.getLevel() + 1);
                    wgNode.addChild(wptNode);
                }
            }
            // map image overlays hang directly from the track node
            if (trackNode.track.getWaypoints() != null) {
                for (Waypoint wpt : trackNode.track.getWaypoints()) {
                    if (!(wpt instanceof ImageOverlay)) {
                        continue;
                    }
                    OverlayItemData wptitemData = new OverlayItemData();
                    wptitemData.title = wpt.getName();
                    wptitemData.item = wpt;
                    MapTreeNode wptNode = new MapTreeNode(trkNode, Collections.emptyList(), wptitemData.title, null, wptitemData, "");
                    wptNode.setExpanded(!wpt.isVisible());
                    wptNode.setLevel(trkNode.getLevel() + 1);
                    trkNode.addChild(wptNode);
                }
            }
        }

        // merge single-child folders:
        for (MapTreeNode child : root.getChildren()) {
            collapseSingleChild(child);
        }
        // Sorting runs on the whole tree, and the root's children (the track nodes) become the
        // adapter's top-level items, without the root itself.
        sortTree(root);
        return root.getChildren();
    }
}
