/*
 * Follows other users' positions in a shared multitracking session. A Timer periodically sends
 * this device's last location through OruxMapsApi, whose replies arrive on a main-thread Handler
 * and are parsed into ShareableItem lists. applyPoints turns each item into a TrackEntry holding a
 * marker and an accumulated track, checks the proximity and separation alarms, and asks
 * TrackOverlay to rebuild its paths. ensureHandler must run before the timer starts, because
 * sendLocation cancels the timer while there is no sender or the state is CREATED. The tracks map
 * is shared with the overlay and the path builder, and saveState persists it as key|dbId pairs
 * that restoreState reads back.
 */
package unnamed;

import androidx.core.content.ContextCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.location.Location;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import unnamed.TrackerService.TrackerState;
import unnamed.TrackerService.TrackerType;

public class MultitrackTracker extends BaseLogger {
   /**
    * Enables the proximity alarm, which checkAlarms plays when a followed marker is nearer than
    * alarmDistance; setAlarmDistanceEnabled toggles it.
    */
   public boolean alarm1Enabled;
   /**
    * Cached result of updateAlarmArmed; while it is false, checkAlarms skips all distance checks.
    */
   public boolean alarmArmed;
   /**
    * Alarm thresholds in base units, converted in loadSettings by dividing the profile value by
    * distanceFactor; 0 disables the matching alarm.
    */
   public float alarmDistance;
   public float alarmDistance2;
   public String alarmSound;
   public String alarmSound2;
   /**
    * Enables the separation alarm, played when a marker is farther than alarmDistance2;
    * setTrackAlarmEnabled toggles it.
    */
   public boolean alarm2Enabled;
   /**
    * Time in ms of the last alarm pass, used to keep passes at least 15 s apart.
    */
   public long lastAlarmCheck;
   public Handler handler;
   /**
    * Holds one entry per followed user and is replaced as a whole by loadSettings and stop. It is
    * added to in applyPoints under synchronized(this), the same monitor saveState holds while
    * streaming it, and it is read by TrackOverlay and TrackPathBuilder.
    */
   public HashMap<ShareableItem, TrackEntry> tracks;
   public final Bitmap personBitmap;
   public final Bitmap waypointBitmap;
   public final Bitmap alertBitmap;
   /**
    * Pixel paths of the tracks, built off the main thread by TrackPathBuilder and swapped in as a
    * whole list.
    */
   public ArrayList<Path> overlayPaths;
   /**
    * A quarter of the alert bitmap width; the alert badge is drawn this far up and left of the
    * marker icon.
    */
   public final float iconOffset;
   /**
    * Circle whose radius is 0.9 times half the width of personBitmap, used by makeRoundIcon to
    * clip contact photos.
    */
   public final Path circlePath;

   public OruxMapsApi trackSender;
   public boolean hasHeartRate;
   public boolean hasSensor;
   /**
    * Own position, seeded from GpsTracker and updated on each LocationEvent. A time of 0 means no
    * fix yet, and sendLocation then only refreshes visibility.
    */
   public final Location lastLocation;
   public boolean saveTrack;
   /**
    * loadSettings fills sessionKey and sessionId from the session's notes and title, and every
    * request sends them.
    */
   public String sessionKey;
   public String sessionId;
   public boolean showTrack;
   public Timer timer;
   public String userAgent;
   /**
    * Point count of the recorded track as of the last server reply; sendLocation passes it to
    * encodePoints, and it is persisted as lps_mt.
    */
   public int trackCount;
   /**
    * Send interval in ms, taken from settings.multiTime; Timer.schedule rejects a value that is
    * not positive.
    */
   public long period;
   /**
    * Time of the last periodic saveAllTracks, used to keep saves at least 4 minutes apart.
    */
   public long lastSave;
   public final ApiResponseParser store;
   public final AbstractMapOverlay overlay;
   public final Listener busListener;

   /**
    * Runs for every LocationEvent while registered; checkAlarms itself limits alarm passes to one
    * per 15 s.
    */
   private void onLocation(LocationEvent evt) {
      lastLocation.set(evt.location);
      checkAlarms();
   }

   /**
    * The holder class creates the single instance on the first call, so Aplicacion.instance must
    * already exist for the bitmap decoding in the constructor.
    */
   public static MultitrackTracker getInstance() {
      return MultitrackTracker.InstanceHolder.get();
   }

