/*
 * Lists the signed-in user's tracks from a remote server and lets each one be imported into the
 * local track database or shared. onCreate reads the incoming track ids and the last location,
 * builds the RecyclerView, then loadProfile starts a chain of server requests whose replies come
 * back through handler into manageHandlerMessage. The mode field tells that method which reply to
 * expect, moving from SICAMI to MYDATA to TRACKS and then to NONE. Tapping a row opens option
 * dialogs. Importing downloads a KMZ to a temp file, then copies, parses and saves it on a
 * CancelableTask before marking the row imported.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.DialogInterface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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

import com.bumptech.glide.Glide;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.integracion.multitrack2.SearchTracksMessageHandler;
import com.obdera.oruxmaps.workers.SicamiSyncWorker;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import me.zhanghai.android.fastscroll.FastScrollerBuilder;
import unnamed.BitmapUtils;
import unnamed.CancelableTask;
import unnamed.DialogWrapper;
import unnamed.EventType;
import unnamed.FileDownloader;
import unnamed.FriendParser;
import unnamed.IconUtil;
import unnamed.ListDialogBuilder;
import unnamed.OruxMapsApi;
import unnamed.PermissionHelper;
import unnamed.RideSummary;
import unnamed.ResultListener;
import unnamed.SafFileHelper;
import unnamed.CredentialsStore;
import unnamed.ApiResponseParser;
import unnamed.ShareUtils;
import unnamed.Track;
import unnamed.TrackDbOps;
import unnamed.TrackImport;
import unnamed.TrackTypes;
import unnamed.Waypoint;
import unnamed.WptFolders;
import unnamed.GpsTracker;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class ActivityOruxMapsTracks extends MiSherlockFragmentActivity {
    /**
     * These action codes are only compared inside handleMenuAction, so they only need to be
     * distinct from each other.
     */
    private static final int OM_ACTION_TRACK_IMPORT_LOCATION = 2244;
    private static final int OM_ACTION_TRACK_OPTIONS = 99;
    private static final int OM_ACTION_TRACK_OPTIONS_DETAIL = 100;
    private static final int OM_ACTION_TRACK_IMPORT = 109;
    /**
     * lat and lon hold the best last fix read in onCreate. With no fix they stay 0, and
     * shareCurrentLocation still sends them as they are.
     */
    public double lat, lon;
    public String route;
    /**
     * trackIds and trackDatabase are parallel intent arrays: trackIds[i] is a server id and
     * trackDatabase[i] is its local id. manageHandlerMessage reads both with the same i, so
     * trackDatabase must be at least as long as trackIds.
     */
    public long[] trackIds;
    public long[] trackDatabase;

    public OruxMapsApi OruxMapsApi;

    /**
     * Each request method sets mode before it sends, so manageHandlerMessage parses the reply as
     * the matching type. In NONE, that method ignores a response.
     */
    public Mode mode = Mode.NONE;
    public final Handler handler = new ActivityHandler(this);
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    public RecyclerView list;
    /**
     * The adapter reads tracks on every bind. manageHandlerMessage replaces its contents and then
     * calls notifyDataSetChanged, so the two stay in step.
     */
    public final ArrayList<SearchTracksMessageHandler.TrackSearched> tracks = new ArrayList<>();
    /**
     * selected is set by onItemClick and read later by the dialog callbacks and by
     * downloadTrackFile, which needs it to be non-null.
     */
    public SearchTracksMessageHandler.TrackSearched selected;

    public enum Mode {
        MYDATA, TRACKS, NONE, SICAMI;
    }

    /**
     * All rows share one listener, and the row's track is recovered from the view tag set in
     * onBindViewHolder.
     */
    public final View.OnClickListener clickListener = this::onItemClick;

    public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.ViewHolder> {
        public final LayoutInflater inflater;

        public TrackAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The child views are looked up once per inflated row and kept in the holder, so
            // binding a recycled row does no findViewById work.
            View view = inflater.inflate(R.layout.aw_down_tracklist, parent, false);
            ViewHolder holder = new ViewHolder(view);
            holder.user = view.findViewById(R.id.tv_user);
            holder.name = view.findViewById(R.id.tv_name);
            holder.duration = view.findViewById(R.id.tv_dur);
            holder.difficulty = view.findViewById(R.id.tv_dificultad);
            holder.rate = view.findViewById(R.id.tv_rate);
            holder.typeIcon = view.findViewById(R.id.iv_type2);
            holder.elevationUp = view.findViewById(R.id.tv_desnivel_up);
            holder.created = view.findViewById(R.id.tv_creada);
            holder.distance = view.findViewById(R.id.tv_dist);
            holder.city = view.findViewById(R.id.tv_ciudad);
            holder.sites = view.findViewById(R.id.tv_sitios);
            holder.mapImage = view.findViewById(R.id.im_mapa);
            holder.socialIcon = view.findViewById(R.id.im_social);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            SearchTracksMessageHandler.TrackSearched tr = tracks.get(position);
            holder.user.setVisibility(View.GONE);
            holder.name.setText(tr.name);
            if (tr.imported) {
                holder.socialIcon.setVisibility(View.VISIBLE);
                holder.socialIcon.setImageResource(aplicacion.settings.alternativeIcons ? R.drawable.maps_onlinex : R.drawable.maps_online);
            } else
                holder.socialIcon.setVisibility(View.GONE);

            // timeTotal is in seconds and integer division drops leftover seconds; for example,
            // 5430 gives 5430/3600=1 and (5430-3600)/60=30, shown as "01:30 h:m".
            holder.duration.setText(String.format(Aplicacion.fallbackLocale, "%02d:%02d h:m", tr.timeTotal / 3600, (tr.timeTotal - ((tr.timeTotal / 3600) * 3600)) / 60));

            // difficulty indexes the string array directly, so a value outside the array's range
            // throws here.
            holder.difficulty.setText(getResources().getStringArray(R.array.entries_list_difficult)[tr.difficulty]);

            holder.rate.setText(String.format(Aplicacion.fallbackLocale, "%.2f (%d %s)", tr.rate, tr.rateCount, getString(R.string.om_comentarios)));
            holder.typeIcon.setImageDrawable(TrackTypes.getIcon(tr.type, aplicacion.settings.typeIconStyle));
            holder.typeIcon.setTag(tr.type);
            holder.typeIcon.setOnClickListener(this::onTypeClick);

            // created is in seconds since the epoch; the 1000L factor turns it into milliseconds
            // in long arithmetic, which avoids int overflow.
            holder.created.setText(dateFormat.format(new Date(tr.created * 1000L)));

            holder.distance.setText(String.format(Aplicacion.fallbackLocale, "%.2f %s", (tr.distanceTotal * Aplicacion.instance.settings.distanceFactor), Aplicacion.instance.settings.distanceUnit));

            holder.elevationUp.setText(String.format(Aplicacion.fallbackLocale, "%.2f %s", (tr.altGain * Aplicacion.instance.settings.altitudeFactor), Aplicacion.instance.settings.altitudeUnit));

            holder.city.setText(tr.city);
            holder.sites.setText(String.valueOf(tr.waypoints));
            // The map image loads only when the setting allows it and a URL exists. INVISIBLE
            // keeps the row's layout space, and DiskCacheStrategy.NONE stops Glide from caching
            // the image on disk.
            if (!aplicacion.settings.noMapImages && (tr.mapImageUrl != null)) {
                holder.mapImage.setVisibility(View.VISIBLE);
                Glide.with(ActivityOruxMapsTracks.this)
                        .load(tr.mapImageUrl)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.placeholder)
                        .into(holder.mapImage);
            } else
                holder.mapImage.setVisibility(View.INVISIBLE);

            // Holders are recycled, so the tag is reset on each bind to point at the track now
            // shown.
            holder.itemView.setOnClickListener(clickListener);
            holder.itemView.setTag(tr);
        }

        private void onTypeClick(View v) {
            // The tag holds the track type id set in onBindViewHolder, unboxed from Integer here.
            String toa = TrackTypes.getNameById(((Integer) v.getTag()));
            safeToast(toa, 4);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView user, name, duration, difficulty, rate, elevationUp, created, distance, city, sites;
            public ImageView mapImage, typeIcon, socialIcon;

            public ViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    private void onItemClick(View v) {
        // Rows already imported get the detail dialog; all other rows go through the search
        // options.
        selected = (SearchTracksMessageHandler.TrackSearched) v.getTag();
        handleMenuAction(selected.imported ? OM_ACTION_TRACK_OPTIONS_DETAIL : OM_ACTION_TRACK_OPTIONS);
    }


    private void handleMenuAction(int action) {
        // All menu and row actions are dispatched here by their action code.
        if (action == OM_ACTION_TRACK_IMPORT_LOCATION) {
            shareCurrentLocation();
        } else if (action == OM_ACTION_TRACK_OPTIONS) {
            // A selected row that already has a non-negative localId is shared at once with the
            // "nothing" action. Otherwise the user picks from the search options list.
            if ((selected != null) && (selected.localId >= 0L))
                shareTrack(selected.id, "nothing");
            else
                new ListDialogBuilder().showWithResource(this, this::onSearchOptionSelected, R.array.entries_list_search_tracks, getString(R.string.options));
        } else if (action == OM_ACTION_TRACK_OPTIONS_DETAIL) {
            new ListDialogBuilder().showWithItems(this, this::onDetailOptionSelected, new String[]{getString(R.string.track_detail)}, getString(R.string.options));
        } else if (action == OM_ACTION_TRACK_IMPORT) {
            // Only the Yes button starts the sync; No passes a null listener and simply closes the
            // dialog.
            new DialogWrapper.DialogBuilder(this).setTheme(3)
                    .setTitle(R.string.auto_sync_sic)
                    .setMessage(R.string.do_sicami_sync)
                    .setPositiveButton(R.string.yes, ActivityOruxMapsTracks::onSicamiSyncConfirmed)
                    .setNegativeButton(R.string.no, null)
                    .create()
                    .show();
        }
    }

    private void onSearchOptionSelected(DialogInterface dialog, int which) {
        // Choice 0 shares the track with the "import" action, and any other index downloads the
        // track file.
        if (selected != null) {
            if (which == 0)
                shareTrack(selected.id, "import");
            else
                downloadTrackFile();
        }
    }

    /**
     * The request is sent as form parameters. The session's title and notes fields carry the email
     * and password, and the track id comes from selected.
     */
    public final void downloadTrackFile() {
        HashMap<String, String> params = new HashMap<>();
        params.put("do", "download_track");
        params.put("key", OruxMapsApi.API_KEY);
        RideSummary session = Aplicacion.instance.getSession();
        params.put("email", session.title);
        params.put("password", session.notes);
        params.put("id", String.valueOf(selected.id));
        params.put("wp", "1");
        params.put("photo", "1");
        params.put("lang", Aplicacion.locale.getLanguage());
        final File fdest = new File(aplicacion.getTempDir(), ".temp.kmz");
        // Any old temp file is removed first, because onDownloaded treats an existing file as a
        // successful download.
        if (fdest.exists())
            fdest.delete();
        FileDownloader hf = new FileDownloader();
        hf.downloadAsync(OruxMapsApi.getServerUrl(),
                fdest.getAbsolutePath(), params, this::onDownloaded);
        // Cancelling the progress dialog cancels the running download.
        displayProgressDialog(getString(R.string.proceso_largo), di -> onDownloadCancel(hf, di), false);
    }

    public static void onDownloadCancel(FileDownloader hf, DialogInterface di) {
        hf.cancel();
    }

    public final void onDownloaded(File fdest) {
        // A null result or a missing file counts as a failed download.
        dismissProgressDialog();
        if ((fdest != null) && fdest.exists()) {
            importTrack(fdest);
        } else
            safeToast(R.string.msg_trck_ko, 3);
    }

    public final void importTrack(File c) {
        // selected is copied to a final local, so a later tap that changes selected cannot alter
        // which row this import updates.
        final SearchTracksMessageHandler.TrackSearched selectedf = selected;
        CancelableTask t = new CancelableTask() {
            @Override
            public void run() {
                boolean deletePrivateCopy = false;
                boolean copyFailed;
                // The timestamped name in tracksDir keeps each import from overwriting an earlier
                // one.
                File fl = new File(aplicacion.settings.tracksDir, "Track_" + System.currentTimeMillis() + ".kmz");
                String trackPath = fl.getAbsolutePath();
                boolean copied = SafFileHelper.copyFile(Aplicacion.instance, c, fl, null, 0L);
                // If the copy to tracksDir fails, the temp file itself is parsed.
                if (!copied) {
                    trackPath = c.getAbsolutePath();
                    copyFailed = true;
                } else
                    copyFailed = false;
                ArrayList<Track> trks = TrackImport.loadTrackFile(trackPath, null);
                Track loaded = trks.isEmpty() ? null : trks.get(0);
                Track tr = null;
                // If a track with points was loaded from the copy, it is kept and the temp file
                // stays. If it loaded with points but the copy failed, the temp file is deleted
                // and tr stays null, so a failure toast follows. If nothing with points loaded,
                // the temp file is deleted and tr is whatever loaded, possibly null.
                if ((loaded != null) && loaded.hasAnyPoint()) {
                    if (copyFailed)
                        deletePrivateCopy = true;
                    else
                        tr = loaded;
                } else {
                    deletePrivateCopy = true;
                    tr = loaded;
                }
                if (deletePrivateCopy)
                    c.delete();

                // Cancellation is checked after the file work but before any database write. A
                // cancelled task saves nothing and leaves the dialog to the cancel callback.
                if (cancelled)
                    return;

                if (tr != null) {
                    tr.city = selectedf.city;
                    tr.user = selectedf.user;
                    tr.userId = selectedf.userId;
                    tr.serverId = selectedf.id;
                    tr.difficulty = selectedf.difficulty;
                    tr.country = selectedf.country;
                    tr.typeId = selectedf.type;
                    // A null folder from the server is replaced by "--@" before it is validated.
                    tr.setFolder(tr.folder = WptFolders.validFolder(selectedf.folder == null ? "--@" : selectedf.folder));
                    for (Waypoint wp : tr.getWaypoints()) {
                        wp.city = selectedf.city;
                        wp.user = selectedf.userEmail;
                        wp.country = selectedf.country;
                    }
                }
                // A returned id of -1 or lower means the save failed.
                if (tr == null || (TrackDbOps.saveTrackAndGetId(tr) <= -1))
                    safeToast(R.string.msg_trck_ko, 3);
                else {
                    safeToast(R.string.msg_trck_ok, 1);
                    // Updating the row's localId and imported flag makes the next tap open the
                    // detail dialog.
                    selectedf.localId = tr.dbId;
                    selectedf.imported = true;
                    // run executes off the main thread, so the list refresh is posted to the main
                    // thread.
                    Aplicacion.instance.runOnMainThread(this::refreshList);
                }
                dismissProgressDialog();
            }

            private void refreshList() {
                // The refresh is skipped once the activity is destroyed or finishing.
                if (!destroyed && !isFinishing() && (list.getAdapter() != null))
                    list.getAdapter().notifyDataSetChanged();
            }
        };
        displayProgressDialog(getString(R.string.proceso_largo), di -> onTaskCancelled(t, di), false);
        t.start();
    }

    public static void onTaskCancelled(CancelableTask t, DialogInterface di) {
        // Cancelling shows a toast and only sets the task's cancel flag. The run method checks
        // that flag before saving.
        Aplicacion.instance.showToastResourceOnMain(R.string.noconectando_, 1, 3);
        t.cancel();
    }

    public final void shareTrack(long idtrac, String action) {
        // Ids of 0 or less are ignored without any message.
        if (idtrac <= 0)
            return;
        boolean ret = ShareUtils.shareTrack(this, idtrac, action);
        if (!ret)
            safeToast(R.string.error_irrecuperable2, 3);
    }

    public final void shareCurrentLocation() {

        boolean ret = ShareUtils.shareLocation(this, lat, lon, "import");
        if (!ret)
            safeToast(R.string.error_irrecuperable2, 3);
    }

    public final void loadProfile() {
        RideSummary session = aplicacion.getSession();
        // An inactive session with a non-empty title goes through the permission check to
        // loadSicami. Every other case, including an empty or null title, goes straight to
        // loadMyData.
        if (!session.isActive() && (session.title != null && (session.title.length() > 0)))
            PermissionHelper.runIfPermitted(this, this::loadSicami, ActivityOruxMapsTracks::showServiceUnavailable);
        else
            loadMyData();
    }

    public static void showServiceUnavailable() {
        Aplicacion.instance.showToastResourceOnMain(R.string.om_serv_not_aval, 0, 3);
    }

    /*
     * User data section
     */
    public final void loadSicami() {
        showConnecting();
        RideSummary session = Aplicacion.instance.getSession();
        // mode is set before the request so that the reply is parsed as a migration response.
        mode = Mode.SICAMI;
        OruxMapsApi.acceptMigration(session.title, session.notes, Aplicacion.locale.getLanguage());
    }

    public final void loadMyData() {
        RideSummary session = Aplicacion.instance.getSession();
        showConnecting();
        mode = Mode.MYDATA;
        OruxMapsApi.myStats(session.title, session.notes, Aplicacion.locale.getLanguage());
    }

    /**
     * Fills the profile header from the session and the friend stats, hiding the button group and
     * showing the text group.
     */
    public final void bindFriend(FriendParser.FriendData friend) {
        View l = findViewById(R.id.amigo);
        l.setVisibility(View.VISIBLE);
        TextView pett = l.findViewById(R.id.tv_nombre);
        TextView pemt = l.findViewById(R.id.tv_email);
        TextView prou = l.findViewById(R.id.tv_rutas);
        TextView pwpt = l.findViewById(R.id.tv_sitios);
        TextView pdit = l.findViewById(R.id.tv_dist);
        TextView pdut = l.findViewById(R.id.tv_dur);
        ImageView pimg = l.findViewById(R.id.Foto);

        RideSummary session = Aplicacion.instance.getSession();
        pett.setText(session.category);
        pemt.setText(session.title);
        ViewGroup b = l.findViewById(R.id.botones);
        ViewGroup c = l.findViewById(R.id.textos);
        c.setVisibility(View.VISIBLE);
        b.setVisibility(View.GONE);
        prou.setText(String.valueOf(friend.stats.routes));
        pwpt.setText(String.valueOf(friend.stats.sites));
        pdit.setText(String.format(Aplicacion.fallbackLocale, "%.2f %s", (friend.stats.distance * Aplicacion.instance.settings.distanceFactor), Aplicacion.instance.settings.distanceUnit));
        // duration uses the same hour:minute formula as the track rows.
        pdut.setText(String.format(Aplicacion.fallbackLocale, "%02d:%02d h:m", friend.stats.duration / 3600, (friend.stats.duration - ((friend.stats.duration / 3600) * 3600)) / 60));

        if ((session.device != null) && (new File(session.device).exists())) {
            // The photo is read only when the stored path exists, as an 82-unit thumbnail scaled
            // by screen density.
            pimg.setImageBitmap(BitmapUtils.loadThumbnail(session.device, 82 * Aplicacion.instance.settings.density, 82 * Aplicacion.instance.settings.density, true));
        }
    }

    /**
     * The listener is held in one field, so onPause unregisters the same object that onResume
     * registered.
     */
    public final ResultListener resultListener = ActivityOruxMapsTracks.this::onEvent;

    @Override
    public void onPause() {
        super.onPause();
        Aplicacion.instance.eventBus.unregister(EventType.KEY, resultListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are redrawn on resume so that changes made while the activity was paused show up.
        list.getAdapter().notifyDataSetChanged();
        Aplicacion.instance.eventBus.register(EventType.KEY, resultListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If this returns true, the activity is finishing and no setup runs.
        if (finishIfAppNotStarted())
            return;

        trackIds = getIntent().getLongArrayExtra("tracks_id");
        trackDatabase = getIntent().getLongArrayExtra("tracks_database");

        Location loc = GpsTracker.getInstance().getBestLastLocation(true);
        if (loc != null) {
            lat = loc.getLatitude();
            lon = loc.getLongitude();
        }

        Uri data = getIntent().getData();
        if (data != null) {
            // route only matters later: when the search finds no tracks, a non-null route closes
            // the activity.
            route = data.getQueryParameter("route");
        }
        // The API is built with this activity's handler, so every reply reaches
        // manageHandlerMessage.
        OruxMapsApi = new OruxMapsApi(this.handler);
        // friend_tracks_picker's header over a RecyclerView list (ActivityDownloadTracks reads that layout's list as a ListView)
        setContentView(R.layout.my_tracks_picker);

        this.list = this.findViewById(android.R.id.list);
        new FastScrollerBuilder(list).useMd2Style().build();

        list.setLayoutManager(new LinearLayoutManager(this));
        setActionBar();
        list.setAdapter(new TrackAdapter(getLayoutInflater()));
        // loadProfile runs last because its replies notify the adapter, which must already be set.
        loadProfile();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuItem m;
        // The ids 499 and 323 are matched in onOptionsItemSelected.
        m = menu.addSubMenu(0, 499, 0, "").getItem();
        m.setIcon(IconUtil.tinted(R.drawable.botones_buscar_geocoding, aplicacion.settings.iconColor));
        m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        m = menu.addSubMenu(0, 323, 0, "").getItem();
        m.setIcon(IconUtil.tinted(R.drawable.botones_refresh, aplicacion.settings.iconColor));
        m.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    private void onDetailOptionSelected(DialogInterface dialog, int whichButton) {
        if(selected == null)
            return;
        // The detail dialog has a single item, so only index 0 does anything.
        if (whichButton == 0)
            shareTrack(selected.id, "nothing");
    }

    private static void onSicamiSyncConfirmed(DialogInterface dialog, int whichButton) {
        // Starts the sync worker at once rather than waiting for its schedule.
        SicamiSyncWorker.runSyncNow();
        Aplicacion.instance.showToastResourceOnMain(R.string.launch_sicami_sync, 0, 4);
    }

    @Override
    public void onDestroy() {
        tracks.clear();
        super.onDestroy();
    }

    @Override
    public void manageHandlerMessage(Message msg) {
        // These two message codes end the progress dialog with a result toast and skip all
        // response parsing.
        if (msg.what == 268431361) {
            safeToast(R.string.msg_trck_ok, 1);
            dismissProgressDialog();
            return;
        } else if (msg.what == 268431362) {
            safeToast(R.string.msg_trck_ko, 3);
            dismissProgressDialog();
            return;
        }

        // response may be null, and each mode branch below handles that case.
        String response = msg.getData().getString("RESPONSE");

        if (mode == Mode.MYDATA) {
            RideSummary session = Aplicacion.instance.getSession();
            FriendParser.FriendData friend = null;
            if (response != null) {
                try {
                    // A parse exception leaves friend null, which is handled as an unrecoverable
                    // error.
                    friend = new FriendParser().parse(response);
                } catch (Exception e) {
                }
            }

            if ((friend == null)) {
                safeToast(R.string.error_irrecuperable2, 3);
                dismissProgressDialog();
                mode = Mode.NONE;
                finish();
            } else if (friend.error > 0) {
                String[] errors = getResources().getStringArray(R.array.mt_errors);
                // A server error code picks a message from mt_errors when it is in range;
                // otherwise a generic error is shown.
                if (friend.error < errors.length)
                    Aplicacion.instance.postErrorMessage(errors[friend.error], 1, 3);
                else
                    safeToast(R.string.error_irrecuperable2, 3);
                dismissProgressDialog();
                mode = Mode.NONE;
                finish();
            } else if (friend.stats != null) {
                bindFriend(friend);
                // mode becomes TRACKS before the search request, so its reply is parsed as a track
                // list.
                mode = Mode.TRACKS;
                OruxMapsApi.searchTracks(session.title, session.notes,
                        "", String.valueOf(friend.stats.id),
                        "", "", "",
                        "", "", "",
                        "", "", "",
                        null, "20000", Aplicacion.locale.getLanguage());
            } else {
                safeToast(R.string.error_irrecuperable2, 3);
                dismissProgressDialog();
                mode = Mode.NONE;
                finish();
            }
        } else if (mode == Mode.TRACKS) {
            dismissProgressDialog();
            SearchTracksMessageHandler.SearchResult trackSearch = null;
            if (response != null) {
                try {
                    trackSearch = new SearchTracksMessageHandler().parseTracks(response);
                } catch (Exception e) {
                }
            }

            // On a parse failure or server error, the current list is kept and mode is not reset.
            if ((trackSearch == null) || (trackSearch.error > 0)) {
                safeToast(R.string.error_irrecuperable2, 3);
                return;
            }

            tracks.clear();
            tracks.addAll(trackSearch.tracks);
            // Sorting uses compareByDate, which puts the newest tracks first.
            Collections.sort(tracks, ActivityOruxMapsTracks::compareByDate);

            mode = Mode.NONE;
            // A row whose id matches an entry in trackIds is marked imported, taking the local id
            // at the same index. The inner break stops at the first match.
            if (trackIds != null) {
                for (SearchTracksMessageHandler.TrackSearched t : tracks)
                    for (int i = 0, fin = trackIds.length; i < fin; i++)
                        if (trackIds[i] == t.id) {
                            t.imported = true;
                            t.localId = trackDatabase[i];
                            break;
                        }
            }
            list.getAdapter().notifyDataSetChanged();
            // An empty result shows a toast, and the activity closes only when it was opened with
            // a route.
            if (tracks.isEmpty()) {
                safeToast(R.string.om_no_data_found, 3);
                if (route != null)
                    finish();
            }
        } else if (mode == Mode.SICAMI) {
            dismissProgressDialog();
            ApiResponseParser.ApiResponse resp = null;
            try {
                resp = new ApiResponseParser().parseResponse(response);
            } catch (Exception e) {
            }

            // A parse exception leaves resp null and is handled like an unparseable reply.
            if (resp == null) {
                safeToast(R.string.error_irrecuperable2, 3);
                dismissProgressDialog();
                mode = Mode.NONE;
                finish();
            } else if (resp.error > 0) {
                String[] errors = getResources().getStringArray(R.array.mt_errors);
                if (resp.error < errors.length)
                    Aplicacion.instance.postErrorMessage(errors[resp.error], 1, 3);
                else
                    safeToast(R.string.error_irrecuperable2, 3);
                dismissProgressDialog();
                mode = Mode.NONE;
                finish();
            } else {
                // After a successful migration, the session is marked active and saved, and
                // loadMyData continues the chain through MYDATA and TRACKS.
                RideSummary session = aplicacion.getSession();
                session.setActive(true);
                CredentialsStore.save(session);
                loadMyData();
            }
        }
    }

    /**
     * The connect dialog's cancel callback stops requests and clears mode.
     */
    public void showConnecting() {
        displayProgressDialog(getString(R.string.conectando_),
                (di)->onConnectCancel(di), false);
    }

    private void onConnectCancel(DialogInterface di) {
        Aplicacion.instance.showToastResourceOnMain(R.string.noconectando_, 1, 3);
        OruxMapsApi.cancelRequests();
        // With mode set to NONE, a reply that still arrives after cancelling is ignored by
        // manageHandlerMessage.
        mode = Mode.NONE;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home closes the activity but still returns false, letting the superclass see the
            // item.
            finish();
        } else if (id == 499) {
            handleMenuAction(OM_ACTION_TRACK_IMPORT_LOCATION);
            return true;
        } else if (id == 323) {
            handleMenuAction(OM_ACTION_TRACK_IMPORT);
            return true;
        }
        return false;
    }

    private void onEvent(EventType event) {
        // Event code 1 reloads the profile and track list from the server; any other code only
        // redraws the rows.
        if (event.code != 1)
            list.getAdapter().notifyDataSetChanged();
        else
            loadMyData();
    }

    /**
     * b is compared before a, so newer tracks sort first; for example, created 200 comes before
     * created 100.
     */
    public static int compareByDate(SearchTracksMessageHandler.TrackSearched a, SearchTracksMessageHandler.TrackSearched b) {
        return Long.compare(b.created, a.created);
    }
}
