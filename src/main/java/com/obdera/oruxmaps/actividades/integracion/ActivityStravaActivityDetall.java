/*
 * Shows a single Strava activity on a map and can save it as a local track. setupController reads
 * the activity id and stored login, then either downloads straight away, refreshes the login
 * first, or closes the screen. downloadActivity fetches the activity on a background pool and
 * decodes its polyline into a Track. Back on the UI thread, fillDetails fills the text views and
 * copies the figures into that Track, and drawTrack runs once the map is ready. The download menu
 * item leads through confirmImport to importStreams, which fetches the per-point streams, turns
 * them into a Track in convertStreams and stores it. The fields activity, track, login and
 * drawPending carry state between these steps and threads.
 */
package com.obdera.oruxmaps.actividades.integracion;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityAbstractMap;
import com.obdera.oruxmapsIGN.R;
import com.teldarix.stravazpot.activity.api.ActivityAPI;
import com.teldarix.stravazpot.activity.model.Activity;
import com.teldarix.stravazpot.authenticaton.model.LoginData;
import com.teldarix.stravazpot.common.api.StravaConfig;
import com.teldarix.stravazpot.common.api.exception.StravaUnauthorizedException;
import com.teldarix.stravazpot.stream.api.StreamAPI;
import com.teldarix.stravazpot.stream.model.Stream;
import com.teldarix.stravazpot.stream.model.StreamType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.PolylineCodec;
import unnamed.Track;
import unnamed.MapGeometry;
import unnamed.DialogWrapper;
import unnamed.FormatUtils;
import unnamed.GeoMath;
import unnamed.SingleTrackOverlay;
import unnamed.MapSource;
import unnamed.StravaAuth;
import unnamed.ThresholdPoint;
import unnamed.TrackDbOps;
import unnamed.IconUtil;
import unnamed.LoadTask;

/**
 * Map screen whose layout comes from getLayoutId; the map controller, view size and the aplicacion
 * settings come from ActivityAbstractMap.
 */
public class ActivityStravaActivityDetall extends ActivityAbstractMap{
    /**
     * Set from the "isInDB" intent extra; when true the download menu item is hidden or never
     * added.
     */
    public boolean isInDb;
    public long activityId;
    /**
     * Once a download finishes, marks the track as waiting to be drawn, because the map may not be
     * ready yet; fillDetails and refreshMapView both check it.
     */
    public boolean drawPending;
    /**
     * Written by the background download task and then read on the UI thread; it is null after a
     * failed request.
     */
    public Activity activity;
    public LoginData login;
    public final SingleTrackOverlay overlay = new SingleTrackOverlay();
    public Track track;
    public Menu menu;

