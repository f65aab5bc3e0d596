/*
 * Shows the user's starred Strava segments in a paged list and can import a chosen segment as a
 * local track. onCreate reads the stored token; if it has expired it is refreshed on the
 * background pool, saved, and the first page loaded, otherwise page 1 loads directly. Each page is
 * fetched on the background pool, where each segment's summary polyline becomes a preview Track,
 * and the items are then appended to the shared items list on the UI thread. Binding the last row
 * requests the next page while more remain. Tapping a row offers to import the segment's streams
 * as a saved track or to open its web page, and an authorization failure clears the stored token
 * and closes the screen.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.teldarix.stravazpot.segment.api.SegmentAPI;
import com.teldarix.stravazpot.segment.model.Segment;
import com.teldarix.stravazpot.stream.api.StreamAPI;
import com.teldarix.stravazpot.stream.model.Stream;
import com.teldarix.stravazpot.stream.model.StreamType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.CancelableTask;
import unnamed.EventType;
import unnamed.GeoMath;
import unnamed.ListDialogBuilder;
import unnamed.MessageDialogFragment;
import unnamed.PolylineCodec;
import unnamed.ResultListener;
import unnamed.Track;
import unnamed.TrackDbOps;
import unnamed.TrackPoint2;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class ActivitySegmentsStrava extends MiSherlockFragmentActivity {

    /**
     * Used only to build the fallback name of a segment that has no name, from fetchStreamAndSave
     * on the background thread.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Starts at 0 and is pre-incremented before every request, so the first request asks for page
     * 1, the next for page 2, and so on.
     */
    private int page;
    /**
     * Built in onCreate from the stored token and replaced after a refresh; every background
     * request reads its token.
     */
    private LoginData login;
    /**
     * Set by any of the three progress-dialog cancel handlers; background work checks it after its
     * network call and then drops its result instead of posting to the UI thread.
     */
    private boolean cancelled;//no realimentar una vez cancelado
    /**
     * True from loadPage until onSegmentsLoaded, so binding the last row cannot start a second
     * page request while one is in flight.
     */
    private boolean loading = false;
    private CancelableTask task;

    private RecyclerView recyclerView;
    private final List<SegmentItem> items = new ArrayList<>();
    /**
     * Cleared when a page returns fewer than 40 segments or its request throws, which stops
     * further automatic paging.
     */
    private boolean hasMore = true;//si este page devuelve menos de 40

    /**
     * Registered in onResume and removed in onPause; it redraws the whole list whenever a
     * DATA_CHANGED event arrives.
     */
    private final ResultListener eventListener = et -> recyclerView.getAdapter().notifyDataSetChanged();

    /**
     * Shows a progress dialog whose cancel closes the screen, then runs the request off the UI
     * thread; the result comes back through onSegmentsLoaded.
     */
    private void loadPage(final int page) {
        loading = true;
        displayProgressDialog(
                getString(R.string.conectando_),
                ActivitySegmentsStrava.this::onLoadCancel,
                false
        );
        Aplicacion.instance.getBackgroundPool().execute(() -> fetchSegments(page));
    }
    /**
     * Same pattern as loadPage, but the background work saves a track and reports back through
     * onImportDone.
     */
    private void importSegment(final String segmentName, final long segmentId) {
        displayProgressDialog(
                getString(R.string.conectando_),
                ActivitySegmentsStrava.this::onImportCancel,
                false
        );
        Aplicacion.instance.getBackgroundPool().execute(() -> fetchStreamAndSave(segmentName, segmentId));
    }

    private final View.OnClickListener itemClickListener = this::onItemClick;
    //////////////////////////////////////////////////////////////////////////
    /////////////////////////    CLICK LISTENER  /////////////////////////
    //////////////////////////////////////////////////////////////////////////
    private void onItemClick(View view) {
        // The tag is the row's SegmentItem, set in bind each time the row is bound.
        final SegmentItem item = (SegmentItem) view.getTag();
        new ListDialogBuilder().show(this,
                (dialog, which) -> onOptionSelected(item, dialog, which),
                R.array.entries_list_strava_seg,
                getString(R.string.options)
        );
    }

    /**
     * Posted from the background thread, so it may run after the screen is already closing; the
     * guard avoids finishing twice.
     */
    private void finishActivity() {
        if (!destroyed && !isFinishing())
            finish();
    }

    /**
     * Used after a token refresh; page goes from 0 to 1 here, so the first load still asks for
     * page 1.
     */
    private void loadNextPage() {
        if (!destroyed && !isFinishing())
            loadPage(++page);
    }

    //////////////////////////////////////////////////////////////////////////
    /////////////////////////////    DIALOG  /////////////////////////////////
    //////////////////////////////////////////////////////////////////////////
    private void onLoadCancel(DialogInterface dialogInterface) {
        cancelled = true;
        finish();
    }

    /**
     * Runs on the background pool: lists one page of 40 starred segments, wraps each in a
     * SegmentItem with an optional preview track, and hands the list to onSegmentsLoaded.
     */
    private void fetchSegments(final int page) {
        final StravaConfig config = StravaConfig.withToken(login.token).build();
        final SegmentAPI api = new SegmentAPI(config);
        final ArrayList<SegmentItem> tmpRoutes = new ArrayList<>();
        List<Segment> segments = null;
        boolean authError = false;
        try {
            segments = api.listMyStarredSegments()
                    .inPage(page)
                    .perPage(40)
                    .execute();
        } catch (Exception e) {
            // Any failure stops paging; segments stays null, so an empty list still reaches the UI
            // thread to close the dialog.
            safeToast(getString(R.string.error_conecting), 3);
            hasMore = false;
            if (e instanceof StravaUnauthorizedException) authError = true;
        }
        // Cancelling the dialog already finished the screen, so nothing is decoded or posted.
        if (cancelled) return;
        Track track;
        if (segments != null) {
            // A full page may mean more follow; e.g. pages of 40 then 12 stop paging after the
            // second request.
            if (segments.size() < 40) hasMore = false;
            for (Segment seg : segments) {
                if (seg == null) continue;

                final SegmentItem segItem = new SegmentItem();
                segItem.segment = seg;

                // Decode polyline if available
                if (seg.getMap() != null && seg.getMap().getSummaryPolyline() != null) {
                    // Segments without a map or summary polyline keep a null track, and their row
                    // hides the image.
                    final ArrayList<TrackPoint2> trackPoints = PolylineCodec
                            .decodePolyline(seg.getMap().getSummaryPolyline());
                    if (!trackPoints.isEmpty()) {
                        track = new Track();
                        track.getCurrent().setPoints(trackPoints);
                        segItem.track = track;
                        final String signature = PolylineCodec.buildTrackSignature(track);
                        // A "no_track" signature means the decoded points give no usable track, so
                        // the preview is dropped and the row shows no map.
                        if ("no_track".equals(signature)) {
                            segItem.track = null;
                        } else {
                            segItem.signature = signature;
                        }
                    }
                }
                tmpRoutes.add(segItem);
            }
        }

        if (cancelled) return;
        // authError is reassigned above, so the lambda needs an effectively final copy.
        final boolean finalAuthError = authError;
        runOnUiThread(() -> onSegmentsLoaded(finalAuthError, tmpRoutes));

    }

    /**
     * Runs on the UI thread; returns early if the screen is already closing, so dialog and list
     * are untouched.
     */
    private void onSegmentsLoaded(boolean authError, List<SegmentItem> tmpRoutes) {
        if (destroyed || isFinishing()) return;

        dismissProgressDialog();
        loading = false;
        if (authError) {
            // Overwrites the stored credentials with empty values and an expiry of 0 before
            // closing the screen.
            TokenStore.saveToken(this, "STRAVA_STATS_PREFERENCES", null, null, 0L, null);
            safeToast(R.string.error_auth_strava, 3);
            finish();
        } else {
            // Pages accumulate; items is changed only here on the UI thread and cleared in
            // onDestroy.
            items.addAll(tmpRoutes);
            recyclerView.getAdapter().notifyDataSetChanged();
        }

    }

    private void onImportCancel(DialogInterface dialogInterface) {
        cancelled = true;
        finish();
    }

    /**
     * Runs on the background pool: downloads the segment's streams, builds points from the
     * latitude/longitude stream, adds altitudes by index, and saves them as a new track.
     */
    private void fetchStreamAndSave(String name, long id) {
        // Empty or null names fall back to the segment string plus an underscore and today's
        // yyyy-MM-dd date.
        String segName = name != null && !name.isEmpty() ? name :
                getString(R.string.segment_str) + "_" + dateFormat.format(new Date());

        final StravaConfig config = StravaConfig.withToken(login.token).build();
        final StreamAPI api = new StreamAPI(config);
        List<Stream> streams = null;
        boolean authError = false;

        try {
            streams = api.getSegmentStreams(id)
                    .forTypes(StreamType.ALTITUDE, StreamType.LATLNG, StreamType.TIME)
                    .execute();
            // Build the points from the latlng stream, with the distance from each point to the next
            TrackPoint2 previous = null;
            List<TrackPoint2> trackPoints = null;
            for (Stream stream : streams) {
                // Only the first latitude/longitude stream is used; the break below leaves the
                // loop after it.
                if (stream.getType() != StreamType.LATLNG) continue;


                //noinspection unchecked
                final List<List<Double>> latLngs =
                        (List<List<Double>>) (List) stream.getData();

                trackPoints = new ArrayList<>();
                for (List<Double> latlng : latLngs) {
                    // The distance from each point to the next is stored on the earlier point, so
                    // the last point keeps the value the constructor gave it.
                    TrackPoint2 trackPoint = new TrackPoint2(latlng.get(1), latlng.get(0), 0, 0);
                    if (previous != null)
                        previous.distance = GeoMath.haversineDistance(previous.latitude, previous.longitude, trackPoint.latitude, trackPoint.longitude);
                    trackPoints.add(trackPoint);
                    previous = trackPoint;
                }
                break;
            }

            // Set elevation on trackpoints by index
            if (trackPoints != null) {
                // Altitudes are matched to points by position; if the altitude stream has more
                // values than there are points, get(i) throws and the outer catch shows the error
                // toast.
                for (Stream stream : streams) {

                    final List<Object> data = stream.getData();
                    if (data == null || data.isEmpty()) continue;
                    switch (stream.getType()) {
                        case ALTITUDE:
                            for (int i = 0; i < data.size(); i++) {
                                final double alt = (Double) data.get(i);
                                trackPoints.get(i).altitude = (float) alt;
                            }
                            break;
                    }
                }
            }
            // No latitude/longitude stream, or an empty one, saves nothing and shows the error
            // toast.
            if (trackPoints != null && !trackPoints.isEmpty()) {
                final Track track = new Track();
                track.setName(segName);
                track.getCurrent().setPointsWithDistances(trackPoints);
                track.accumulateSegments();
                TrackDbOps.saveTrackAndGetId(track);
                safeToast(R.string.import_ok);
            } else {
                safeToast(R.string.error_conecting);
            }
        } catch (Exception e) {
            // Any failure, including in the altitude cast or the save, ends up here; only an
            // unauthorized response marks authError.
            safeToast(getString(R.string.error_conecting), 3);
            if (e instanceof StravaUnauthorizedException) authError = true;
        }

        // A cancelled import leaves the screen finished and does not post back.
        if (cancelled) return;
        final boolean finalAuthError = authError;
        runOnUiThread(() -> onImportDone(finalAuthError));
    }

    /**
     * The success toast was already shown on the background thread; this only closes the dialog
     * and handles an authorization failure.
     */
    private void onImportDone(boolean authError) {
        if (destroyed || isFinishing()) return;
        dismissProgressDialog();
        loading = false;
        if (authError) {
            TokenStore.saveToken(this, "STRAVA_STATS_PREFERENCES", null, null, 0L, null);
            safeToast(R.string.error_auth_strava, 3);
            finish();
        }
    }

    ///////////////////// CREATE AND DESTROY ////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops setup when the application is not started; the rest of onCreate then never runs.
        if (finishIfAppNotStarted()) return;
        cancelled = false;
        setContentView(R.layout.strava_routes_picker);
        recyclerView = findViewById(android.R.id.list);
        new me.zhanghai.android.fastscroll.FastScrollerBuilder(recyclerView).useMd2Style().build();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        setActionBar(getString(R.string.strava_segments));
        recyclerView.setAdapter(new SegmentAdapter(getLayoutInflater()));
        // Load token
        final TokenStore.StoredToken stored = TokenStore.loadToken(this, "STRAVA_STATS_PREFERENCES");
        if (stored != null) {
            // Rebuilds the login from the stored access token, refresh token and expiry.
            login = new LoginData(new Token(stored.accessToken), stored.refreshToken, stored.expiresAt);
        } else {
            login = null;
        }

        if (login == null) {
            safeToast(R.string.error_auth_strava);
            finish();
        } else {
            // expires is in seconds and currentTimeMillis in milliseconds; e.g. expires 100
            // becomes 100000 ms before comparing.
            if (login.expires * 1000L < System.currentTimeMillis()) {
                if (login.refreshToken != null) {
                    refreshToken();
                } else {
                    safeToast(R.string.error_auth_strava);
                    finish();
                }
            } else {
                // Token still valid: page goes from 0 to 1 and the first page loads.
                loadPage(++page);
            }
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the menu has no entries.
        return true;
    }

    /**
     * Shows a cancellable progress dialog, then refreshes the token off the UI thread in
     * doRefreshToken.
     */
    private void refreshToken() {
        displayProgressDialog(
                getString(R.string.conectando_),
                ActivitySegmentsStrava.this::onRefreshCancel,
                false
        );
        Aplicacion.instance.getBackgroundPool().execute(this::doRefreshToken);
    }

    private void onRefreshCancel(DialogInterface dialogInterface) {
        cancelled = true;
        finish();
    }

    /**
     * Runs on the background pool; sends the app's client id (parsed as an int from a string
     * resource) and secret with the refresh token, and any exception leaves result null.
     */
    private void doRefreshToken() {
        LoginResult result = null;
        final AuthenticationConfig config = AuthenticationConfig.create().build();
        final AuthenticationAPI api = new AuthenticationAPI(config);
        try {
            result = api.refreshToken(AppCredentials.with(
                    Integer.parseInt(Aplicacion.instance.getString(R.string.strava_cli)),
                    Aplicacion.instance.getString(R.string.strava_sec))
            ).with(login.refreshToken).execute();
        } catch (Exception ignore) {}

        if (cancelled) return;
        dismissProgressDialog();
        // When the refresh fails, the stored login is left untouched and the activity closes
        // without loading a page.
        if (result != null) {
            login = new LoginData(
                    result.getToken(),
                    result.getRefresh_token(),
                    result.getExpires_at()
            );
        } else {
            safeToast(getString(R.string.error_conecting), 3);
            runOnUiThread(this::finishActivity);
            return;
        }
        if (login == null) {
            safeToast(R.string.error_auth_strava, 3);
            runOnUiThread(this::finishActivity);
            return;
        }

        final String email;
        // The email is taken from the athlete in the result when present, otherwise stored as
        // null.
        if (result != null && result.getAthlete() != null)
            email = result.getAthlete().getEmail();
        else email = null;

        // Persists the new token so later visits can skip the refresh until it expires again.
        TokenStore.saveToken(this, "STRAVA_STATS_PREFERENCES",
                login.token.toString(), login.refreshToken, login.expires, email);
        // Loading starts only after the new token is stored and login is replaced.
        runOnUiThread(ActivitySegmentsStrava.this::loadNextPage);
    }

    @Override
    public void onDestroy() {
        // Clears items so no adapter data outlives the screen.
        if (task != null) task.cancel();
        task = null;
        items.clear();
        super.onDestroy();
    }

    ///////////////    SEGMENT DATA CLASS  //////////////

    static class SegmentItem {
        /**
         * segment holds the listed data; track is the decoded preview, null when absent or
         * unusable; signature is set only alongside a usable track.
         */
        Segment segment;
        Track track;
        String signature;

    }

    //////////////////    RECYCLER ADAPTER  //////////////////////////


    private class SegmentAdapter extends RecyclerView.Adapter<SegmentAdapter.ViewHolder> {

        final LayoutInflater inflater;
        /**
         * Grouping and two decimals; e.g. 1234.5 with unit "m" gives "1,234.50 m" in an English
         * locale.
         */
        final String format = "%,.2f %s";
        public SegmentAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            /**
             * Looked up once in onCreateViewHolder and reused on each rebind.
             */
            TextView name, type, upAlt, maxAlt, minAlt, dist, avgGrade, maxGrade, climbCat, starCount;
            ImageView mapImage;
            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            final ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.aw_segment_list_strava, viewGroup, false));
            final View v = holder.itemView;
            holder.name = v.findViewById(R.id.tv_name);
            holder.type = v.findViewById(R.id.tv_type);
            holder.upAlt = v.findViewById(R.id.tv_up_alt);
            holder.dist = v.findViewById(R.id.tv_dist);
            holder.maxAlt = v.findViewById(R.id.tv_max_alt);
            holder.minAlt = v.findViewById(R.id.tv_min_alt);
            holder.avgGrade = v.findViewById(R.id.tv_avg_grad);
            holder.maxGrade = v.findViewById(R.id.tv_max_grad);
            holder.climbCat = v.findViewById(R.id.tv_clib_cat);
            holder.starCount = v.findViewById(R.id.tv_str_cnt);
            holder.mapImage = v.findViewById(R.id.im_mapa);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            bind(holder, position);
        }

        public void bind(ViewHolder holder, int position) {

            final SegmentItem item = items.get(position);
            // A null name shows an empty label instead of the text "null".
            holder.name.setText(item.segment.getName() != null ? item.segment.getName() : "");
            final String type = item.segment.getActivityType() != null ? item.segment.getActivityType().name() : "";
            holder.type.setText(type);
            // Meters are multiplied by the user's altitude factor and shown with the matching
            // unit; a missing value clears the label, so a recycled row shows no stale text.
            if (item.segment.getTotalElevationGain() != null)
                holder.upAlt.setText(String.format(Aplicacion.fallbackLocale, format, item.segment.getTotalElevationGain().getMeters() * aplicacion.settings.altitudeFactor, aplicacion.settings.altitudeUnit));
            else holder.upAlt.setText("");
            if (item.segment.getElevationHigh() != null)
                holder.maxAlt.setText(String.format(Aplicacion.fallbackLocale, format, item.segment.getElevationHigh().getMeters() * aplicacion.settings.altitudeFactor, aplicacion.settings.altitudeUnit));
            else holder.maxAlt.setText("");
            if (item.segment.getElevationLow() != null)
                holder.minAlt.setText(String.format(Aplicacion.fallbackLocale, format, item.segment.getElevationLow().getMeters() * aplicacion.settings.altitudeFactor, aplicacion.settings.altitudeUnit));
            else holder.minAlt.setText("");
            if (item.segment.getDistance() != null)
                holder.dist.setText(String.format(Aplicacion.fallbackLocale, format, item.segment.getDistance().getMeters() * aplicacion.settings.distanceFactor, aplicacion.settings.distanceUnit));
            else holder.dist.setText("");
            // Climb category and star count are shown as raw numbers.
            holder.climbCat.setText(String.valueOf(item.segment.getClimbCategory()));
            holder.starCount.setText(String.valueOf(item.segment.getStarCount()));
            // Grades are rounded to whole percent; e.g. 5.6 shows as "6 %".
            if (item.segment.getAverageGrade() != null)
                holder.avgGrade.setText(String.format(Aplicacion.fallbackLocale, "%.0f %%", item.segment.getAverageGrade().getValue()));
            else holder.avgGrade.setText("");
            if (item.segment.getMaximumGrade() != null)
                holder.maxGrade.setText(String.format(Aplicacion.fallbackLocale, "%.0f %%", item.segment.getMaximumGrade().getValue()));
            else holder.maxGrade.setText("");

            // Load track image if settings allow and it was decoded before
            if (!aplicacion.settings.hideMaps && item.track != null) {
                holder.mapImage.setVisibility(View.VISIBLE);
                com.bumptech.glide.Glide.with(ActivitySegmentsStrava.this).load(item.track)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.placeholder)
                        .into(holder.mapImage);
            } else {
                // INVISIBLE keeps the image's space so rows keep the same layout.
                holder.mapImage.setVisibility(View.INVISIBLE);
            }

            holder.itemView.setOnClickListener(itemClickListener);
            // onItemClick reads this tag to know which segment was tapped.
            holder.itemView.setTag(item);
            // Binding the last row loads the next page; the loading flag stops rebinding of the
            // same row from sending repeat requests.
            if (position == items.size() - 1 && hasMore && !loading) {
                loadPage(++page);
            }
        }
    }

    private void onOptionSelected(SegmentItem item, DialogInterface dialog, int which) {
        // which is the index in R.array.entries_list_strava_seg: 0 asks for confirmation, then
        // imports; 1 opens the segment's web page.
        switch (which) {
            case 0: {
                final MessageDialogFragment dialogFragment = MessageDialogFragment.newInstanceFromResources(
                        R.string.options, R.string.import_strava, true
                );
                dialogFragment.setAcceptListener(() -> startImport(item));
                dialogFragment.showDialog(getSupportFragmentManager(), "creator", true);
                break;
            }
            case 1:
                try {
                    // Builds the segment's web page address from its id; with no app to open it,
                    // the tap does nothing.
                    String cmdLink = "https://www.strava.com/segments/" + item.segment.getID();
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(cmdLink)));
                } catch (ActivityNotFoundException ignored) {}
                break;
        }
    }

    private void startImport(SegmentItem item) {
        importSegment(item.segment.getName(), item.segment.getID());
    }

    ////////////////  MENU  ///////////////////////////

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume so the listener is only registered while the screen is in the
        // foreground.
        Aplicacion.instance.eventBus.removeListener(EventType.DATA_CHANGED, eventListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the list on return, since DATA_CHANGED events are not received while paused.
        recyclerView.getAdapter().notifyDataSetChanged();
        Aplicacion.instance.eventBus.addListener(EventType.DATA_CHANGED, eventListener);
    }

    @Override
    public void manageHandlerMessage(Message msg) {
        // nothing done
    }
}