   // Persists the followed tracks so tracking can be resumed later
   private void saveState() {
      // Synchronizing with the insertion in applyPoints keeps the map from changing while it is
      // streamed; this runs on a worker thread via saveStateAsync.
      synchronized (this) {
         if(state!=TrackerState.CREATED) {
            Bundle bundle = new Bundle();
            // Always true in this branch; restoreState restores only when it finds activo true.
            bundle.putBoolean("activo", state != TrackerState.CREATED);
            // Each entry becomes key|dbId and entries are joined by commas, e.g. two users give
            // a|12,b|15; restoreState splits on the same separators.
            bundle.putString("tracks", tracks
                    .entrySet()
                    .stream()
                    .map(MultitrackTracker::entryToString)
                    .collect(Collectors.joining(",")));
            // aa_l holds alarm2Enabled and aa_c holds alarm1Enabled. restoreState reads them into
            // crossed local names and passes them back crossed, so each flag returns to its own
            // field.
            bundle.putBoolean("aa_l", this.alarm2Enabled);
            bundle.putBoolean("aa_c", this.alarm1Enabled);
            bundle.putInt("lps_mt", trackCount);
            StateStore.save(bundle, "ESTADO_TrackingService");
         }
         else {
            // Without an active tracker the stored state is dropped, so a later restoreState finds
            // nothing to resume.
            StateStore.remove("ESTADO_TrackingService");
         }

      }
   }