    /**
     * Must run on the UI thread with track already set, as onDownloaded does; every optional value
     * is null-checked, so missing data just leaves a view unchanged or hidden.
     */
    public final void fillDetails() {
        java.text.DateFormat dfs =  new SimpleDateFormat("yyyy-MM-dd",Locale.US);
        TextView tv;

        tv = (TextView) findViewById(R.id.tv_desc);
        final TextView descripcion = tv;
        tv = (TextView) findViewById(R.id.tv_name);
        final TextView nombre = tv;
        tv = (TextView) findViewById(R.id.tv_date);
        final TextView fecha = tv;
        tv = (TextView) findViewById(R.id.tv_tipo);
        final TextView tipo = tv;
        tv = (TextView) findViewById(R.id.tv_desnivel_up);
        final TextView desnUP = tv;
        tv = (TextView) findViewById(R.id.tv_maxalt);
        final TextView desnMAX = tv;
        tv = (TextView) findViewById(R.id.tv_minalt);
        final TextView desnMIN = tv;
        tv = (TextView) findViewById(R.id.tv_dur);
        final TextView tiempo = tv;
        tv = (TextView) findViewById(R.id.tv_moving_time);
        final TextView tiempoMov = tv;
        tv = (TextView) findViewById(R.id.tv_dist);
        final TextView distancia = tv;
        tv = (TextView) findViewById(R.id.tv_avg_speed);
        final TextView velprom = tv;
        tv = (TextView) findViewById(R.id.tv_max_speed);
        final TextView velmax = tv;
        tv = (TextView) findViewById(R.id.tv_avg_hr);
        final TextView hrprom = tv;
        tv = (TextView) findViewById(R.id.tv_cal);
        final TextView calorias = tv;
        // Views show values converted by the unit settings, while the track keeps raw meters,
        // seconds and meters per second.
        final String name = activity.getName();
        if (name!=null) {
            nombre.setText(name);
            track.setName(name);
        }
        final String desc = activity.getDescription();
        if (desc != null) {
            descripcion.setText(desc);
            track.setDescription(desc);
        }else{
            descripcion.setVisibility(View.GONE);
        }
        final Date fecini = activity.getStartDate();
        if (fecini !=null){
            fecha.setText(dfs.format(fecini));
            track.setDate(fecini);
        }else{
            fecha.setVisibility(View.GONE);
        }
        if (activity.getSportType()!= null)tipo.setText(activity.getSportType().toString());
        if (activity.getElevationHigh()!=null){
            double h = activity.getElevationHigh().getMeters();
            desnMAX.setText(String.format("%,.2f %s", h * aplicacion.settings.altitudeFactor, aplicacion.settings.altitudeUnit));
            track.maxElevation =h;
        }
        if (activity.getElevationLow()!=null) {
            double h = activity.getElevationLow().getMeters();
            desnMIN.setText(String.format("%,.2f %s", h * aplicacion.settings.altitudeFactor, aplicacion.settings.altitudeUnit));
            track.minElevation = h;
        }
        if (activity.getTotalElevationGain()!=null) {
            double h = activity.getTotalElevationGain().getMeters();
            desnUP.setText(String.format("%,.2f %s", h * aplicacion.settings.altitudeFactor, aplicacion.settings.altitudeUnit));
            track.totalAscent=h;
        }
        // Elapsed time must be handled before moving time, because the stopped time below is
        // derived from totalTime.
        if (activity.getElapsedTime()!=null) {
            long time = activity.getElapsedTime().getSeconds();
            tiempo.setText(FormatUtils.formatDurationWithDays(time));
            track.totalTime =time*1000;
        }
        if (activity.getMovingTime()!=null) {
            long time = activity.getMovingTime().getSeconds();
            tiempoMov.setText(FormatUtils.formatDurationWithDays(time));
            // Stopped time is elapsed minus moving time, floored at zero; for example 3600 s
            // elapsed and 3000 s moving give 3,600,000 − 3,000,000 = 600,000 ms.
            track.stoppedTime =Math.max(0,track.totalTime-time*1000);
        }
        // The distance is only displayed; the track's totalDistance comes from the decoded
        // polyline instead.
        if (activity.getDistance()!=null){
            double d = activity.getDistance().getMeters();
            distancia.setText(String.format("%,.2f %s", d * aplicacion.settings.distanceFactor, aplicacion.settings.distanceUnit));
        }
        if (activity.getMaxSpeed()!=null){
            double v = activity.getMaxSpeed().getMetersPerSecond();
            velmax.setText(String.format("%,.2f %s", aplicacion.settings.speedConverter.scale(v), aplicacion.settings.speedUnit));
            track.maxSpeed=v;
        }
        if (activity.getAverageSpeed()!=null){
            double v = activity.getAverageSpeed().getMetersPerSecond();
            velprom.setText(String.format("%,.2f %s", aplicacion.settings.speedConverter.scale(v), aplicacion.settings.speedUnit));
            track.avgSpeed=v;
            // The 1000 ms guard avoids dividing by zero moving seconds. For example a
            // totalDistance of 10,000 m over 3,000,000 ms of moving time gives 10,000 / 3000 ≈
            // 3.33 m/s.
            if (track.totalTime-track.stoppedTime>1000) {
                track.avgMovingSpeed=track.totalDistance/((track.totalTime-track.stoppedTime)/1000);
            }
        }
        // Heart rate and calories are cast to int and formatted with the app's fallback locale
        // rather than the number-grouped display used above.
        hrprom.setText(String.format(Aplicacion.fallbackLocale,"%d bpm",(int)activity.getAverageHeartRate()));
        calorias.setText (String.format(Aplicacion.fallbackLocale,"%d kcal",(int)activity.getCalories()));
        // Draws at once only if the map view has a size and a map; otherwise refreshMapView draws
        // later with the same test.
        if (drawPending &&  viewWidth > 0 && mapController.hasMap() ) {
            drawTrack(track);
        }
    }

