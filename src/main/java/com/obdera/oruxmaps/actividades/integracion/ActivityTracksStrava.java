/*
 * Shows the signed-in user's Strava activities in an endlessly scrolling list, links them to
 * tracks stored on the device, and shows a header with the athlete's combined totals. fetchPage
 * checks the stored login and does one of three things: opens the login screen, refreshes the
 * login, or runs fetchActivities on the background pool. fetchActivities calls the Strava APIs,
 * builds list items and hands them to onActivitiesLoaded on the UI thread, which appends them.
 * Sync sets syncPending and keeps fetching pages until none remain. syncAllTracks then matches
 * unlinked local tracks to activities by start time and start position. The page counter and the
 * loading, hasMorePages and cancelled flags are shared by the fetch, scroll and sync paths.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityTracks;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsIGN.R;
import com.teldarix.stravazpot.activity.api.ActivityAPI;
import com.teldarix.stravazpot.activity.model.Activity;
import com.teldarix.stravazpot.athlete.api.AthleteAPI;
import com.teldarix.stravazpot.athlete.model.Athlete;
import com.teldarix.stravazpot.athlete.model.Stats;
import com.teldarix.stravazpot.athlete.model.Totals;
import com.teldarix.stravazpot.authenticaton.model.LoginData;
import com.teldarix.stravazpot.common.api.StravaConfig;
import com.teldarix.stravazpot.common.api.exception.StravaUnauthorizedException;
import com.teldarix.stravazpot.common.model.Coordinates;
import com.teldarix.stravazpot.common.model.Time;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.zhanghai.android.fastscroll.FastScrollerBuilder;
import unnamed.DialogWrapper;
import unnamed.EventType;
import unnamed.GeoMath;
import unnamed.GeoPoint;
import unnamed.IconUtil;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.MessageDialogFragment;
import unnamed.PolylineCodec;
import unnamed.ResultListener;
import unnamed.StravaAuth;
import unnamed.Track;
import unnamed.TrackDbOps;

public class ActivityTracksStrava extends MiSherlockFragmentActivity {

    /**
     * Refreshes the whole list when a UI_DOWNLOAD_LIST event arrives; it is registered only
     * between onResume and onPause.
     */
    private final ResultListener adapterListener;
    /**
     * Fixed pattern and Locale.US, so activity dates show as digits such as 2021-03-07 whatever
     * the device language.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Local tracks handed over by the calling screen through the application extras; may be null,
     * and every use checks for that.
     */
    private List<ActivityTracks.TrackItem> tracks;
    private RecyclerView recyclerView;
    /**
     * Backs the adapter. It is appended only on the UI thread and copied under its own lock before
     * sync walks it on a background thread.
     */
    private final List<StravaActivityItem> activities = new ArrayList<>();

    private final View.OnClickListener itemClickListener;

    /**
     * Becomes false after a short page or a failed request, which stops both endless scrolling and
     * the sync page loop.
     */
    private boolean hasMorePages = true;
    /**
     * True only while a background fetch is running; it keeps the last visible row from starting a
     * second fetch of the same page.
     */
    private boolean loading = false;
    /**
     * Set when a progress dialog is cancelled; background work checks it and drops its results
     * instead of touching the closing screen.
     */
    private boolean cancelled = false;
    /**
     * Number of the last page requested. Callers pre-increment it, so the first request is page 1.
     */
    private int page = 0;
    /**
     * Marks a sync that is waiting for more pages; each successful page load calls startSync again
     * while it stays true.
     */
    private boolean syncPending;

    /**
     * Filled from the first page load that returns an athlete; the segment and route menu entries
     * need it.
     */
    private Athlete athlete;
    private Stats stats;

    public ActivityTracksStrava() {
        // The lambdas reach recyclerView only when they run, and by then onCreate has assigned it.
        adapterListener = type -> recyclerView.getAdapter().notifyDataSetChanged();
        itemClickListener = v -> onItemClicked(v);
    }

    private void onItemClicked(View v) {
        showItemMenu((StravaActivityItem) v.getTag());
    }

    /**
     * Reuses the current page number without incrementing it, so a page interrupted by login or
     * refresh is fetched again afterwards.
     */
    private void retryFetch() {
        fetchPage(page);
    }

    private void startLogin() {
        StravaAuth.startLoginActivity(this);
    }

    private void refreshLoginThenFetch(LoginData storedLogin) {
        StravaAuth.refreshLogin(this, storedLogin, this::retryFetch);
    }

    private void handleAuthCode(String code) {
        StravaAuth.authorizeInBackground(this, code, this::retryFetch, true);
    }

    /**
     * Fills the profile header only once an athlete is known. Stats are optional, and without them
     * only the name, email and photo are set.
     */
    private void showAthleteHeader() {
        if (athlete != null) {
            final View head_amigo = findViewById(R.id.amigo);
            head_amigo.setVisibility(View.VISIBLE);
            final TextView nombreTv = head_amigo.findViewById(R.id.tv_nombre);
            final TextView emailTv = head_amigo.findViewById(R.id.tv_email);
            final TextView rutasTv = head_amigo.findViewById(R.id.tv_rut);
            final TextView movTimeTv = head_amigo.findViewById(R.id.tv_mov);
            final TextView maxEleTv = head_amigo.findViewById(R.id.tv_ele);
            final TextView longTv = head_amigo.findViewById(R.id.tv_dis);
            final TextView amigosTv = head_amigo.findViewById(R.id.tv_dur);
            final String profileMedium = athlete.getProfileMedium();
            // Only URLs beginning with http are passed to Glide; any other profile value leaves
            // the image as it is.
            if (profileMedium != null && profileMedium.startsWith("http")) {
                ImageView imageView = head_amigo.findViewById(R.id.Foto);
                Glide.with(this).load(profileMedium).into(imageView);
            }
            nombreTv.setText(String.format("%s, %s", athlete.getLastName(), athlete.getFirstName()));
            emailTv.setText(athlete.getEmail());
            if (stats != null) {

                // A missing ride, swim or run total is replaced by an empty Totals, so the sums
                // below can call its getters.
                Totals bike = stats.getAllRideTotals();
                if (bike == null) bike = new Totals();
                Totals swim = stats.getAllSwimTotals();
                if (swim == null) swim = new Totals();
                Totals run = stats.getAllRunTotals();
                if (run == null) run = new Totals();
                // Adds ride, run and swim together; a missing distance, elevation or time counts
                // as 0.
                int count = bike.getCount() + run.getCount() + swim.getCount();
                float distance = (bike.getDistance() == null ? 0 : bike.getDistance().getMeters()) +
                        (swim.getDistance() == null ? 0 : swim.getDistance().getMeters()) +
                        (run.getDistance() == null ? 0 : run.getDistance().getMeters());
                float elevationGain = (bike.getElevationGain() == null ? 0 : bike.getElevationGain().getMeters()) +
                        (run.getElevationGain() == null ? 0 : run.getElevationGain().getMeters()) +
                        (swim.getElevationGain() == null ? 0 : swim.getElevationGain().getMeters());
                int deltaTime = (bike.getElapsedTime() == null ? 0 : bike.getElapsedTime().getSeconds()) +
                        (run.getElapsedTime() == null ? 0 : run.getElapsedTime().getSeconds()) +
                        (swim.getElapsedTime() == null ? 0 : swim.getElapsedTime().getSeconds());
                int movingTime = (bike.getMovingTime() == null ? 0 : bike.getMovingTime().getSeconds()) +
                        (run.getMovingTime() == null ? 0 : run.getMovingTime().getSeconds()) +
                        (swim.getMovingTime() == null ? 0 : swim.getMovingTime().getSeconds());
                rutasTv.setText(String.valueOf(count));
                // Metres are scaled by the user's unit factor; for example, 1234.5 m with a factor
                // of 1 and unit "m" shows as "1,234.50 m" in the fallback locale.
                maxEleTv.setText(String.format(Aplicacion.fallbackLocale, "%,.2f %s",
                        elevationGain * aplicacion.settings.altitudeFactor,
                        aplicacion.settings.altitudeUnit));
                longTv.setText(String.format(Aplicacion.fallbackLocale, "%,.2f %s",
                        distance * aplicacion.settings.distanceFactor,
                        aplicacion.settings.distanceUnit));
                // Seconds are split into hours and leftover minutes; 3725 s gives 3725 / 3600 = 1
                // and (3725 % 3600) / 60 = 2, shown as "01:02 h:m".
                amigosTv.setText(String.format("%02d:%02d h:m", deltaTime / 3600, (deltaTime % 3600) / 60));
                movTimeTv.setText(String.format("%02d:%02d h:m", movingTime / 3600, (movingTime % 3600) / 60));
            }

        }
    }

    private void loadNextPage() {
        fetchPage(++page);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Taken out of the application extras before the started check, so the list is removed
        // from the extras even when the screen closes at once.
        tracks = (List<ActivityTracks.TrackItem>) aplicacion.removeExtra("tracks_list");

        if (finishIfAppNotStarted()) return;
        cancelled = false;
        setContentView(R.layout.strava_tracks_picker);
        recyclerView = findViewById(android.R.id.list);
        new FastScrollerBuilder(recyclerView).useMd2Style().build();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        setActionBar(getString(R.string.strava_act));
        RecyclerView.Adapter adapter = new TracksAdapter(getLayoutInflater());
        recyclerView.setAdapter(adapter);
        // Starts the first load, page 1, as soon as the adapter is attached.
        fetchPage(++page);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 33: result of the Strava login screen
        if (requestCode == 33 && resultCode == RESULT_OK && data != null) {
            final String code = data.getStringExtra("StravaLoginActivity.RESULT_CODE");
            if (code != null) {
                // After authorizing, the pending page is loaded.
                handleAuthCode(code);
            } else {
                safeToast(R.string.error_auth_strava, 3);
                finish();
            }
        } else {
            // Reached for any other request code, for a cancelled login, or when no data came
            // back; the screen shows an auth error and closes.
            safeToast(R.string.error_auth_strava, 3);
            finish();
        }
    }

    /**
     * Needs a stored, unexpired login to fetch. In every other case control leaves through login
     * or refresh, and retryFetch later repeats the same page.
     */
    private void fetchPage(int page) {
        final LoginData storedLogin = StravaAuth.loadStoredLogin(this);
        if (storedLogin == null) startLogin();
        else {
            // The stored expiry is in seconds and is scaled to milliseconds before comparing it
            // with the clock; for example, expires 1700000000 becomes 1700000000000 ms. An expired
            // login with a refresh token is refreshed and then fetches this page. Without a
            // refresh token, or with no stored login at all, the login screen opens instead.
            if (storedLogin.expires * 1000L < System.currentTimeMillis()) {
                if (storedLogin.refreshToken != null) {
                    refreshLoginThenFetch(storedLogin);
                } else {
                    startLogin();
                }
            } else {
                // loading is set only on this path; the login and refresh branches leave it
                // unchanged.
                loading = true;
                // Cancelling this dialog marks the fetch cancelled and closes the screen.
                displayProgressDialog(getString(R.string.conectando_), this::onFetchCancelled, false);
                // Network calls run on the background pool; the result comes back through
                // runOnUiThread.
                Aplicacion.instance.getBackgroundPool().execute(() -> fetchActivities(storedLogin, page));
            }
        }
    }

    /**
     * Closes the screen; the background fetch sees cancelled and skips posting its result.
     */
    private void onFetchCancelled(DialogInterface dialog) {
        cancelled = true;
        finish();
    }

    /**
     * Runs on the UI thread with a fetch result and does nothing if the screen is already gone.
     */
    private void onActivitiesLoaded(boolean error, ArrayList<StravaActivityItem> list, Athlete athlete, Stats stats) {
        if (destroyed || isFinishing()) return;
        dismissProgressDialog();
        loading = false;
        if (error) {
            // An unauthorized reply writes null token fields and a zero expiry through
            // TokenStore.saveToken under this key, then closes the screen.
            TokenStore.saveToken(this, "STRAVA_STATS_PREFERENCES", null, null, 0L, null);
            safeToast(R.string.error_auth_strava, 3);
            finish();
        } else {
            // New items are appended after the ones already shown, so pages pile up in the order
            // they were requested.
            this.activities.addAll(list);
            if (athlete != null) {
                this.stats = stats;
                this.athlete = athlete;
                showAthleteHeader();
            }
            recyclerView.getAdapter().notifyDataSetChanged();
            // Keeps a pending sync moving: startSync either asks for the next page or starts
            // matching once no pages remain.
            if (syncPending) startSync();
        }
    }

    /**
     * Runs on a background thread. It builds API clients from the stored token, loads the athlete
     * and stats on the first call, then loads one page of activities.
     */
    private void fetchActivities(LoginData storedLogin, int page) {
        final StravaConfig config = StravaConfig.withToken(storedLogin.token).build();
        final ActivityAPI activityAPI = new ActivityAPI(config);
        final AthleteAPI athleteAPI = new AthleteAPI(config);
        boolean error = false;
        Athlete remoteAthlete = null;
        Stats stats = null;
        // Skipped once an athlete has been loaded, so later pages make one request instead of
        // three.
        if (athlete == null) {
            try {
                remoteAthlete = athleteAPI.retrieveCurrentAthlete().execute();
                if (remoteAthlete != null) {
                    stats = athleteAPI.getAthleteTotalsAndStats((int) remoteAthlete.getID()).execute();
                }
            } catch (Exception e) {
                // Only an unauthorized failure counts as an error; any other athlete failure is
                // ignored and the page load goes on.
                error = e instanceof StravaUnauthorizedException;
            }
        }

        ArrayList<StravaActivityItem> answer = new ArrayList<>();
        List<Activity> stravaActivities = null;
        try {
            // Asks for activities that started between epoch second 0 and now, 40 per page, for
            // the requested page number.
            stravaActivities = activityAPI.listMyActivities()
                    .before(Time.seconds((int) (System.currentTimeMillis() / 1000)))
                    .after(Time.seconds(0))
                    .inPage(page)
                    .perPage(40)
                    .execute();
        } catch (Exception e) {
            // Any failure ends paging; only an unauthorized reply also sends the screen down the
            // error path.
            safeToast(getString(R.string.error_conecting), 3);
            hasMorePages = false;
            if (e instanceof StravaUnauthorizedException) error = true;
        }
        // Checked before and after building items so nothing is posted after a cancel.
        if (cancelled) return;
        if (stravaActivities != null) {
            // A page with fewer than 40 entries is treated as the last one; for example, 37
            // results set hasMorePages to false.
            if (stravaActivities.size() < 40) hasMorePages = false;
            for (Activity act : stravaActivities) {
                if (act == null) continue;
                StravaActivityItem item = new StravaActivityItem();
                item.activity = act;
                long id = act.getID();
                long uploadID = act.getUploadID();
                // Links the activity to the first local track whose stravaId equals either the
                // activity id or its upload id.
                if (id >= 0 && tracks != null) {
                    for (ActivityTracks.TrackItem t : tracks) {
                        if (id == t.track.stravaId || uploadID == t.track.stravaId) {
                            item.storedTrack = t;
                            break;
                        }
                    }
                }
                // Decodes the summary polyline into a Track for the map preview; an empty decode
                // leaves the item without a track.
                if (act.getMap() != null && act.getMap().getSummaryPolyline() != null) {
                    ArrayList<GeoPoint> points = PolylineCodec.decodePolyline(act.getMap().getSummaryPolyline());
                    if (!points.isEmpty()) {
                        Track track = new Track();
                        track.getCurrent().setPointsWithDistances(points);
                        item.track = track;
                        String ultraLight = PolylineCodec.buildTrackSignature(item.track);
                        // The signature "no_track" drops the preview track; otherwise the
                        // signature is kept with the item.
                        if ("no_track".equals(ultraLight)) {
                            item.track = null;
                        } else {
                            item.encodedTrack = ultraLight;
                        }
                    }
                }
                answer.add(item);
            }

        }
        if (cancelled) return;
        boolean finalError = error;
        Athlete finalRemoteAthlete = remoteAthlete;
        Stats finalStats = stats;
        // Effectively final copies let the lambda carry the results to the UI thread.
        runOnUiThread(() -> onActivitiesLoaded(finalError, answer, finalRemoteAthlete, finalStats));
    }

    /**
     * Opens the detail screen for the activity id and tells it whether a local track is already
     * linked.
     */
    private void openActivityDetail(StravaActivityItem tag, DialogInterface dialog, int which) {
        Intent i = new Intent(this, ActivityStravaActivityDetall.class);
        i.putExtra("cuadrado", false);
        i.putExtra("id", tag.activity.getID());
        i.putExtra("isInDB", tag.storedTrack != null);
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu ids 499, 498 and 555 are handled in onOptionsItemSelected: sync, routes and
        // segments.
        menu.add(0, 499, 0, "").setIcon(IconUtil.getTintedIcon(R.drawable.botones_refresh, aplicacion.settings.iconColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 498, 0, "").setIcon(IconUtil.getTintedIcon(R.drawable.botones_bar_rutas, aplicacion.settings.iconColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 555, 0, "").setIcon(IconUtil.getTintedIcon(R.drawable.botones_new_seg, aplicacion.settings.iconColor))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the same lock as syncAllTracks' snapshot, so a running sync copies either the full
        // list or an empty one.
        synchronized (activities) {
            activities.clear();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case 499: {
                // Sync starts only after the user accepts the explanation dialog.
                MessageDialogFragment dialog = MessageDialogFragment.newInstance(getString(R.string.options), getString(R.string.sync_strava) + "\n\n" + getString(R.string.sync_strava2), true);
                dialog.setAcceptListener(this::startSync);
                dialog.showDialog(getSupportFragmentManager(), "creator", true);
                return true;
            }
            case 555: {
                // Segments and routes need the athlete from the first successful page load; until
                // then only a toast is shown.
                if (athlete == null) safeToast(R.string.no_athlete);
                else startActivity(new Intent(this, ActivitySegmentsStrava.class));
                return true;
            }
            case 498: {
                if (athlete == null) safeToast(R.string.no_athlete);
                else {
                    Intent i = new Intent(this, ActivityRoutesStrava.class);
                    i.putExtra("athlete", athlete.getID());
                    startActivity(i);
                }
                return true;
            }
        }
        return false;
    }

    private void onSyncCancelled(DialogInterface dialog) {
        cancelled = true;
        finish();
    }

    /**
     * Reports how many local tracks are linked, including those linked before, and ends the sync.
     */
    private void onSyncFinished(int count) {
        safeToast(getString(R.string.sync_strava_ok, count), 1);
        syncPending = false;

    }

    /**
     * Runs on a background thread after every page has been loaded. Tracks already linked are
     * counted; the others are compared with each activity on start time, then on start position.
     */
    private void syncAllTracks() {
        int count = 0;
        final List<StravaActivityItem> snapshot;
        synchronized (activities) {
            // Works on a copy so it never reads the shared list while the UI thread changes it.
            snapshot = new ArrayList<>(activities);
        }
        for (ActivityTracks.TrackItem t : tracks != null ? tracks : new ArrayList<ActivityTracks.TrackItem>()) {
            // A positive stravaId means the track is already linked; it is counted and not
            // searched again.
            if (t.track.stravaId > 0) {
                count++;
                continue;
            }
            // search for activity with same start_date and coordinates if it exists
            for (StravaActivityItem a : snapshot) {
                final Date date = a.activity.getStartDate();
                if (date == null) continue;
                // Start times must differ by less than 120000 ms, which is two minutes; 90 s apart
                // matches, 150 s apart does not.
                long delta = Math.abs(t.track.getDate().getTime() - date.getTime());
                if (delta < 120000) { // we assume same time
                    final Coordinates coordinates = a.activity.getStartCoordinates();
                    if (coordinates == null) continue;
                    // check their start coordinates; 999 means unknown, so the stored track is loaded
                    double lat = t.track.lat;
                    double lon = t.track.lon;
                    if (lat == 999.0 || lon == 999.0) {
                        Track loaded = TrackDbOps.loadTrack(t.track.dbId, true, false, false);
                        if (loaded != null) {
                            GeoPoint gp = loaded.getFirstPoint();
                            if (gp != null) {
                                lat = gp.latitude;
                                lon = gp.longitude;
                            }
                        }
                    }
                    // Goes on only if real coordinates were found, either stored on the track or
                    // read from its first loaded point.
                    if (lat < 999.0 && lon < 999.0) {
                        double distanceMt = GeoMath.haversineDistance(coordinates.getLatitude(), coordinates.getLongitude(), lat, lon);
                        // Start points less than 300 m apart confirm the match; the track takes
                        // the activity id and is counted.
                        if (distanceMt < 300) { // if distance < 300m
                            // we associate them in our database
                            t.track.stravaId = a.activity.getID();
                            TrackDbOps.removeTrackFromDb(t.track);
                            count++;
                        }
                    }
                }
            }
            // Checked after each track, so a cancel stops the sync between tracks and clears
            // syncPending.
            if (cancelled) {
                syncPending = false;
                return;
            }
        }
        // The progress dialog is dismissed before the count is posted to the UI thread.
        dismissProgressDialog();
        final int total = count;
        runOnUiThread(() -> onSyncFinished(total));
    }

    /**
     * Asks whether to view the activity; yes opens the detail screen for that item.
     */
    private void showItemMenu(StravaActivityItem tag) {
        new DialogWrapper.DialogBuilder(this)
                .setMessage(R.string.see_in_map)
                .setTitle(R.string.strava_act)
                .setPositiveButton(R.string.yes, (dialog, which) -> openActivityDetail(tag, dialog, which))
                .setNegativeButton(R.string.no, null)
                .create().show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered on pause and registered again on resume, so events only refresh the list
        // while the screen is in front.
        Aplicacion.instance.eventBus.unregister(EventType.UI_DOWNLOAD_LIST, adapterListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the list on resume as well, in case the data changed while the screen was
        // paused.
        recyclerView.getAdapter().notifyDataSetChanged();
        Aplicacion.instance.eventBus.register(EventType.UI_DOWNLOAD_LIST, adapterListener);
    }

    /**
     * Loads every remaining page first; each loaded page calls back here through syncPending until
     * hasMorePages is false, then matching starts in the background.
     */
    private void startSync() {
        syncPending = true;
        if (hasMorePages) fetchPage(++page);
        else {
            displayProgressDialog(getString(R.string.proceso_largo), this::onSyncCancelled, false);
            Aplicacion.instance.getBackgroundPool().execute(this::syncAllTracks);
        }

    }

    /**
     * One list row: the Strava activity, an optional preview track with its signature, and the
     * linked local track when one matched.
     */
    private static class StravaActivityItem {
        private Activity activity;
        private Track track;
        private String encodedTrack;
        @Nullable
        private ActivityTracks.TrackItem storedTrack;
    }

    /**
     * Binds rows straight from activities and starts the next page fetch when the last row is
     * bound.
     */
    private class TracksAdapter extends RecyclerView.Adapter<TracksAdapter.TrackViewHolder> {

        private final LayoutInflater inflater;
        /**
         * Two decimals with grouping for distances and speeds; no decimals for elevations.
         */
        private final String distanceFormat = "%,.2f %s";
        private final String integerFormat = "%.0f %s";

        public TracksAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public void onBindViewHolder(@NonNull TrackViewHolder holder, int position) {
            bindItem(holder, position);
        }

        @Override
        public int getItemCount() {
            return activities.size();
        }


        @NonNull
        @Override
        public TrackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.aw_down_tracklist_strava, parent, false);
            TrackViewHolder holder = new TrackViewHolder(v);
            holder.description = v.findViewById(R.id.tv_desc);
            holder.name = v.findViewById(R.id.tv_name);
            holder.socialIcon = v.findViewById(R.id.im_social);
            holder.date = v.findViewById(R.id.tv_date);
            holder.type = v.findViewById(R.id.tv_tipo);
            holder.elevationGain = v.findViewById(R.id.tv_desnivel_up);
            holder.maxElevation = v.findViewById(R.id.tv_maxalt);
            holder.duration = v.findViewById(R.id.tv_dur);
            holder.movingTime = v.findViewById(R.id.tv_moving_time);
            holder.distance = v.findViewById(R.id.tv_dist);
            holder.avgSpeed = v.findViewById(R.id.tv_avg_speed);
            holder.maxSpeed = v.findViewById(R.id.tv_max_speed);
            holder.avgHeartRate = v.findViewById(R.id.tv_avg_hr);
            holder.calories = v.findViewById(R.id.tv_cal);
            holder.mapImage = v.findViewById(R.id.im_mapa);
            return holder;
        }

        private void bindItem(TrackViewHolder holder, int position) {
            // Each field is set only when the activity supplies it; heart rate and calories are
            // always written.
            final StravaActivityItem item = activities.get(position);
            if (item.activity.getName() != null)
                holder.name.setText(item.activity.getName());
            if (item.activity.getDescription() != null)
                holder.description.setText(item.activity.getDescription());
            if (item.activity.getStartDate() != null)
                holder.date.setText(dateFormat.format(item.activity.getStartDate()));
            // Prefers the sport type and falls back to the general activity type when the sport
            // type is null.
            if (item.activity.getSportType() != null)
                holder.type.setText(item.activity.getSportType().toString());
            else if (item.activity.getType() != null) {
                holder.type.setText(item.activity.getType().toString());
            }
            if (item.activity.getTotalElevationGain() != null)
                holder.elevationGain.setText(String.format(integerFormat, item.activity.getTotalElevationGain().getMeters() * aplicacion.settings.altitudeFactor, aplicacion.settings.altitudeUnit));
            if (item.activity.getElevationHigh() != null)
                holder.maxElevation.setText(String.format(integerFormat, item.activity.getElevationHigh().getMeters() * aplicacion.settings.altitudeFactor, aplicacion.settings.altitudeUnit));
            if (item.activity.getElapsedTime() != null) {
                final int deltaTime = item.activity.getElapsedTime().getSeconds();
                holder.duration.setText(String.format("%02d:%02d h:m", deltaTime / 3600, (deltaTime % 3600) / 60));
            }
            if (item.activity.getMovingTime() != null) {
                final int deltaTime = item.activity.getMovingTime().getSeconds();
                holder.movingTime.setText(String.format(Aplicacion.fallbackLocale, "%02d:%02d h:m",
                        deltaTime / 3600, (deltaTime % 3600) / 60));
            }
            if (item.activity.getDistance() != null) {
                holder.distance.setText(String.format(Aplicacion.fallbackLocale, distanceFormat, item.activity.getDistance().getMeters() * aplicacion.settings.distanceFactor, aplicacion.settings.distanceUnit));
            }
            if (item.activity.getMaxSpeed() != null) {
                holder.maxSpeed.setText(String.format(Aplicacion.fallbackLocale, distanceFormat, aplicacion.settings.speedConverter.scale(item.activity.getMaxSpeed().getMetersPerSecond()), aplicacion.settings.speedUnit));
            }
            if (item.activity.getAverageSpeed() != null) {
                holder.avgSpeed.setText(String.format(Aplicacion.fallbackLocale, distanceFormat, aplicacion.settings.speedConverter.scale(item.activity.getAverageSpeed().getMetersPerSecond()), aplicacion.settings.speedUnit));
            }
            // The casts drop fractions, so an average of 142.7 shows as "142 bpm".
            holder.avgHeartRate.setText(String.format(Aplicacion.fallbackLocale, "%d bpm", (int) item.activity.getAverageHeartRate()));
            holder.calories.setText(String.format(Aplicacion.fallbackLocale, "%d kcal", (int) item.activity.getCalories()));


            // The preview is skipped when the user hides map previews or the item has no track;
            // the image is then made invisible, not gone, so its space is kept.
            if (!aplicacion.settings.hideMapPreviews && item.track != null) {
                holder.mapImage.setVisibility(View.VISIBLE);
                Glide.with(ActivityTracksStrava.this).load(item.track).diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.placeholder)
                        .into(holder.mapImage);
            } else {
                holder.mapImage.setVisibility(View.INVISIBLE);
            }

            // The icon shows only when the activity was matched to a local track during loading.
            if (item.storedTrack != null) {
                holder.socialIcon.setVisibility(View.VISIBLE);
            } else {
                holder.socialIcon.setVisibility(View.GONE);
            }


            holder.itemView.setOnClickListener(itemClickListener);
            // The item travels as the view tag, and onItemClicked reads it back to build the menu.
            holder.itemView.setTag(item);


            // Binding the last row starts the next page, unless a fetch is running or no pages
            // remain.
            if (position == activities.size() - 1 && hasMorePages && !loading) {
                final int nextPage = ++ActivityTracksStrava.this.page;
                ActivityTracksStrava.this.fetchPage(nextPage);
            }


        }

        /**
         * Holds the row views, which onCreateViewHolder looks up once so binding does no view
         * lookups.
         */
        class TrackViewHolder extends RecyclerView.ViewHolder {
            public TextView name;
            public TextView description;
            public ImageView socialIcon;
            public TextView date;
            public TextView type;
            public TextView elevationGain;
            public TextView maxElevation;
            public TextView duration;
            public TextView movingTime;
            public TextView distance;
            public TextView avgHeartRate;
            public TextView calories;
            public TextView avgSpeed;
            public TextView maxSpeed;
            public ImageView mapImage;

            TrackViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }
    }
}
