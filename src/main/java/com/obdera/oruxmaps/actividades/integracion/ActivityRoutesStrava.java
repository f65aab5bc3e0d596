/*
 * Lists the athlete's Strava routes page by page and imports a chosen route as GPX into the track
 * database. onCreate loads the stored token. If the token has expired, refreshToken renews it
 * before the first page loads; otherwise page 1 loads at once. Each page of 40 routes is fetched
 * on the background pool, and each route's summary polyline is decoded into a thumbnail track. The
 * page is then appended on the UI thread, and binding the last row requests the next page while
 * hasMore is set and no fetch is running. Tapping a row confirms, then downloads, imports and
 * saves the route. An unauthorized reply wipes the stored token and closes the screen. The
 * cancelled flag set by the progress dialogs keeps late background results from reaching the UI.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsIGN.R;
import com.teldarix.stravazpot.authenticaton.api.AuthenticationAPI;
import com.teldarix.stravazpot.authenticaton.model.AppCredentials;
import com.teldarix.stravazpot.authenticaton.model.LoginData;
import com.teldarix.stravazpot.authenticaton.model.LoginResult;
import com.teldarix.stravazpot.authenticaton.model.Token;
import com.teldarix.stravazpot.common.api.AuthenticationConfig;
import com.teldarix.stravazpot.common.api.StravaConfig;
import com.teldarix.stravazpot.common.api.exception.StravaUnauthorizedException;
import com.teldarix.stravazpot.route.api.RouteAPI;
import com.teldarix.stravazpot.route.model.Route;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.zhanghai.android.fastscroll.FastScrollerBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.EventType;
import unnamed.MessageDialogFragment;
import unnamed.PolylineCodec;
import unnamed.ResultListener;
import unnamed.CancelableTask;
import unnamed.Track;
import unnamed.TrackDbOps;
import unnamed.TrackImport;

public class ActivityRoutesStrava extends MiSherlockFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(finishIfAppNotStarted()) {
            return;
        }
        // Cleared on each creation; every progress-dialog cancel sets it so that background work
        // returns without touching the UI.
        cancelled = false;
        setContentView(R.layout.strava_routes_picker);
        routeList = findViewById(android.R.id.list);
        new FastScrollerBuilder(routeList).useMd2Style().build();
        routeList.setLayoutManager(new LinearLayoutManager(this));
        setActionBar(getString(R.string.strava_routes));
        // The adapter starts empty and reads the shared routes list, which onRoutesLoaded fills.
        routeList.setAdapter(new RouteAdapter(getLayoutInflater()));
        TokenStore.StoredToken stravaTokenData = TokenStore.loadToken(this, "STRAVA_STATS_PREFERENCES");
        if(stravaTokenData!=null) {
            loginData = new LoginData(new Token(stravaTokenData.accessToken), stravaTokenData.refreshToken, stravaTokenData.expiresAt);
        } else {
            loginData = null;
        }
        if(loginData==null) {
            safeToast(R.string.error_auth_strava);
            finish();
        } else {
            // expires is in epoch seconds, hence the *1000, e.g. expires 100 becomes 100000 ms; an
            // expired token is refreshed only when a refresh token exists.
            if((loginData.expires*1000L) < System.currentTimeMillis()) {
                if(loginData.refreshToken!=null) {
                    refreshStravaToken();
                } else {
                    safeToast(R.string.error_auth_strava);
                    finish();
                }
            } else {
                // page starts at 0, so the first request is for page 1.
                loadRoutesPage(++page);
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {
        CancelableTask task = this.activeTask;
        if (task != null) {
            task.cancel();
        }
        this.activeTask = null;
        routes.clear();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is registered only while resumed; rows read the unit factors and thumbnail
        // setting at bind time, so a preference change just rebinds them.
        Aplicacion.instance.eventBus.unregister(EventType.EVENT_PREFERENCES_CHANGED, adapterRefresher);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on resume picks up settings changed while the screen was paused.
        routeList.getAdapter().notifyDataSetChanged();
        Aplicacion.instance.eventBus.register(EventType.EVENT_PREFERENCES_CHANGED, adapterRefresher);
    }

    @Override
    public void manageHandlerMessage(Message msg) {
    }

    private CancelableTask activeTask;
    private LoginData loginData;
    private RecyclerView routeList;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Last page requested; it is pre-incremented before each request.
     */
    private int page;
    private final List<RouteItem> routes = new ArrayList<>();
    /**
     * fetching stops overlapping page requests. hasMore goes false after a short page or any fetch
     * error, which ends paging.
     */
    private boolean fetching;
    private boolean cancelled;
    private boolean hasMore = true;
    private final ResultListener adapterRefresher = new ResultListener() {
        @Override
        public void onResult(EventType event) {
            routeList.getAdapter().notifyDataSetChanged();
        }
    };

    public class RouteAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        /**
         * Grouped number with two decimals, then the unit, e.g. 1234.5 with "m" gives 1,234.50 m
         * where the locale groups with commas.
         */
        private final String distanceFormat = "%,.2f %s";
        private final SparseIntArray idCache;
        public class RouteViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public TextView dateView;
            public TextView descriptionView;
            public TextView elevationView;
            public TextView distanceView;
            public TextView typeView;
            public TextView movingTimeView;
            public ImageView mapImageView;
            public RouteViewHolder(View view) {
                super(view);
            }
        }

        RouteAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            this.idCache = new SparseIntArray();
        }

        @Override
        public int getItemCount() {
            return routes.size();
        }

        @Override
        public RouteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final RouteViewHolder holder = new RouteViewHolder(inflater.inflate(R.layout.aw_down_routelist_strava, parent, false));
            View view = holder.itemView;
            holder.descriptionView = view.findViewById(R.id.tv_desc);
            holder.nameView = view.findViewById(R.id.tv_name);
            holder.dateView = view.findViewById(R.id.tv_date);
            holder.typeView = view.findViewById(R.id.tv_tipo);
            holder.elevationView = view.findViewById(R.id.tv_desnivel_up);
            holder.movingTimeView = view.findViewById(R.id.tv_moving_time);
            holder.distanceView = view.findViewById(R.id.tv_dist);
            holder.mapImageView = view.findViewById(R.id.im_mapa);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRow((RouteViewHolder) holder, position);
        }

        private void bindRow(RouteViewHolder holder, int position) {
            RouteItem wrapper = routes.get(position);
            if (wrapper.route.getName() != null) {
                holder.nameView.setText(wrapper.route.getName());
            }
            if (wrapper.route.getDescription() != null) {
                holder.descriptionView.setText(wrapper.route.getDescription());
            }
            // Route timestamps are in seconds; format needs milliseconds.
            holder.dateView.setText(dateFormat.format(wrapper.route.getTimestamp()*1000L));
            // Builds "type/subtype", omitting either side when null, e.g. type A with no subtype
            // gives "A/".
            String type = (wrapper.route.getType()!=null?wrapper.route.getType().name()+"/":"") + (wrapper.route.getSubtype()!=null?wrapper.route.getSubtype().name():"");
            holder.typeView.setText(type);
            if(wrapper.route.getElevationGain()!=null) {
                // Elevation gain is converted from meters with the user's altitude factor and
                // labelled with the matching unit.
                holder.elevationView.setText(String.format(Aplicacion.fallbackLocale, distanceFormat,
                        wrapper.route.getElevationGain().getMeters() * aplicacion.settings.altitudeFactor,
                        aplicacion.settings.altitudeUnit));
            }
            if(wrapper.route.getEstimatedMovingTime() > 0) {
                long movingTime = wrapper.route.getEstimatedMovingTime();
                // e.g. 5000 s gives hours 1 and minutes (5000-3600)/60 = 23, shown as "01:23 h:m";
                // leftover seconds are dropped.
                long hours = movingTime / 3600;
                long minutes = (movingTime - hours * 3600)/60;
                holder.movingTimeView.setText(String.format(Aplicacion.fallbackLocale, "%02d:%02d h:m", hours, minutes));
            }
            if(wrapper.route.getDistance()!=null) {
                holder.distanceView.setText(String.format(Aplicacion.fallbackLocale, distanceFormat,
                        wrapper.route.getDistance().getMeters() * aplicacion.settings.distanceFactor,
                        aplicacion.settings.distanceUnit));
            }
            // A thumbnail needs both the setting enabled and a track built from the route's
            // polyline; otherwise the slot stays INVISIBLE and keeps its space.
            if(!aplicacion.settings.hideTrackThumbnails && wrapper.track!=null) {
                holder.mapImageView.setVisibility(View.VISIBLE);
                Glide.with(ActivityRoutesStrava.this)
                        .load(wrapper.track)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.placeholder)
                        .into(holder.mapImageView);
            } else {
                holder.mapImageView.setVisibility(View.INVISIBLE);
            }

            holder.itemView.setOnClickListener(itemClickListener);
            // The tag carries the RouteItem to showImportMenu when the row is tapped.
            holder.itemView.setTag(wrapper);
            // reaching the last row loads the next page
            if (position == getItemCount()-1 && hasMore && !fetching) {
                // Because fetching is set inside loadRoutesPage, rebinding the last row while a
                // request is in flight does not ask again.
                loadRoutesPage(++page);
            }
        }
    }

    private final View.OnClickListener itemClickListener = this::showImportMenu;

    private void loadRoutesPage(int pageToLoad) {
        // Set on the UI thread before the background request; only onRoutesLoaded clears it, and
        // only while the activity is alive.
        fetching = true;
        displayProgressDialog(getString(R.string.conectando_), this::onFetchCancelled, false);
        Aplicacion.instance.getBackgroundPool().execute(() -> fetchRoutes(pageToLoad));
    }

    private void fetchRoutes(int pageToLoad) {
        // Reads loginData at run time, so a page fetched after a refresh uses the renewed token.
        StravaConfig stravaConfig = StravaConfig.withToken(loginData.token).build();
        RouteAPI routeAPI = new RouteAPI(stravaConfig);
        List<Route> fetchedRoutes = null;
        boolean authFailed = false;
        ArrayList<RouteItem> pendingRoutes = new ArrayList<>();
        try {
            // The athlete id comes from the launching intent, defaulting to 0, and each page holds
            // up to 40 routes.
            fetchedRoutes = routeAPI.listRoutes(getIntent().getLongExtra("athlete", 0))
                    .inPage(pageToLoad)
                    .perPage(40)
                    .execute();
        } catch (Exception e) {
            // Any failure ends paging; only an unauthorized error also clears the stored login
            // later.
            safeToast(getString(R.string.error_conecting), 3);
            hasMore = false;
            if(e instanceof StravaUnauthorizedException) {
                authFailed = true;
            }
        }
        // Checked after the network call and again after decoding, so a cancel during either step
        // drops the page.
        if(cancelled) {
            return;
        }
        if(fetchedRoutes !=null) {
            // A short page means no more pages, e.g. 40 routes lead to another request but 17 do
            // not.
            if(fetchedRoutes.size()<40) {
                hasMore = false;
            }
            for(Route r : fetchedRoutes) {
                if(r==null) {
                    continue;
                }
                RouteItem ri = new RouteItem();
                ri.route = r;
                if(ri.route.getMap()!=null && ri.route.getMap().getSummaryPolyline()!=null) {
                    String encodedPolyline = ri.route.getMap().getSummaryPolyline();
                    // The decoded points give the row its thumbnail track; routes without a map or
                    // polyline keep a null track.
                    ArrayList positions = PolylineCodec.decodePolyline(encodedPolyline);
                    if(!positions.isEmpty()) {
                        Track t = new Track();
                        t.getCurrent().setPointsWithDistances(positions);
                        ri.track = t;
                        String key = PolylineCodec.buildTrackSignature(t);
                        // A "no_track" signature means the thumbnail is dropped and trackSummary
                        // stays null.
                        if("no_track".equals(key)) {
                            ri.track = null;
                        } else {
                            ri.trackSummary = key;
                        }
                    }
                }
                pendingRoutes.add(ri);
            }
        }
        if(cancelled) {
            return;
        }
        // The lambda needs an effectively final copy of the flag.
        boolean finalAuthFailed = authFailed;
        runOnUiThread(() -> onRoutesLoaded(finalAuthFailed, pendingRoutes));
    }

    private void onRoutesLoaded(boolean authFailed, ArrayList<RouteItem> pendingRoutes) {
        // Results reaching a closed activity are ignored, which leaves fetching true.
        if(!destroyed && !isFinishing()) {
            dismissProgressDialog();
            fetching = false;
            if (authFailed) {
                // Overwrites the stored Strava token with empty values, so the bad login is not
                // reused.
                TokenStore.saveToken(this, "STRAVA_STATS_PREFERENCES", null, null, 0L, null);
                safeToast(R.string.error_auth_strava, 3);
                finish();
                return;
            }
            // Pages are appended in arrival order. If the list is still empty after a fetch,
            // including a failed first fetch, the screen closes.
            routes.addAll(pendingRoutes);
            routeList.getAdapter().notifyDataSetChanged();
            if(routes.isEmpty()) {
                safeToast(R.string.no_routes_found);
                finish();
            }
        }
    }

    private void onFetchCancelled(DialogInterface dialog) {
        cancelled = true;
        finish();
    }

    private void onDownloadCancelled(DialogInterface dialog) {
        cancelled = true;
        finish();
    }

    private void onDownloadFinished(boolean authFailed) {
        if(!destroyed && !isFinishing()) {
            dismissProgressDialog();
            if (authFailed) {
                TokenStore.saveToken(this, "STRAVA_STATS_PREFERENCES", null, null, 0L, null);
                safeToast(R.string.error_auth_strava, 3);
                finish();
            }
        }
    }

    private void downloadRouteFile(String name, long id) {
        if (name != null) {
            // Keeps only the last path component of the route name, e.g. "a/b.gpx" becomes
            // "b.gpx", so the file stays inside the temp dir.
            name = new File(name).getName();
        }
        if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            // Empty, "." and ".." names get a default name built from the route word, today's date
            // and ".gpx".
            name = getString(R.string.ruta) + "_" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".gpx";
        }
        StravaConfig stravaConfig = StravaConfig.withToken(loginData.token).build();
        RouteAPI routeAPI = new RouteAPI(stravaConfig);
        boolean authFailed = false;
        File out = new File(aplicacion.getTempDir(), name);
        File resultFile = null;
        try {
            // Downloads into the temp dir, then imports every track in the file and saves each to
            // the database; the finally block deletes the downloaded file in every case.
            resultFile = routeAPI.downloadRoute(id, out.getAbsolutePath()).execute();
            if (resultFile != null && resultFile.exists()) {
                ArrayList<Track> tracks = TrackImport.loadTrackFromPath(resultFile.getAbsolutePath(), ".gpx", null);
                if (!tracks.isEmpty()) {
                    for (Track t : tracks) {
                        TrackDbOps.saveTrackAndGetId(t);
                    }
                    safeToast(R.string.import_ok);
                } else {
                    safeToast(R.string.error_conecting);
                }
            }
        } catch (Exception e) {
            safeToast(getString(R.string.error_conecting), 3);
            if(e instanceof StravaUnauthorizedException) {
                authFailed = true;
            }
        } finally {
            if (resultFile != null) {
                resultFile.delete();
            }
        }
        // A cancel skips only the UI callback; tracks imported before it stay saved.
        if(cancelled) {
            return;
        }
        boolean finalAuthFailed = authFailed;
        runOnUiThread(() -> onDownloadFinished(finalAuthFailed));
    }

    private void downloadRoute(String name, long id) {
        displayProgressDialog(getString(R.string.conectando_), this::onDownloadCancelled, false);
        Aplicacion.instance.getBackgroundPool().execute(() -> downloadRouteFile(name, id));
    }

    private void importRoute(RouteItem item) {
        // The route's name becomes the downloaded file's name after the checks in
        // downloadRouteFile.
        downloadRoute(item.route.getName(), item.route.getID());
    }

    private void showImportMenu(View v) {
        RouteItem wrapper = (RouteItem)v.getTag();
        MessageDialogFragment mdf = MessageDialogFragment.newInstanceFromResources(R.string.options, R.string.import_strava, true);
        // Importing starts only when the user accepts the confirmation dialog.
        mdf.setAcceptListener(()-> importRoute(wrapper));
        mdf.showDialog(getSupportFragmentManager(), "creator", true);
    }

    private void refreshStravaToken() {
        displayProgressDialog(getString(R.string.conectando_), this::onRefreshCancelled, false);
        Aplicacion.instance.getBackgroundPool().execute(this::refreshToken);
    }

    private void onRefreshCancelled(DialogInterface dialog) {
        cancelled = true;
        finish();
    }

    private void onRefreshFailed() {
        if(!destroyed && !isFinishing()) {
            finish();
        }
    }

    private void onRefreshSucceeded() {
        if(!destroyed && !isFinishing()) {
            loadRoutesPage(++page);
        }
    }

    private void refreshToken() {
        AuthenticationConfig config = AuthenticationConfig.create().build();
        AuthenticationAPI apiAuthentication = new AuthenticationAPI(config);
        LoginResult loginResult = null;
        try {
            // The client id string resource must parse as an int; any failure here is swallowed
            // and leaves loginResult null, which is treated as a failed refresh.
            loginResult = apiAuthentication.refreshToken(AppCredentials.with(
                            Integer.parseInt(Aplicacion.instance.getString(R.string.strava_cli)),
                            Aplicacion.instance.getString(R.string.strava_sec)))
                    .with(loginData.refreshToken)
                    .execute();
        } catch (Exception ignored) {
        }
        if(cancelled) {
            return;
        }
        dismissProgressDialog();
        if(loginResult!=null) {
            // Replaces loginData before the page load that onRefreshSucceeded starts, so that
            // request uses the new token.
            loginData = new LoginData(loginResult.getToken(), loginResult.getRefresh_token(), loginResult.getExpires_at());
        }
        if(loginResult==null) {
            safeToast(R.string.error_auth_strava, 3);
            runOnUiThread(this::onRefreshFailed);
        } else {
            String athleteName = null;
            if(loginResult!=null && loginResult.getAthlete()!=null) {
                athleteName = loginResult.getAthlete().getEmail();
            }
            // Persists the new token, refresh token and expiry; the athlete's email, when present,
            // is stored in the user-name slot.
            TokenStore.saveToken(this, "STRAVA_STATS_PREFERENCES", loginData.token.toString(), loginData.refreshToken, loginData.expires, athleteName);
            runOnUiThread(this::onRefreshSucceeded);
        }
    }

    /**
     * One list row: the Strava route, the thumbnail track decoded from its polyline (null when
     * absent) and that track's signature.
     */
    public static class RouteItem {
        public Route route;
        public Track track;
        public String trackSummary;
    }
}