    @Override
    public void refreshMapView() {
        if (drawPending &&  viewWidth > 0 && mapController.hasMap() ) {
            drawTrack(track);
        }
    }

    /**
     * Picks the tile level where the track's extent still fits in 92% of the view, centres on the
     * track and zooms to its bounds. The overlay is loaded even when there is no map source.
     */
    public final void drawTrack(Track track){
        MapSource mapa = mapController.getProvider();
        if (mapa != null) {
            // Bounds 0 and 1 are used as latitudes and 2 and 3 as longitudes. The fit search runs
            // only when the latitude span is positive and the view has a width.
            if ((track.bounds[1]> track.bounds[0]) && (viewWidth > 0 )){
                float proporcion = 0.92F;
                float factorZ = mapController.getScale();
                // The screen limit in map pixels; for example a view 1080 wide at scale 2 gives
                // (int)(0.92 × 1080 / 2) = 496.
                int distx = (int) (proporcion * viewWidth / factorZ);
                int disty = (int) (proporcion * viewHeight / factorZ);
                double lat = (track.bounds[0]+track.bounds[1])/2;
                double lon = (track.bounds[2]+track.bounds[3])/2;
                int mapnumber = 0;
                int[] xy = {0,0};
                int[] xy2 = {0,0};
                int[] xy0 = {0,0};
                // keep the last level on which the whole track still fits on screen
                for (int i = 0; i < mapa.tiles.length;i++){
                    // Points xy and xy2 differ only in longitude and give the horizontal span; xy
                    // and xy0 differ only in latitude and give the vertical span. If level 0
                    // already overflows, mapnumber stays 0.
                    MapGeometry proj = mapa.tiles[i].getProjection();
                    proj.latLonToPixel(track.bounds[1],track.bounds[2],xy);
                    proj.latLonToPixel(track.bounds[1], track.bounds[3], xy2);
                    proj.latLonToPixel(track.bounds[0],track.bounds[2],xy0);
                    if (Math.abs((xy[0]-xy2[0]))>=distx || Math.abs((xy[1]-xy0[1]))>=disty)
                        break;
                    mapnumber=i;
                }
                Location loc = new Location("");
                loc.setLatitude(lat);loc.setLongitude(lon);
                mapController.switchMap(mapa, mapnumber, 1, true, true, loc, false);
                mapController.zoomToBounds(track.bounds[0], track.bounds[1], track.bounds[2], track.bounds[3],true);
                mapController.redraw();
            }
        }
        // Gives the track to the overlay and reloads its items for the current provider and zoom,
        // so the line appears even without the fitting step.
        overlay.setTrackLayer(track, false,false,false);
        overlay.loadItems(mapController.getProvider(), mapController.getZoomLevel());
        mapController.redraw();
    }

    @Override
    public int getLayoutId(){
        return R.layout.main_rutadetall_strava;
    }

