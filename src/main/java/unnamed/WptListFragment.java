/*
 * Lists waypoints in one of two modes: listMode 0 shows the stored waypoints inside a box around a
 * position, nearest first, and mode 1 shows the waypoints of the current route from RouteTracker.
 * The position comes first from the arguments and then from location events, which are received
 * only while the fragment is resumed; each burst of events is coalesced through ReloadHandler into
 * one loader restart. Loaders use listMode as their id and get their box from buildQueryBundle,
 * and results flow through onLoadFinished into WptAdapter. Radius and mode are read from, and
 * written back to, the profile preferences.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.lifecycle.Lifecycle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WptListFragment extends ListFragment implements LoaderManager.LoaderCallbacks {

    /**
     * Kept in a final field so the same instance is passed to subscribe in onResume and to
     * unsubscribe in onPause.
     */
    public final PointVisitor locationListener = locationEvent -> onPositionChanged(locationEvent);
    /**
     * One handler serves both position updates and mode changes; message code 0 means reload.
     */
    public final Handler reloadHandler = new ReloadHandler(this);
    public WptAdapter adapter;
    public int listMode; // 0 waypoints in the area, 1 waypoints of the current track
    public boolean transparentBar;

    // position
    public double latitude;
    public double longitude;
    /**
     * Search radius in metres; loadPreferences overwrites it with the stored value before any
     * query is built.
     */
    public double radiusMeters = 100000;
    /**
     * Radius as an arc of latitude in degrees: metres times degrees per radian divided by the
     * 6371000 m earth radius, so 100000 m gives about 0.899 degrees. It must be recomputed
     * whenever radiusMeters changes.
     */
    public double radiusDegrees = radiusMeters * 57.29577951308232 / 6371000.;
    /**
     * Time of the latest position event; ReloadHandler waits until 3 s have passed since it before
     * reloading. It stays 0 until the first event.
     */
    public long lastUpdateMillis;

    /**
     * Adds four items: two arrows always shown in the bar and two overflow items for list mode and
     * radius. The icon tint follows the transparent-bar setting.
     */
    private void addMenuItems(Menu menu) {
        int color = transparentBar
                ? Aplicacion.instance.settings.iconColorTransparent
                : Aplicacion.instance.settings.iconColor;

         menu.add(0, 10000, 10000, null)
                .setIcon(IconUtil.tinted(R.drawable.botones_navigate_left, color))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

         menu.add(0, 10100, 10100, null)
                .setTitle(R.string.wpts_type)
                .setIcon(IconUtil.tinted(R.drawable.botones_gearwheels, color))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

         menu.add(0, 10200, 10200, null)
                .setTitle(R.string.search_radius)
                .setIcon(IconUtil.tinted(R.drawable.botones_shape_circle, color))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

         menu.add(0, 10300, 10300, null)
                .setIcon(IconUtil.tinted(R.drawable.botones_navigate_right, color))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Only the two overflow items are handled here; the arrow ids 10000 and 10300 return false, so
     * the selection goes on to other menu handlers.
     */
    private boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case 10100:
                showListModeDialog();
                return true;
            case 10200:
                showRadiusDialog();
                return true;
            default:
                return false;
        }
    }

    /**
     * Reads radius, list mode and bar style from the current profile and refreshes radiusDegrees
     * from the radius.
     */
    private void loadPreferences() {
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        radiusMeters = prefs.getFloat("wpt_rad", 100000);
        radiusDegrees = radiusMeters * 57.29577951308232 / 6371000.;
        listMode = prefs.getInt("wpt_list_mode", 0);
        transparentBar = prefs.getBoolean("trans_bar", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The provider is bound to the view lifecycle at RESUMED, so the items are added when the
        // view resumes and removed when it drops below that state or is destroyed.
        requireActivity().addMenuProvider(new androidx.core.view.MenuProvider() {
            @Override
            public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
                addMenuItems(menu);
            }

            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                return handleMenuItem(menuItem);
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        return inflater.inflate(R.layout.list_fragment2, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are read before the arguments so the loader id and radius are ready when
        // onActivityCreated starts the loader.
        loadPreferences();

        Bundle args = getArguments();
        if (args != null) {
            // pos holds latitude at index 0 and longitude at index 1; without it the centre stays
            // at 0,0 until the first location event.
            double[] pos = args.getDoubleArray("pos");
            if (pos != null) {
                latitude = pos[0];
                longitude = pos[1];
            }
        }
    }

    @Override
    public void onDestroyView() {
        View view = getView();
        // Unbinds the view tree before the framework tears the view down.
        if (view != null) ViewUnbinder.unbind(view);
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with this id, such as one kept across a
        // configuration change, instead of creating a new one.
        adapter = new WptAdapter(getActivity());
        setListAdapter(adapter);
        LoaderManager.getInstance(this).initLoader(listMode, buildQueryBundle(), this);
    }

    /**
     * Builds the box around the current centre as minY/maxY for latitude and minX/maxX for
     * longitude. The longitude half-width is the latitude one divided by cos(latitude): at 60
     * degrees the cosine is 0.5, so a 100000 m radius gives about 0.899 degrees of latitude and
     * 1.798 degrees of longitude. Near the poles the cosine tends to zero and the width grows very
     * large.
     */
    public final Bundle buildQueryBundle() {
        Bundle args = new Bundle();

        // Latitude is easy: each degree is just ~ 111 km.
        double latitude_shift = radiusDegrees;

        // A degree of longitude shrinks with the cosine of the latitude.
        double longitude_shift = Math.abs(
                radiusMeters * 57.29577951308232 / (Math.cos(Math.toRadians(latitude)) * 6371000.));
        args.putDouble("minY", latitude - latitude_shift);
        args.putDouble("maxY", latitude + latitude_shift);
        args.putDouble("minX", longitude - longitude_shift);
        args.putDouble("maxX", longitude + longitude_shift);
        return args;
    }

    /**
     * Stores the new position at once so adapter distances use it on the next redraw, and
     * schedules a reload 4 s ahead only if none is pending, so a burst of events yields one
     * reload. The event's coordX becomes latitude and coordY longitude.
     */
    public final void onPositionChanged(PointVisitable locationEvent) {
        lastUpdateMillis = System.currentTimeMillis();
        latitude = locationEvent.coordX;
        longitude = locationEvent.coordY;

        if (!reloadHandler.hasMessages(0)) {
            reloadHandler.sendEmptyMessageDelayed(0, 4000);
        }
    }

    /**
     * Holds the fragment weakly so a pending delayed message does not keep a destroyed fragment
     * alive; messages run on the main looper.
     */
    public static class ReloadHandler extends Handler {
        public final WeakReference owner;

        public ReloadHandler(WptListFragment fragment) {
            super(Looper.getMainLooper());
            owner = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            WptListFragment fragment = (WptListFragment) owner.get();
            // Drops the message when the fragment is gone or not resumed; onResume does not
            // reschedule it, so the next position event starts a new cycle.
            if (fragment == null || !fragment.isResumed()) return;

            long time = System.currentTimeMillis();
            // Reloads only after 3 s without a position event, otherwise waits out the rest of
            // that span. Example: an event at t=0 schedules t=4000; another at t=2500 sets
            // lastUpdateMillis; at t=4000 only 1500 ms have passed, so the message is resent with
            // delay 3000-4000+2500 = 1500 and fires at t=5500.
            if (time - fragment.lastUpdateMillis >= 3000) {
                // restartLoader discards any running load with this id and starts a new one with
                // the fresh box.
                LoaderManager.getInstance(fragment).restartLoader(fragment.listMode, fragment.buildQueryBundle(), fragment);
            } else {
                sendEmptyMessageDelayed(0, 3000 - time + fragment.lastUpdateMillis);
            }
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The loader id equals listMode. Mode 0 gets the box and a type read from tipo, which
        // buildQueryBundle never sets, so it is -1; mode 1 gets the box centre, which equals the
        // current position. Any other id throws.
        switch (id) {
            case 0:
                return new WptBoundsLoader(getActivity(),
                        args.getDouble("minY", 0),
                        args.getDouble("maxY", 0),
                        args.getDouble("minX", 0),
                        args.getDouble("maxX", 0),
                        args.getInt("tipo", -1));

            case 1:
                return new TrackWptLoader(getActivity(),
                        (args.getDouble("minY", 0) + args.getDouble("maxY", 0)) / 2,
                        (args.getDouble("minX", 0) + args.getDouble("maxX", 0)) / 2);

            default:
        }

        throw new RuntimeException("!!");
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // After a mode switch the loader of the previous mode can still deliver, so only results
        // from the loader whose id matches the current mode are shown.
        if (loader.getId() != listMode) return;
        List wpts = (List) data;
        applyResults(loader, wpts);
    }

    /**
     * Does nothing once detached. Lists over 1000 entries are cut to a view of their first 1000
     * and a trimmed message is shown.
     */
    public void applyResults(Loader loader, List wpts) {
        if (getActivity() == null) return;

        if (wpts.size() > 1000) {
            wpts = wpts.subList(0, 1000);
            Aplicacion.instance.showToastResourceOnMain(R.string.trimmed, 0, 4);
        }

        adapter.replaceItems(wpts);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The loader's data is being released, so the adapter is emptied to drop its references to
        // it.
        adapter.replaceItems(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops position updates while paused; a reload already queued is then dropped by
        // ReloadHandler because the fragment is no longer resumed.
        Aplicacion.instance.eventBus.unsubscribe(PointVisitable.TYPE,
                locationListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resubscribes with the same listener instance that onPause removes.
        Aplicacion.instance.eventBus.subscribe(PointVisitable.TYPE,
                locationListener);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ListAdapter adaptador = l.getAdapter();
        // Null items are ignored. The chosen option is handled by onWptOptionSelected with the
        // waypoint captured here.
        final Waypoint wp = (Waypoint) adaptador.getItem(position);
        if (wp == null) return;

        new ListDialogBuilder()
                .show(getActivity(), (dialog, which) -> onWptOptionSelected(wp, dialog, which), R.array.entries_wpt_sel, getString(R.string.options));

    }

    /**
     * Option 0 opens the waypoint on the map and option 1 starts navigation to it, through action
     * intents carrying the waypoint id and its track id; any other option returns without doing
     * anything.
     */
    public final void onWptOptionSelected(Waypoint wp, DialogInterface dialog, int which) {
        Intent intent = null;
        switch (which) {
            case 0:
                intent = new Intent("com.oruxmaps.VIEW_MAP_WPT");
                break;
            case 1:
                intent = new Intent("com.oruxmaps.NAV_TO_WPT");
                break;
            default:
                return;
        }

        intent.putExtra("poiid", wp.id);
        intent.putExtra("poiidtrack", wp.trackId);
        // The dialog can outlive the fragment's attachment, so the intent is started only when an
        // activity is still present.
        if (getActivity() != null) getActivity().startActivity(intent);
    }

    /**
     * Shows the radius in the user's distance unit: metres times distanceFactor, truncated to an
     * integer, so with a factor of 0.001 the default 100000 m appears as 100.
     */
    public final void showRadiusDialog() {
        View layout = View.inflate(getActivity(), R.layout.et_distance, null);
        final EditText et = layout.findViewById(R.id.et);
        TextView tv = layout.findViewById(R.id.tv);
        TextInputLayout ti = layout.findViewById(R.id.ti);
        ti.setHint("(" + Aplicacion.instance.settings.distanceUnit + ")");
        et.setText(String.valueOf((int) (radiusMeters * Aplicacion.instance.settings.distanceFactor)));
        tv.setText(R.string.radius);
        new DialogFactory.Builder(getActivity())
                .setCustomView(layout)
                .setTitleRes(R.string.search_radius)
                .setConfirmButtonRes(R.string.aceptar,
                        (di, i) -> onRadiusEntered(et, di, i))
                .setCancelButtonRes(R.string.cancel, null).create().show();
    }

    /**
     * Converts the typed value back to metres by dividing by distanceFactor, updates
     * radiusDegrees, saves the radius as a float and reloads the current mode. Empty or
     * non-numeric text makes parseDouble throw before anything is assigned; the exception is
     * swallowed, so the radius stays as it was.
     */
    public final void onRadiusEntered(EditText et, DialogInterface di, int which) {
        try {
            double miles = Double.parseDouble(et.getText().toString());
            radiusMeters = miles / Aplicacion.instance.settings.distanceFactor;
            radiusDegrees = radiusMeters * 57.29577951308232 / 6371000.;
            SharedPreferences.Editor ed = ProfileUtils.getProfileEditor(Aplicacion.instance.settings.profileName);
            ed.putFloat("wpt_rad", (float) radiusMeters);
            ed.apply();
            LoaderManager.getInstance(this).restartLoader(listMode, buildQueryBundle(), this);
        } catch (Exception e) {
        }
    }

    public final void showListModeDialog() {
        new ListDialogBuilder()
                .show(getActivity(),
                        (dialog, which) -> onListModeSelected(dialog, which),
                        R.array.entries_wpt_mod, getString(R.string.options));
    }

    /**
     * which is used directly as the new mode and loader id, so the dialog entries must be ordered
     * to match ids 0 and 1 in onCreateLoader. The reload goes through ReloadHandler, which
     * restarts at once unless a position event arrived within the last 3 s.
     */
    public final void onListModeSelected(DialogInterface dialog, int which) {
        listMode = which;
        SharedPreferences.Editor ed = ProfileUtils.getProfileEditor(Aplicacion.instance.settings.profileName);
        ed.putInt("wpt_list_mode", which);
        ed.apply();
        reloadHandler.sendEmptyMessage(0);
    }

    /**
     * Loads the stored waypoints inside the box, sorted by distance from the box centre, keeping
     * at most the 100 nearest.
     */
    public static class WptBoundsLoader extends AsyncTaskLoader {

        public final double minY, maxY, minX, maxX;
        public final int type;
        public List result;

        public WptBoundsLoader(Context context, double minY, double maxY, double minX, double maxX, int type) {
            super(context);

            this.maxY = maxY;
            this.minY = minY;
            this.minX = minX;
            this.maxX = maxX;
            this.type = type;
        }

        @Override
        public List loadInBackground() {
            List<Waypoint> wpts = TrackRepository.findInArea(minY, maxY, minX, maxX, -1);

            double latitude = (minY + maxY) / 2;
            double longitude = (minX + maxX) / 2;

            // Each waypoint gets a fresh PositionState whose zoom field holds its haversine
            // distance from the centre; compareByDistance sorts on that value, so this loop must
            // run before the sort.
            for (Waypoint w : wpts) {
                // distance from the centre of the search area to the wpt
                double distance = GeoMath.haversineDistance(
                        latitude,
                        longitude,
                        w.latitude, w.longitude);
                w.position = new PositionState(null);
                w.position.zoom = distance;
            }
            Collections.sort(wpts, WptBoundsLoader::compareByDistance);

            // subList returns a view of the first 100 entries of the sorted list.
            if (wpts.size() > 100) wpts = wpts.subList(0, 100);
            return wpts;
        }

        /**
         * Ascending by the distance stored in position.zoom; both waypoints must already have
         * position set.
         */
        public static int compareByDistance (Waypoint w0, Waypoint w1) {
            return Double.compare(w0.position.zoom, w1.position.zoom);
        }




        /**
         * Routes the framework's delivery through storeResult so the latest result is cached for
         * redelivery.
         */
        @Override
        public void deliverResult(Object data) {
            this.storeResult((List) data);
        }

        /**
         * Caches the results and hands them to the framework only while started; a stopped loader
         * keeps them until onStartLoading. onResultChanged is an empty hook here, so its calls
         * have no effect.
         */
        public void storeResult (List results) {
            if (isReset() && results != null) {
                onResultChanged(results);
            }

            this.result = results;
            if (isStarted()) {
                super.deliverResult(results);
            }

            if (results != null) {
                onResultChanged(results);
            }

        }

        @Override
        public void onCanceled(Object data) {
            this.deliverCanceled((List) data);
        }

        /**
         * Lets the framework handle the cancelled data, then passes it to the empty hook.
         */
        public void deliverCanceled (List cancelledResult) {
            super.onCanceled(cancelledResult);
            onResultChanged(cancelledResult);
        }

        public void onResultChanged (List results) {}

        /**
         * Cancels any running load and forgets the cached result, so the next start loads from
         * scratch.
         */
        @Override
        public void onReset() {
            super.onReset();
            this.onStopLoading();
            if (this.result != null) {
                this.onResultChanged(this.result);
                this.result = null;
            }
        }

        /**
         * Redelivers a cached result at once, then starts a background load only if the content
         * changed or nothing is cached yet.
         */
        @Override
        public void onStartLoading() {
            if (this.result != null) {
                this.storeResult(this.result);
            }

            if (takeContentChanged() || this.result == null) {
                this.forceLoad();
            }

        }

        /**
         * Stopping cancels the load in progress rather than letting it finish.
         */
        @Override
        public void onStopLoading() {
            this.cancelLoad();
        }
    }

    /**
     * Loads the waypoints of the current route from RouteTracker, at most the first 100 in their
     * stored order, or an empty list when there is no route.
     */
    public static class TrackWptLoader extends AsyncTaskLoader {

        public final double lat, lon;
        public List result;

        public TrackWptLoader(Context context, double latitude, double longitude) {
            super(context);
            lat = latitude;
            lon = longitude;
        }

        @Override
        public List loadInBackground() {
            Track track = RouteTracker.getInstance().getCurrentRoute();
            if (track == null) return new ArrayList(0);

            // Copies the waypoints into a new list before trimming it.
            List result = new ArrayList(track.getWaypoints());
            return result.size() > 100 ? result.subList(0, 100) : result;
        }

        /**
         * Same caching and delivery scheme as in WptBoundsLoader.
         */
        @Override
        public void deliverResult(Object data) {
            this.storeResult((List) data);
        }

        public void storeResult (List results) {
            if (isReset() && results != null) {
                onResultChanged(results);
            }

            this.result = results;
            if (isStarted()) {
                super.deliverResult(results);
            }

            if (results != null) {
                onResultChanged(results);
            }

        }

        @Override
        public void onCanceled(Object data) {
            this.deliverCanceled((List) data);
        }

        public void deliverCanceled (List cancelledResult) {
            super.onCanceled(cancelledResult);
            onResultChanged(cancelledResult);
        }

        public void onResultChanged (List results) {}

        @Override
        public void onReset() {
            super.onReset();
            this.onStopLoading();
            if (this.result != null) {
                this.onResultChanged(this.result);
                this.result = null;
            }
        }

        @Override
        public void onStartLoading() {
            if (this.result != null) {
                this.storeResult(this.result);
            }

            if (takeContentChanged() || this.result == null) {
                this.forceLoad();
            }

        }

        @Override
        public void onStopLoading() {
            this.cancelLoad();
        }
    }

    /**
     * An inner class, so getView reads the fragment's current latitude and longitude; distances
     * are recomputed on every bind and so follow position changes between reloads.
     */
    public class WptAdapter extends ArrayAdapter {

        public final LayoutInflater inflater;

        public WptAdapter(Context context) {
            super(context, android.R.layout.simple_list_item_1);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Clears before adding, so null simply empties the list. ArrayAdapter notifies its
         * observers on each change by default.
         */
        public void replaceItems(List wpts) {
            this.clear();
            if (wpts != null) {
                for (Waypoint w : (List<Waypoint>) wpts) {
                    add(w);
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // Reuses the recycled row when one is given, otherwise inflates a new one.
            if (v == null) {
                v = inflater.inflate(R.layout.lista_wpt3, parent, false);
            }

            Waypoint w = (Waypoint) getItem(position);
            String name = "";
            double distance = 0;
            if (w != null) {
                // Names over 15 characters are cut to their first 14 plus an ellipsis, so a
                // 20-character name is shown as 17 characters.
                name = w.getName().length() > 15
                        ? w.getName().substring(0, 14) + "..."
                        : w.getName();


                distance = GeoMath.haversineDistance(latitude, longitude,
                        w.latitude, w.longitude);
            }
            ((TextView) v.findViewById(R.id.Tv_1)).setText(name);
            ((TextView) v.findViewById(R.id.Tv_2)).setText(FormatUtils.formatDistancePrecise(
                    distance));

            return v;
        }
    }

}
