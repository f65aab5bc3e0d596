/*
 * Shows the waypoints of the route that RouteTracker reports as current in a RecyclerView, with
 * bearing, distance and time columns computed against the latest location. onCreateView copies the
 * route's waypoints into the fragment's list and hands them to the inner adapter, which keeps its
 * own copy in items. reloadWaypoints repeats that whenever a route event arrives or a stale route
 * is detected. Location and route events reach the fragment through the event bus only between
 * onResume and onPause, and each one redraws the rows. Three header buttons toggle magnetic
 * bearings, leg versus total distances and ETA versus ETE; these are read from the profile in
 * onCreate and saved back in onPause.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.List;

import me.zhanghai.android.fastscroll.FastScrollerBuilder;

public class WaypointListFragment extends Fragment {
    public final TimeFormatter timeFormatter = TimeFormatter.getInstance();
    public final RouteTracker trackManager = RouteTracker.getInstance();
    public WaypointAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * Snapshot of the current route's waypoints, starting empty and replaced by a new copy on each
     * reload, so reordering it leaves the route's own list in its order.
     */
    public ArrayList<Waypoint> waypoints = new ArrayList<>(0);
    /**
     * Route the list was built from, compared with the tracker's current route to spot a stale
     * list.
     */
    public Track track;
    /**
     * Display toggles, loaded in onCreate, flipped by the header buttons and saved in onPause.
     */
    public boolean showMagnetic, showLegs, showEta;
    /**
     * Last reported position, null until the first location event, then reused rather than
     * replaced on each event.
     */
    public Location location;
    /**
     * Last reported speed, used by timeForDistance when no fixed average speed is set.
     */
    public double speed;

    public WaypointListFragment() {
    }

    /**
     * Route events rebuild the list only once onCreateView has created the adapter, since
     * reloadWaypoints needs it; the redraw is skipped while the fragment isn't resumed.
     */
    private void onTrackEvent(VisitorNode event) {
        if (adapter != null) {
            reloadWaypoints();
        }
        if (isResumed()) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Copies the event's location into a Location owned by this fragment, so later changes to the
     * event object don't alter it, and stores the speed for time estimates.
     */
    public final void onLocationEvent(LocationEvent event) {
        if (location == null) location = new Location("gps");
        location.set(event.location);
        speed = event.speed;
        if (isResumed()) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }


    /**
     * Reads the three toggles from the active profile's preferences, defaulting to false; the keys
     * match those onPause writes.
     */
    private void loadPreferences() {
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        timeFormatter.init(false);
        showLegs = prefs.getBoolean("wpt_leg", false);
        showEta = prefs.getBoolean("wpt_eta", false);
        showMagnetic = prefs.getBoolean("wpt_mag", false);
    }


    /**
     * Both listeners are kept in fields so onPause can unsubscribe the very instances onResume
     * subscribed; evaluating a method reference again would give a different object.
     */
    public final Listener locationListener = this::onLocationEvent;

    public final SelectedWaypointListener trackListener = this::onTrackEvent;

    /**
     * Opens the options dialog for the row at position; the index picked in the dialog is passed
     * to onOptionSelected together with the waypoint.
     */
    private void showItemMenu(View view, int position) {
        Waypoint p = (Waypoint) adapter.items.get(position);
        if (p == null) return;
        // The options only apply while the waypoint still belongs to the current route
        if (trackManager.getCurrentRoute() != track || p.track != track || !track.getWaypoints().contains(p)) {
            // A stale list is rebuilt instead of showing the menu.
            reloadWaypoints();
            return;
        }
        new ListDialogBuilder().show(
                getActivity(),
                (dialog, selectedItem) -> onOptionSelected(p, dialog, selectedItem),
                getResources().getStringArray(R.array.entries_wpt_sel),
                getString(R.string.options)
        );
    }

    /**
     * Index 0 opens the map on this waypoint through an intent carrying its id and track id, index
     * 1 starts navigation to it, and any other index does nothing.
     */
    public final void onOptionSelected(final Waypoint wpt, DialogInterface dialog, int selectedItem) {
        switch (selectedItem) {
            case 0:
                Intent intentView = new Intent("com.oruxmaps.VIEW_MAP_WPT");
                intentView.putExtra("poiid", wpt.id);
                intentView.putExtra("poiidtrack", wpt.trackId);
                if (getActivity() != null) {
                    getActivity().startActivity(intentView);
                }
                break;
            case 1:
                // Checked again because the current route can change while the dialog is open.
                if (trackManager.getCurrentRoute() != track || wpt.track != track || !track.getWaypoints().contains(wpt)) {
                    reloadWaypoints();
                    return;
                }
                trackManager.navigateTo(wpt);
                break;
        }
    }

    /**
     * Rebuilds the list from the tracker's current route, or empties it when there is none, and
     * pushes it to the adapter, which must already exist.
     */
    public final void reloadWaypoints() {
        track = trackManager.getCurrentRoute();
        if (track != null) {
            waypoints = new ArrayList<>(track.getWaypoints());
        } else {
            waypoints.clear();
        }
        adapter.setItems(waypoints);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle extras) {
        // Inflated without a parent, since the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.list_fragment, null);
        final Track currentTrack = trackManager.getCurrentRoute();
        if (currentTrack != null) {
            waypoints = new ArrayList<>(currentTrack.getWaypoints());
        }
        track = currentTrack;
        // The empty-state view is hidden only here, so it reflects the list at creation time.
        if (!waypoints.isEmpty()) {
            v.findViewById(android.R.id.empty).setVisibility(View.GONE);
        }
        this.recyclerView = v.findViewById(android.R.id.list);
        new FastScrollerBuilder(recyclerView).useMd2Style().build();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        adapter = new WaypointAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        adapter.setItems(waypoints);
        // Drag up/down to reorder, no swipe
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(3, 0) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // Reordering is refused unless the secondary distance mode is on, and returning
                // false leaves the row where it was.
                if (!Aplicacion.instance.settings.useSecondaryDistances) return false;
                adapter.moveItem(source.getAdapterPosition(), target.getAdapterPosition());
                return true;
            }
        };
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);

        // Button labels reflect the toggles loaded in onCreate, and clickListener flips both label
        // and toggle together.
        v.findViewById(R.id.bt0_n).setOnClickListener(clickListener);
        TextView tv = v.findViewById(R.id.bt1_n);
        tv.setOnClickListener(clickListener);
        tv.setText(showMagnetic ? R.string.tp_trk2 : R.string.tp_trk);
        tv = v.findViewById(R.id.bt2_n);
        tv.setOnClickListener(clickListener);
        tv.setText(showLegs ? R.string.tp_leg : R.string.tp_tot);
        tv = v.findViewById(R.id.bt3_n);
        tv.setOnClickListener(clickListener);
        tv.setText(showEta ? "ETA" : "ETE");

        // The menu provider is empty and bound to the view lifecycle, so it is active only while
        // that lifecycle is RESUMED and is dropped with the view.
        requireActivity().addMenuProvider(new androidx.core.view.MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater inflater) {

            }

            @Override
            public boolean onMenuItemSelected(MenuItem item) {
                return false;
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);

        return v;
    }

    @Override
    public void onDestroyView() {
        View view = getView();
        if (view != null) {
            ViewUnbinder.unbind(view);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribing here pairs with onResume, so no event redraws a paused fragment; the
        // toggles are saved at the same point.
        Aplicacion.instance.eventBus.unsubscribe(LocationEvent.eventType, locationListener);
        Aplicacion.instance.eventBus.unsubscribe(VisitorNode.visitorType, trackListener);
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("wpt_leg", showLegs);
        ed.putBoolean("wpt_eta", showEta);
        ed.putBoolean("wpt_mag", showMagnetic);
        ed.apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        Aplicacion.instance.eventBus.subscribe(LocationEvent.eventType, locationListener);
        Aplicacion.instance.eventBus.subscribe(VisitorNode.visitorType, trackListener);
    }

    /**
     * Keeps its own copy of the rows in items; positions in items and the fragment's waypoints
     * list line up because setItems is always given that list.
     */
    public class WaypointAdapter extends RecyclerView.Adapter {
        public final ArrayList items = new ArrayList<>();
        /**
         * Read once, when the adapter is built.
         */
        public final int textColor = Aplicacion.instance.settings.listTextColor;
        public final LayoutInflater inflater;

        public WaypointAdapter(Context context) {
            // "layout_inflater" is the system service name for LayoutInflater.
            inflater = ((LayoutInflater) context.getSystemService("layout_inflater"));
        }

        /**
         * If the tracker's route is no longer the one shown, the list is rebuilt instead of moved.
         * Otherwise the tracker is told first, then the same remove-and-insert is done in
         * waypoints and items: moving 0 to 2 in [A, B, C] removes A to give [B, C], then inserts
         * it at 2 for [B, C, A].
         */
        public void moveItem(int fromPosition, int toPosition) {
            if (trackManager.getCurrentRoute() != track) {
                reloadWaypoints();
                return;
            }
            if (fromPosition != toPosition) {
                trackManager.onZoom(fromPosition, toPosition);
                Waypoint waypoint = waypoints.get(fromPosition);
                waypoints.remove(fromPosition);
                waypoints.add(toPosition, waypoint);
                Waypoint wpt = (Waypoint) items.get(fromPosition);
                items.remove(fromPosition);
                items.add(toPosition, wpt);
                notifyItemMoved(fromPosition, toPosition);
            }
        }

        /**
         * Returns the true bearing, or with showMagnetic the bearing minus the declination,
         * truncated to whole degrees and wrapped; for example, 5.7 with declination 10 gives (int)
         * -4.3 = -4, then (360 - 4) % 360 = 356.
         */
        public final float relativeBearing(double lat1, double lon1, double lat2, double lon2) {
            float bearing = (float) GeoMath.bearing(lat1, lon1, lat2, lon2);
            if (showMagnetic) {
                int mag = (int) (bearing - CompassTracker.getInstance().getDeclination());
                bearing = (360 + mag) % 360;
            }
            return bearing;
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        public final String formatTime(long millis) {
            // A zero duration means no estimate and shows blank; otherwise ETA shows the arrival
            // time and ETE the remaining duration.
            if (millis == 0) return "";
            if (showEta) {
                return timeFormatter.formatArrival(millis);
            }
            return FormatUtils.formatDurationWithDays(millis);
        }

        // Uses the configured fixed speed if enabled, otherwise the current speed
        public final long timeForDistance(double distance) {
            double speed;
            AppSettings settings = Aplicacion.instance.settings;
            if (settings.useAvgSpeed && settings.avgSpeed > 0) {
                speed = settings.avgSpeed;
            } else {
                // The negated test also returns 0 for a NaN speed, which formatTime turns into a
                // blank cell.
                if (!(WaypointListFragment.this.speed > 0)) return 0;
                speed = WaypointListFragment.this.speed;
            }
            // Truncated quotient, for example 2300 / 2.5 gives 920.
            return (long) (distance / speed);
        }

        /**
         * Rows after the current waypoint show the leg from the previous row, the current row
         * shows bearing, distance and time from the location and is highlighted, and rows before
         * it show only the name, as does row 0 when no current waypoint is in the list.
         */
        public View bindRow(int position, View convertView) {
            TextView nameTextView = convertView.findViewById(R.id.Tv_nombre);
            // Reset on every bind because a recycled row may still carry the highlight color.
            nameTextView.setTextColor(textColor);
            TextView bearingTextView = convertView.findViewById(R.id.Tv_rumbo);
            TextView distanceTextView = convertView.findViewById(R.id.Tv_dist);
            TextView timeTextView = convertView.findViewById(R.id.Tv_time);

            // Get waypoint data
            Waypoint wpt = (Waypoint) items.get(position);
            if (wpt == null) {
                nameTextView.setText("");
                bearingTextView.setText("");
                distanceTextView.setText("");
                timeTextView.setText("");
                return convertView;
            }

            String bearingText = "";
            String distanceText = "";
            String timeText = "";
            Waypoint currentWpt = trackManager.getCurrentWpt();
            // -1 when there is no current waypoint or it isn't in this list, which sends every row
            // after the first into the leg branch.
            int currentIndex = currentWpt == null ? -1 : items.indexOf(currentWpt);

            if (currentIndex < position && position > 0) {
                Waypoint prevWpt = (Waypoint) items.get(position - 1);
                double distanceM = 0;
                if (prevWpt != null) {
                    // distanceM holds the bearing from the previous waypoint here; it stays 0 when
                    // that row is null, which prints "000".
                    distanceM = relativeBearing(prevWpt.latitude, prevWpt.longitude, wpt.latitude, wpt.longitude);
                }
                // %03d pads to three digits, so 7 becomes "007".
                bearingText = String.format(Aplicacion.fallbackLocale, "%03d", (int) distanceM);

                // Leg mode reads the previous waypoint's stored value for the active distance
                // mode; with no position the cell stays blank and the time, computed from 0, is
                // blank too.
                if (showLegs) {
                    distanceM = 0;
                    if (prevWpt != null && prevWpt.position != null) {
                        AppSettings settings = Aplicacion.instance.settings;
                        if (settings.usePrimaryDistances) {
                            distanceM = prevWpt.position.scale;
                        } else if (settings.useSecondaryDistances) {
                            distanceM = prevWpt.position.centerX;
                        }
                        distanceText = String.format(Aplicacion.fallbackLocale, "%.1f", distanceM * Aplicacion.instance.settings.distanceFactor);
                    }
                } else {
                    distanceM = 0;

                    // Without a location, a current waypoint or position data on either waypoint,
                    // distanceM stays 0 and the cell shows 0.0.
                    if (currentWpt != null && location != null && currentWpt.position != null && wpt.position != null) {
                        double distance = GeoMath.haversineDistance(
                                location.getLatitude(), location.getLongitude(), currentWpt.latitude, currentWpt.longitude);
                        AppSettings settings2 = Aplicacion.instance.settings;
                        if (settings2.usePrimaryDistances) {
                            // The straight-line distance to the current waypoint is adjusted by the
                            // difference of the two stats values. For example, 500 + 3000 - 1200
                            // gives 2300.
                            distanceM = distance + wpt.position.rotation - currentWpt.position.rotation;
                        } else if (settings2.useSecondaryDistances) {
                            distanceM = distance + wpt.position.centerY - currentWpt.position.centerY;
                        }
                    }
                    // distanceFactor scales only the shown text; the time below is computed from
                    // the unscaled value.
                    distanceText = String.format(Aplicacion.fallbackLocale, "%.1f", distanceM * Aplicacion.instance.settings.distanceFactor);
                }
                timeText = formatTime(timeForDistance(distanceM));

            } else if (currentIndex == position) {
                // Current waypoint - show distance/bearing from current location
                if (location != null) {
                    bearingText = String.format(Aplicacion.fallbackLocale, "%03d",
                            (int) relativeBearing(
                                    location.getLatitude(), location.getLongitude(), wpt.latitude, wpt.longitude));
                    double distanceM = GeoMath.haversineDistance(
                            location.getLatitude(), location.getLongitude(), wpt.latitude, wpt.longitude);
                    distanceText = String.format(Aplicacion.fallbackLocale, "%.1f",
                            distanceM * Aplicacion.instance.settings.distanceFactor);
                    timeText = formatTime(timeForDistance(distanceM));
                }
                // Highlight color for the current waypoint's name.
                nameTextView.setTextColor(-4322778);
            }
            String name = wpt.getName();
            // An empty name falls back to the label, or to blank when that is null.
            if (name.isEmpty()) {
                name = wpt.label != null ? wpt.label : "";
            }
            nameTextView.setText(name);
            bearingTextView.setText(bearingText);
            distanceTextView.setText(distanceText);
            timeTextView.setText(timeText);

            return convertView;
        }

        public final void onRowClick(int position, View view) {
            showItemMenu(view, position);
        }

        public void bindItem(WaypointViewHolder holder, int position) {
            bindRow(position, holder.itemView);
            // The click handler reads the holder's current position at click time. The menu then
            // reads that index from items.
            holder.itemView.setOnClickListener(v -> {
                int current = holder.getAdapterPosition();
                if (current != RecyclerView.NO_POSITION) onRowClick(current, v);
            });
        }

        @Override
        public WaypointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row itself.
            return new WaypointViewHolder(inflater.inflate(R.layout.lista_wpt5, parent, false));
        }

        /**
         * Copies the given list, with null meaning empty, then redraws through the RecyclerView's
         * adapter, which is this one, so recyclerView must already be set.
         */
        public void setItems(List newItems) {
            items.clear();
            if (newItems != null) {
                items.addAll(newItems);
            }
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        public class WaypointViewHolder extends RecyclerView.ViewHolder {
            public WaypointViewHolder(View itemView) {
                super(itemView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates WaypointViewHolder instances.
            bindItem((WaypointViewHolder) holder, position);
        }
    }

    /**
     * Dispatches the four header buttons by view id; bt0_n does nothing.
     */
    public final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.bt0_n) {
                onPlaceholderClick(v);
            } else if (id == R.id.bt1_n) {
                onToggleMagneticClick(v);
            } else if (id == R.id.bt2_n) {
                onToggleLegsClick(v);
            } else if (id == R.id.bt3_n) {
                onToggleEtaClick(v);
            }
        }

        public final void onPlaceholderClick(View v) {
        }

        // Each toggle sets the button label for the new state before flipping the flag, shows a
        // toast naming the new mode, then redraws every row so all cells use it.
        public final void onToggleMagneticClick(View v) {
            if (showMagnetic) {
                ((TextView) v).setText(R.string.tp_trk);
                Aplicacion.instance.showToastResourceOnMain(R.string.tp_to_true_n, 0, 4);
            } else {
                ((TextView) v).setText(R.string.tp_trk2);
                Aplicacion.instance.showToastResourceOnMain(R.string.tp_to_mag_n, 0, 4);
            }
            showMagnetic = !showMagnetic;
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        public final void onToggleLegsClick(View v) {
            if (showLegs) {
                ((TextView) v).setText(R.string.tp_tot);
                Aplicacion.instance.showToastResourceOnMain(R.string.tp_to_tot, 0, 4);
            } else {
                ((TextView) v).setText(R.string.tp_leg);
                Aplicacion.instance.showToastResourceOnMain(R.string.tp_to_leg, 0, 4);
            }
            showLegs = !showLegs;
            recyclerView.getAdapter().notifyDataSetChanged();
        }

        public final void onToggleEtaClick(View v) {
            ((TextView) v).setText(showEta ? "ETE" : "ETA");
            showEta = !showEta;
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    };
}