    /**
     * Runs the request on the background pool behind a cancellable progress dialog; cancelling it
     * calls task.cancel, and the run method then skips the UI callback.
     */
    public final void downloadActivity(final long id){
        LoadTask task = new LoadTask(){
            // Runs on the UI thread and ignores the result if the screen is destroyed or
            // finishing. A null activity, meaning the request failed, shows an error and closes
            // the screen.
            private  void onDownloaded(Track tmp){
                dismissProgressDialog();
                if (!destroyed && !isFinishing()){
                    if (activity ==null){
                        safeToast(R.string.err_strava, 3);
                        finish();
                    }else {
                        track=tmp;
                        drawPending=true;
                        ActivityStravaActivityDetall.this.fillDetails();
                    }
                }
            }
            @Override
            public void run() {
                //Consultas
                StravaConfig config = StravaConfig.withToken(login.token)
                    .build();
                ActivityAPI stravaAPI = new ActivityAPI(config);
                Track tmp = new Track();
                try {
                    activity = stravaAPI.getActivity(id)
                            .execute();
                    // A summary polyline is required; the full polyline is preferred when present.
                    // Without one, the screen still opens with an empty track and only the details
                    // are shown.
                    if (activity !=null && activity.getMap() != null && activity.getMap().getSummaryPolyline()!=null) {
                        String poly = activity.getMap().getPolyline() != null ? activity.getMap().getPolyline() : activity.getMap().getSummaryPolyline();
                        ArrayList points = PolylineCodec.decodePolyline(poly);
                        tmp.startNewSegment().setPointsWithDistances(points);
                        tmp.computeBounds(true);
                        tmp.accumulateSegments();
                    }else{
                        safeToast(R.string.err_no_track_strava, 3);
                    }
                } catch (Exception e) {
                    // Any failure clears activity, which is how onDownloaded knows to report an
                    // error.
                    activity = null;
                }
                if (this.cancelled)return;
                runOnUiThread(() -> onDownloaded(tmp));
            }
        };
        displayProgressDialog(
                getString(R.string.conectando_),
                dialog -> task.cancel(),
                false
        );
        aplicacion.getBackgroundPool().execute(task);
    }

    /**
     * Builds a Track from Strava streams. Positions come from the first LATLNG stream, and the
     * other streams are matched to points by index, so each must be no longer than the position
     * list. Returns null when there are no positions.
     */
    public final Track convertStreams(final List<Stream> streams,String nombre,long tini) {
        final List<ThresholdPoint> trackPoints = new ArrayList<>();
        for (Stream stream : streams) {
            if (stream.getType()== StreamType.LATLNG) {
                ThresholdPoint lastTrackPoint = null;
                // each entry is a [lat, lng] pair
                for(List gc : (List<List>) (List) stream.getData()){
                    // The pair is passed to the constructor second element first.
                    ThresholdPoint trackPoint = new ThresholdPoint((Double) gc.get(1), (Double) gc.get(0), 0, 0);
                    // distance from the previous point to this one
                    if (lastTrackPoint!=null){
                        // Each point's distance field holds the distance to the following point,
                        // so the last point keeps its initial value.
                        lastTrackPoint.distance= GeoMath.haversineDistance(lastTrackPoint.latitude, lastTrackPoint.longitude, trackPoint.latitude, trackPoint.longitude);
                    }
                    trackPoints.add(trackPoint);
                    lastTrackPoint=trackPoint;
                }
                // Only the first LATLNG stream is used.
                break;
            }
        }
        final Track rutaTmp;
        // fill in the remaining stream values of each point
        if (trackPoints != null && !trackPoints.isEmpty()) {
            for (Stream stream : streams) {
                List<Object> data = stream.getData();
                if (data==null || data.isEmpty()) continue;
                switch (stream.getType()) {
                    case CADENCE:
                        for (int i = 0; i < data.size(); i++) {
                            Number val = (Number) data.get(i);
                            // Value slots used: 0 heart rate, 1 cadence, 2 temperature, 4 watts.
                            trackPoints.get(i).addThreshold(1,val.floatValue());
                        }
                        break;
                    case ALTITUDE:
                        for (int i = 0; i < data.size(); i++) {
                            Number val = (Number) data.get(i);
                            trackPoints.get(i).altitude = val.floatValue();
                        }
                        break;
                    case TIME:
                        for (int i = 0; i < data.size(); i++) {
                            Number val = (Number) data.get(i);
                            // Stream time is seconds from the start; for example a start of
                            // 1,000,000 ms and an offset of 30 give 1,030,000 ms.
                            trackPoints.get(i).time = tini +val.longValue()*1000L;
                        }
                        break;
                    case HEART_RATE:
                        for (int i = 0; i < data.size(); i++) {
                            Number val = (Number) data.get(i);
                            trackPoints.get(i).addThreshold(0,val.floatValue());
                        }
                        break;
                    case WATTS:
                        for (int i = 0; i < data.size(); i++) {
                            Number val = (Number) data.get(i);
                            trackPoints.get(i).addThreshold(4,val.floatValue());
                        }
                        break;
                    case TEMPERATURE:
                        for (int i = 0; i < data.size(); i++) {
                            Number val = (Number) data.get(i);
                            trackPoints.get(i).addThreshold(2,val.floatValue());
                        }
                        break;
                    default:
                        break;
                }
            }
            rutaTmp = new Track();
            rutaTmp.setName(nombre);
            // The points go into the new track's current segment, then accumulateSegments sums its
            // totals.
            rutaTmp.getCurrent().setPointsWithDistances(trackPoints);
            rutaTmp.accumulateSegments();
        }else rutaTmp=null;
        return rutaTmp;
    }