   /**
    * Creates the main-looper Handler and the API client once. Replies posted to this handler reach
    * onResponse on the main thread, so applyPoints and the overlay update run there.
    */
   private void ensureHandler() {
      if(handler==null) {
         handler = new Handler(Aplicacion.instance.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
               onResponse(msg);
            }
         };
         trackSender = new OruxMapsApi(handler);
      }
   }

   /**
    * A cancelled Timer cannot be rescheduled, so any previous one is cancelled and a new one is
    * made. A visibility update is sent at once; sendLocation first runs one period later and then
    * every period ms on the Timer thread.
    */
   private void startTimer() {
      cancelTimer();
      this.timer = new Timer();
      TimerTask timerTask = new TimerTask() {
         @Override
         public void run() {
            sendLocation();
         }
      };
      if (trackSender != null) {
         trackSender.updateVisibility(this.sessionId, this.sessionKey, false, 0.0D, this.userAgent);
      }

      this.timer.schedule(timerTask, this.period, this.period);
   }

   /**
    * These static accessors let TrackOverlay and TrackPathBuilder read and replace the tracker's
    * fields.
    */
   public static HashMap<ShareableItem, TrackEntry> getTracks(MultitrackTracker tracker) {
      return tracker.tracks;
   }

   public static float getIconOffset(MultitrackTracker tracker) {
      return tracker.iconOffset;
   }

   public static Bitmap getAlertBitmap(MultitrackTracker tracker) {
      return tracker.alertBitmap;
   }

   public static Bitmap getPersonBitmap(MultitrackTracker tracker) {
      return tracker.personBitmap;
   }

   public static ArrayList<Path> getOverlayPaths(MultitrackTracker tracker) {
      return tracker.overlayPaths;
   }

   public static boolean isShowTrack(MultitrackTracker tracker) {
      return tracker.showTrack;
   }

   public static void setOverlayPaths(MultitrackTracker tracker, ArrayList<Path> paths) {
      tracker.overlayPaths = paths;
   }

   public MultitrackTracker() {
      circlePath = new Path();
      lastLocation = new Location("");
      tracks = new HashMap<>();
      overlayPaths = new ArrayList<>();
      personBitmap = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.bg_person);
      waypointBitmap = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.wpts_persona);
      alertBitmap = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.exclamation);
      busListener = this::onLocation;
      overlay = new TrackOverlay(this);
      // The clip circle is centred on personBitmap's width: a width of 64 gives radius 32, so the
      // circle sits at (32,32) with radius 28.8.
      float radius = (float) this.personBitmap.getWidth() / 2.0F;
      this.circlePath.addCircle(radius, radius, radius * 0.9F, Path.Direction.CW);
      this.store = new ApiResponseParser();
      // Seeding from the last known fix lets alarms and sending use a position before the first
      // LocationEvent arrives.
      Location staticLocation = GpsTracker.getInstance().getBestLastLocation(true);
      if(staticLocation!=null) {
         this.lastLocation.set(staticLocation);
      }

      this.iconOffset = (float) this.alertBitmap.getWidth() / 4.0F;
   }

   /**
    * The field keeps the cancelled Timer; a later startTimer replaces it with a new one.
    */
   public final void cancelTimer() {
      if(this.timer!=null) {
         this.timer.cancel();
         this.timer.purge();
      }
   }

   /**
    * Runs after each location event and each server reply. An alarm pass needs a non-CREATED
    * state, an armed alarm, at least one track and more than 15 s since the last pass. The
    * periodic save below is checked separately from all of these.
    */
   public final void checkAlarms() {
      long now = System.currentTimeMillis();
      HashMap<ShareableItem, MultitrackTracker.TrackEntry> currentTracks = tracks;
      if(state!=TrackerState.CREATED && alarmArmed && !currentTracks.isEmpty() && now - lastAlarmCheck > 15000L) {
         lastAlarmCheck = now;
         double myLat = lastLocation.getLatitude();
         double myLon = lastLocation.getLongitude();
         // Each alarm sounds at most once per pass. With alarmDistance 500 and markers at 300 and
         // 200, only the first marker plays alarmSound, and then alarm1 is cleared.
         boolean alarm1 = alarm1Enabled && alarmDistance > 0.0F;
         boolean alarm2 = alarm2Enabled && alarmDistance2 > 0.0F;

         for (MultitrackTracker.TrackEntry entry : currentTracks.values()) {
            double lat = entry.marker.latitude;
            double lon = entry.marker.longitude;
            // A marker still at 0,0 has had no position applied yet, so it is skipped.
            if (lat != 0.0D || lon != 0.0D) {
               double distance = GeoMath.haversineDistance(myLat, myLon, lat, lon);
               if (alarm1 && distance < (double) alarmDistance) {
                  if (app.settings.debugEvents) {
                     eventBus.post(new AlarmEvent());
                  }
                  AlertSoundManager.playSound(alarmSound);
                  alarm1 = false;
               }
               if (alarm2 && distance > (double) alarmDistance2) {
                  if (app.settings.debugEvents) {
                     eventBus.post(new AlarmEvent());
                  }
                  AlertSoundManager.playSound(alarmSound2);
                  alarm2 = false;
               }
               // Once both alarms have sounded or were off from the start, the remaining markers
               // are not measured.
               if (!alarm1 && !alarm2) {
                  break;
               }
            }
         }
      }

      // With saveTrack on, tracks are stored every 240000 ms (4 minutes), even when no alarm is
      // armed.
      if (saveTrack) {
         if (now - lastSave > 240000L) {
            saveAllTracks();
            lastSave = now;
         }
      }
   }

   /**
    * An error code at or beyond the length of mt_errors gets no text suffix. The notification is
    * shown only when POST_NOTIFICATIONS is granted, but the multitracking service is stopped and the service event is
    * posted either way. Because the id 7772 is fixed, repeated errors replace a single
    * notification.
    */
   public final void showSyncError(int error) {
      String[] errMsg = Aplicacion.instance.getResources().getStringArray(R.array.mt_errors);
      String appendix = error >= errMsg.length ? "" : ": " + errMsg[error];
      String complete = Aplicacion.instance.getString(R.string.err_sync_sic) + appendix;
      if(ContextCompat.checkSelfPermission(Aplicacion.instance, Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED) {
         NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(Aplicacion.instance, "gen_chan")
                 .setSmallIcon(R.drawable.botones_orux).setContentTitle(Aplicacion.instance.getString(R.string.qa_trk_multitrack))
                 .setContentText(complete).setStyle(
                         new NotificationCompat.BigTextStyle()
                                 .bigText(complete))
                 .setAutoCancel(true)
                 .setPriority(0);
         NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(Aplicacion.instance);
         mNotificationManager.notify(7772, mBuilder.build());
      }
      app.tracker.stopService(TrackerType.MULTITRACKING);
      app.eventBus.post(new TypedMessage(TypedMessage.MessageType.SERVICIO));
   }

   /**
    * Merges one server reply. An item without an entry is added only if it is selected, while an
    * item that already has an entry is updated whatever its selected flag. Each marker gets the
    * latest position, time and an HTML description, and the track grows only when showTrack or
    * saveTrack is on. Afterwards alarms are checked, an EventType(0) is posted and the overlay
    * rebuilds its paths.
    */
   public final void applyPoints(ArrayList<ShareableItem> items) {
      HashMap<ShareableItem, TrackEntry> currentTracks = tracks;

      for (ShareableItem item : items) {
         TrackEntry entry = currentTracks.get(item);
         if (entry == null) {
            if (!item.selected) {
               continue;
            }
            Date ts = new Date();
            entry = new TrackEntry();
            entry.track = new Track();
            // The name joins the title with the creation Date's text, so one user's tracks from
            // different sessions get distinct names.
            entry.track.setName(item.title + "-" + ts);
            entry.marker = new Waypoint(null, 0, 0, 0.0D, 0.0D, 0.0F, ts, item.zoom, item.title, item.key);
            // The insertion shares the monitor of saveState, which may be streaming the map on a
            // worker thread.
            synchronized (this) {
               currentTracks.put(item, entry);
            }
         }

         StringBuilder description = new StringBuilder();
         description.append("(");
         description.append(item.key);
         description.append(")<br />");
         description.append(Aplicacion.instance.getString(R.string.speed));
         // Speed goes through the user's speed converter. Distance and ascent below are multiplied
         // by the unit factors and appear only when positive.
         description.append(String.format(Locale.getDefault(), " %.1f %s", app.settings.speedConverter.scale(item.speed), app.settings.speedUnit));
         if (item.distance > 0.0D) {
            description.append("<br />");
            description.append(Aplicacion.instance.getString(R.string.distance_traveled));
            description.append(String.format(Locale.getDefault(), " %,.2f %s", item.distance * app.settings.distanceFactor, app.settings.distanceUnit));
         }
         if (item.ascent > 0.0D) {
            description.append("<br />");
            description.append(Aplicacion.instance.getString(R.string.altitude_up));
            description.append(String.format(Locale.getDefault(), " %,.2f %s", item.ascent * app.settings.altitudeFactor, app.settings.altitudeUnit));
         }

         // A negative networkState or batteryLevel leaves its line out.
         if (item.networkState >= 0) {
            description.append("<br />");
            description.append(Aplicacion.instance.getString(R.string.network_state));
            description.append(" ");
            description.append(item.networkState);
         }

         if (item.batteryLevel >= 0) {
            description.append("<br />");
            description.append(Aplicacion.instance.getString(R.string.battery_level));
            description.append(" ");
            description.append(item.batteryLevel);
            description.append("%");
         }

         if (item.description != null && !item.description.isEmpty()) {
            description.append("<br />");
            description.append(Aplicacion.instance.getString(R.string.message));
            description.append(" ");
            description.append(item.description);
         }

         entry.marker.setDescription(description.toString());
         entry.marker.latitude = item.latitude;
         entry.marker.longitude = item.longitude;
         entry.marker.altitude = (float)item.altitude;
         entry.marker.date = new Date(item.timestamp);
         // hasMessage makes TrackOverlay draw the alert badge beside this marker.
         entry.hasMessage = item.description!=null && !item.description.isEmpty();
         // The icon is chosen once per entry: a contact photo whose email matches the item key,
         // made round, or else the default waypoint bitmap. A failing contact lookup is ignored
         // and falls back the same way.
         if (entry.marker.bitmap == null) {

            try {
               ContactPhotoLoader.ContactInfo contact = ContactPhotoLoader.findContactByEmail(item.key, Aplicacion.instance.getContentResolver());
               if (contact != null) {
                  item.thumbnail = contact.photo;
               }
            } catch (Exception ignore) {
            }
            if (item.thumbnail == null) {
               item.thumbnail = waypointBitmap;
            } else {
               item.thumbnail = makeRoundIcon(item.thumbnail);
               // Round photos are drawn at half scale, and in TrackOverlay a non-zero iconScale
               // also moves the label down by labelYOffset.
               entry.marker.iconScale = 0.5F;
            }
            if (item.thumbnail != null) {
               entry.marker.setBitmap(item.thumbnail, false);
            } else {
               entry.marker.createIcon(true);
            }
         }

         // The point takes the server timestamp, not the time the reply was received.
         if (showTrack || saveTrack) {
            GeoPoint mark = entry.marker;
            TrackPoint2 trkp = new TrackPoint2(mark.longitude, mark.latitude, mark.altitude, item.timestamp);
            entry.track.getCurrent().appendPoint(trkp, true);
         }
      }
      checkAlarms();
      Aplicacion.instance.eventBus.post(new EventType(0));
      // loadItems cancels any running TrackPathBuilder and starts another one over the updated
      // tracks.
      overlay.loadItems(null, -1);
   }

   @Override
   public MapOverlay getOverlay() {
      return overlay;
   }
   
   public boolean isAlarm1Enabled() {
      return alarm1Enabled;
   }

   public boolean isAlarm2Enabled() {
      return alarm2Enabled;
   }

   @Override
   public TrackerType getType() {
      return TrackerService.TrackerType.MULTITRACKING;
   }

   /**
    * Produces the key|dbId token that saveState joins and restoreState splits.
    */
   public static String entryToString(Map.Entry<ShareableItem, MultitrackTracker.TrackEntry> entry) {
      return entry.getKey().key + "|" + entry.getValue().track.dbId;
   }

   /**
    * Rebuilds the tracks map from the stored selection. Only selected items are kept, existing
    * entries are reused so their tracks survive, and deselected users are dropped. Overlay paths
    * stay empty until the next rebuild. Only the alarm thresholds are read here, not the alarm
    * flags, and alarmArmed is recomputed from both.
    */
   @Override
   public void loadSettings() {
      ArrayList<ShareableItem> desired = MultitrackPrefs.loadDesired(false, null);

      HashMap<ShareableItem, MultitrackTracker.TrackEntry> newMap = new HashMap<>();
      HashMap<ShareableItem, MultitrackTracker.TrackEntry> existingData = this.tracks;


      ArrayList<Path> overlayPaths = new ArrayList<>();
      Date date = new Date();

      for (ShareableItem item : desired) {
         if (item.selected) {
            TrackEntry entry = existingData.get(item);
            if (entry == null) {
               entry = new TrackEntry();
               entry.track = new Track();
               entry.track.setName(item.title + "-" + date);
               entry.marker = new Waypoint(null, 0, 0, 0.0D, 0.0D, 0.0F, date, item.zoom, item.title, item.key);
            }
            newMap.put(item, entry);
         }
      }

      this.overlayPaths = overlayPaths;
      this.tracks = newMap;
      this.period = app.settings.multiTime;
      RideSummary session = Aplicacion.instance.getSession();
      this.sessionId = session.title;
      this.sessionKey = session.notes;
      this.userAgent = Aplicacion.locale.toString();
      SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
      // Profile values are in display units, and dividing by distanceFactor converts them: a
      // factor of 0.001 and a setting of 2 give 2000.
      this.alarmDistance = (float)((double) PreferenceUtils.getFloat(prefs, "multitrack_distAlarm", 0.0F) / app.settings.distanceFactor);
      this.alarmSound = prefs.getString("multitrack_alarma", null);
      this.alarmDistance2 = (float)((double) PreferenceUtils.getFloat(prefs, "multitrack_distAlarm2", 0.0F) / app.settings.distanceFactor);
      this.alarmSound2 = prefs.getString("multitrack_alarma2", null);
      this.hasSensor = prefs.getBoolean("mtt_bat", false);
      this.hasHeartRate = prefs.getBoolean("mtt_bpm", false);
      this.saveTrack = prefs.getBoolean("multitrack_save", false);
      this.showTrack = prefs.getBoolean("multitrack_show", false);
      this.updateAlarmArmed();
   }

   @Override
   public void pause() {
      // Hides the overlay, marks the tracker PAUSED and persists that state. The timer keeps
      // sending while recording is on and is cancelled otherwise.
      overlay.setDrawing(false);
      this.state = TrackerService.TrackerState.PAUSED;
      this.saveStateAsync();
      if (!this.app.settings.recording && !this.app.settings.recording) {
         this.cancelTimer();
      }
   }

   @Override
   public void resume() {
      overlay.setDrawing(true);
      // Restarts sending with a fresh timer, whether or not recording is on.
      this.startTimer();
      state = TrackerService.TrackerState.STARTED;
      saveStateAsync();
   }

   @Override
   public void stop() {
      // Tracks are saved before the map is replaced by an empty one. saveState then removes the
      // stored state if the state is CREATED, or otherwise writes an empty track list.
      super.stop();
      overlay.setDrawing(false);
      eventBus.unregister(LocationEvent.TYPE, busListener);
      cancelTimer();
      this.app.settings.multitrackActive = false;
      if(this.saveTrack) {
         saveAllTracks();
      }
      this.tracks = new HashMap<>();
      this.saveStateAsync();
   }

   @Override
   public void start(Object... args) {
      // loadSettings runs first so the period and session values are set, and ensureHandler runs
      // before startTimer so the initial visibility update is sent. trackCount restarts at 0.
      super.start(args);
      loadSettings();
      ensureHandler();
      overlay.setDrawing( true);

      eventBus.register(LocationEvent.TYPE, busListener);
      startTimer();
      trackCount = 0;
      app.settings.multitrackActive = true;
      saveStateAsync();
   }

   /**
    * Builds a box-sized icon. personBitmap is drawn as the background, then the photo is scaled to
    * the box minus a 2*iconScale margin on each side, clipped to circlePath and centred. For a
    * 64-pixel box and iconScale 2, the photo is 56x56 and drawn at (4,4). The clip is set after
    * the background is drawn, so only the photo is made round.
    */
   public final Bitmap makeRoundIcon(Bitmap bitmp) {
      int box = personBitmap.getWidth();
      float offsetF = 2*Aplicacion.instance.settings.iconScale;
      Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmp, (int)(box-offsetF*2), (int)(box-offsetF*2), false);
      Bitmap resized = Bitmap.createBitmap(box, box, Bitmap.Config.ARGB_8888);
      Canvas self = new Canvas(resized);
      self.drawBitmap(personBitmap, 0.0F, 0.0F, null);
      self.clipPath(circlePath);

      float widthOffset = (float)(this.personBitmap.getWidth() - scaledBitmap.getWidth()) / 2;
      self.drawBitmap(scaledBitmap, widthOffset, widthOffset, null);
      return resized;
   }

   @Override
   public void restoreState(boolean buenas) {
      if(buenas) {
         StateStore.remove("ESTADO_TrackingService");
      } else {
         BaseBundle estado = StateStore.load("ESTADO_TrackingService", null);
         if (estado != null && estado.getBoolean("activo", false)) {
            String trackIds = estado.getString("tracks");
            boolean aa_c = estado.getBoolean("aa_l", false);
            boolean aa_l = estado.getBoolean("aa_c", false);
            int lastTrack = estado.getInt("lps_mt", 0);
            if (trackIds != null) {
               ArrayList<ShareableItem> currentStore = MultitrackPrefs.loadDesired(false, null);
               String[] split = trackIds.split(",");
               for (String idStr : split) {
                  String[] parts = idStr.split("\\|");

                  ShareableItem src = null;

                  for (ShareableItem item : currentStore) {
                     if (item.key.equals(parts[0])) {
                        src = item;
                        break;
                     }
                  }

                  if(src!=null) {
                     Track track = TrackDbOps.loadTrack(Integer.parseInt(parts[1]), true, false, false);
                     if (track != null) {
                        TrackEntry entry = new TrackEntry();
                        entry.track = track;
                        entry.marker = new Waypoint(null, 0, 0, 0.0D, 0.0D, 0.0F, new Date(), src.zoom, src.title, src.key);
                        tracks.put(src, entry);
                     }
                  }
               }
            }

            loadSettings();
            app.runOnMainThread(() -> startTracking(aa_l, aa_c, lastTrack));
         }
      }
   }

   @Override
   public void saveStateAsync() {
      // The state is written off the main thread; concurrent writes queue on the monitor in
      // saveState.
      app.getWorkerPool().submit(()->{saveState();});
   }

   /**
    * Only tracks with at least one point in their current segment are saved, each one
    * asynchronously.
    */
   public final void saveAllTracks() {
      for(MultitrackTracker.TrackEntry te : tracks.values()) {
         if(te.track.getCurrent().size()>0) {
            TrackDbOps.saveTrackWithThumbnailAsync(te.track, null, false, false);
         }
      }

   }

   /**
    * Runs on the main thread for each API reply. Replies that arrive in the CREATED state are
    * ignored, unparsable replies are dropped, and error 34 stops multitracking through
    * showSyncError. Otherwise trackCount takes the recorded track's current point count (0 when
    * not recording) before the points are applied.
    */
   public final void onResponse(Message msg) {
      if(state==TrackerState.CREATED) {
         return;
      }
      ApiResponseParser.ApiResponse resp = null;
      boolean err = false;
      String jSON = msg.getData().getString("RESPONSE");

      try {
         resp = store.parseResponse(jSON);
      } catch (Exception e) {
         err = true;
      }

      if(!err && resp != null) {
         if(resp.error==34) {
            this.showSyncError(34);
            return;
         }
         int i=0;
         trackCount = Aplicacion.instance.settings.recording?TrackLogger.getInstance().getCurrentTrack().size():i;
         if(resp.messages instanceof ArrayList) {
            applyPoints((ArrayList<ShareableItem>)resp.messages);
         }
      }
   }

   /**
    * Resumes tracking after restoreState. It registers for locations and joins the tracker
    * service, starts the timer only while recording, and leaves the state PAUSED; a VisitableNode
    * event then announces the tracker.
    */
   public final void startTracking(boolean trackAlarmEnabled, boolean distAlarmEnabled, int lastPostedTrack) {
      ensureHandler();
      app.tracker.addService(this);
      eventBus.register(LocationEvent.TYPE, busListener);
      if(app.settings.recording) {
         startTimer();
      }
      app.settings.multitrackActive = true;
      this.alarm1Enabled = trackAlarmEnabled;
      this.alarm2Enabled = distAlarmEnabled;
      this.trackCount = lastPostedTrack;
      this.state = TrackerState.PAUSED;
      saveStateAsync();
      Aplicacion.instance.eventBus.post(new VisitableNode(this));
   }

   public final void updateAlarmArmed() {
      // Armed when at least one alarm is both enabled and has a positive distance; for example,
      // alarm1 on with distance 0 and alarm2 off leave it unarmed.
      this.alarmArmed = (this.alarmDistance > 0.0F && this.alarm1Enabled) || (this.alarmDistance2 > 0.0F && this.alarm2Enabled);
   }

   /**
    * Runs on the Timer thread and stops its own timer when there is no sender or the state is
    * CREATED. Without a fix it only refreshes visibility. Otherwise it sends the position and the
    * battery level (-1 when disabled). While recording it also sends the signal, the track totals,
    * the heart rate if enabled and the result of encodePoints(trackCount).
    */
   public final void sendLocation() {
      if(trackSender!=null && state!=TrackerState.CREATED) {
         if(lastLocation.getTime()>0) {
            int batt = hasSensor ? (int)TimeSensor.getBatteryLevel() : -1;
            String lname = null;
            double dist = 0.0D;
            double speed = 0.0D;
            int signal = -1;
            int bpm = 0;
            if(Aplicacion.instance.settings.recording) {
               TrackLogger logger = TrackLogger.getInstance();
               signal = logger.getSignalLevel();
               dist = logger.getCurrentTrack().totalDistance;
               speed = logger.getCurrentTrack().totalAscent;
               if(hasHeartRate) {
                  bpm = HeartRateTracker.getInstance().getRecentRate();
               }
               lname = logger.getCurrentTrack().encodePoints(trackCount);
            }

            this.trackSender.sendPosition(this.sessionId, this.sessionKey, this.lastLocation.getLatitude(), this.lastLocation.getLongitude(), this.lastLocation.getAltitude(), this.lastLocation.getTime(), this.lastLocation.getSpeed(), Aplicacion.instance.settings.userName, lname,
                    false, dist, speed, batt, signal, bpm, this.userAgent);
         } else {
            this.trackSender.updateVisibility(this.sessionId, this.sessionKey, false, 0.0D, this.userAgent);
         }
      } else {
         cancelTimer();
      }
   }

   public void setAlarmDistanceEnabled(boolean enabled) {
      this.alarm1Enabled = enabled;
      updateAlarmArmed();
   }

   public void setTrackAlarmEnabled(boolean enabled) {
      this.alarm2Enabled = enabled;
      updateAlarmArmed();
   }

   /**
    * One per followed user: track gathers the reported points, marker holds the latest position
    * and icon, and hasMessage flags a non-empty message.
    */
   public static class TrackEntry {
      public Track track;
      public Waypoint marker;
      public boolean hasMessage;
   }

   /**
    * The JVM initialises this holder only on the first access to get, so the instance is created
    * lazily and once.
    */
   public abstract static class InstanceHolder {
      public static final MultitrackTracker instance = new MultitrackTracker();

      public static MultitrackTracker get() {
         return instance;
      }
   }
}