    /**
     * Asks before importing; the second argument is passed on to importStreams, which uses it as
     * the Strava activity id for the streams request.
     */
    public final void confirmImport(final String nombre, final long tini){
        new DialogWrapper.DialogBuilder(this)
                .setTitle(R.string.strava_act)
                .setMessage(R.string.down_strava)
                .setPositiveButton(R.string.yes, (dialog, which) -> importStreams(nombre, tini))
                .setNegativeButton(R.string.no, null)
                .create().show();
    }

    /**
     * Downloads the streams on the worker pool, converts them and saves the result with the
     * activity's id as serverId. Cancelling the dialog also closes the screen through
     * cancelImport.
     */
    public final void importStreams(final String nombreConf,final long aLong){
        LoadTask task = new LoadTask(){
            // Unauthorized errors clear the token stored under "STRAVA_STATS_PREFERENCES" and
            // close the screen. Other outcomes were already reported by toast in run.
            public final void onImported(final boolean unauth){
                    if (destroyed || isFinishing())return;
                    dismissProgressDialog();
                    if (unauth){
                        TokenStore.saveToken(ActivityStravaActivityDetall.this, "STRAVA_STATS_PREFERENCES", null, null, 0L, null);
                        safeToast(R.string.error_auth_strava, 3);
                        finish();
                    }
            }

            @Override
            public void run() {
                    //Consultas
                    boolean unauth = false;
                    String nombre = nombreConf;
                    // Point times are offset from the activity start, or from 0 when it has no
                    // start date.
                    long tini = 0;
                    Date fdate = activity.getStartDate();
                    if (fdate != null) {
                        tini = fdate.getTime();
                    }
                    // An empty or missing name falls back to a prefix plus the current date and
                    // time.
                    if (nombre == null || nombre.isEmpty())
                        nombre = "Strava_Track_" + DateFormat.getDateTimeInstance().format(new Date());
                    StravaConfig config = StravaConfig.withToken(login.token)
                            .build();
                    StreamAPI stravaStreamAPI = new StreamAPI(config);
                    final Track rutaTmp;
                    try {
                        // The requested types set which cases of convertStreams can receive data.
                        final List<Stream> streams =stravaStreamAPI.getActivityStreams(aLong).forTypes(
                                StreamType.CADENCE,
                                StreamType.HEART_RATE,
                                StreamType.WATTS,
                                StreamType.ALTITUDE,
                                StreamType.LATLNG,
                                StreamType.TIME).execute();
                        rutaTmp = convertStreams(streams, nombre, tini);
                        // A null result means no position stream came back; this is reported as a
                        // connection error.
                        if (rutaTmp == null) {
                            safeToast(R.string.error_conecting);
                        } else {
                            rutaTmp.serverId = activity.getID();
                            TrackDbOps.saveOrInsertTrack(rutaTmp);
                            safeToast(R.string.import_ok);
                        }
                    } catch (Exception e) {
                        safeToast(getString(R.string.error_conecting), 3);
                        // Only StravaUnauthorizedException triggers the token reset; every failure
                        // shows the connection error toast.
                        if (e instanceof StravaUnauthorizedException) {
                            unauth = true;
                        }
                    }
                    if (this.cancelled)return;
                    boolean finalUnauth = unauth;
                    runOnUiThread(() ->onImported(finalUnauth));
            }
        };
        displayProgressDialog(
                getString(R.string.conectando_),
                dialog -> cancelImport(task, dialog),
                false
        );
        Aplicacion.instance.getWorkerPool().submit(task);
    }

    public final void persistTrack(final Track trackCopy){
        // A result above -1 counts as saved; the toast is posted through the application so it can
        // be called off the UI thread.
        long res = TrackDbOps.saveTrackAndGetId(trackCopy);
        if (res>-1) {
            aplicacion.showToastResourceOnMain(R.string.msg_trck_ok, 1, 1);
        } else {
            aplicacion.showToastResourceOnMain(R.string.msg_trck_ko, 1, 3);
        }
    }

    public final void saveTrack(){
        if (this.track !=null){
            // Captures the current track reference before submitting, so a later change to the
            // field does not affect the save.
            final Track trackCopy = this.track;
            aplicacion.getWorkerPool().submit(()->persistTrack(trackCopy));
        }
    }

    /**
     * Cancelling an import abandons the screen as well as the task.
     */
    public final void cancelImport(LoadTask task, DialogInterface dialog) {
        task.cancel();
        finish();
    }

    public final void downloadCurrent() {
        downloadActivity(activityId);
    }

    public final void refreshAndDownload() {
        // Refreshes an expired login and then downloads the activity id stored by setupController.
        StravaAuth.refreshLogin(this, login, this::downloadCurrent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops setup if the application has not started, in which case the screen is finishing.
        if (finishIfAppNotStarted()) return;
        setActionBar(getString(R.string.strava_act));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Item 99 is the download action and is added only for activities not already in the
        // database. The menu is kept so setupController can hide the item if the menu already
        // exists.
        if (!isInDb) {
            menu.add(0, 99, 0, "").setIcon(IconUtil.tinted(R.drawable.botones_down, aplicacion.settings.iconColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        this.menu=menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 99:
                Track tr = this.track;
                // Passes the track name if a download succeeded, else null so importStreams picks
                // a default name.
                confirmImport((tr!=null ? tr.getName(): null), activityId);
                break;
            case 100: //Guardar track
                saveTrack();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Always returns false, even after handling an item.
        return false;
    }


    @Override
    public void setupController() {
        autoCenter = false;
        setActionBar();
        Intent i = getIntent();
        long tmpid = i.getLongExtra("id", 0);
        isInDb = i.getBooleanExtra("isInDB", false);
        if (isInDb && menu !=null) menu.findItem(99).setVisible(false);
        if (tmpid > 0) {
            this.activityId = tmpid;
            LoginData data = StravaAuth.loadStoredLogin(this);
            this.login=data;
            if (this.login == null) {
                finish();
            }else {
                mapController.showItem(overlay);
                overlay.setDrawing(true);
                // The login expiry is in seconds and the clock in milliseconds; for example
                // expires 2000 becomes 2,000,000 ms.
                if (this.login.expires*1000L > System.currentTimeMillis()) {
                    downloadActivity(tmpid);
                }else if (this.login.refreshToken != null){
                    refreshAndDownload();
                }else {
                    finish();
                }
            }
        } else {
            finish();
        }
    }

    @Override
    public MapSource getCurrentMap() {
        // If no map is found the screen closes, but null is still returned to the caller.
        MapSource mapSource = findMapByName("");
        if (mapSource==null){
            finish();
        }
        return mapSource;
    }
}
