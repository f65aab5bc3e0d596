/*
 * Connects the app to an APRS server, turns incoming position and object packets into map markers
 * and, when enabled, reports the device's own position. start and resume register packetListener
 * on the event bus, start the client with the login line built by loadSettings, and start a
 * periodic timer; pause and stop undo these steps. The listener and the timer task both replace
 * the stations map with an edited copy instead of changing it in place, so anyone still holding
 * the old map keeps an unchanged map. Whether the service was active is stored through StateStore
 * so restoreState can bring it back.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.os.BaseBundle;
import android.os.Bundle;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AprsService extends BaseLogger {

    public static AprsService instance;
    /**
     * Two-element offset passed to StationMarker.projectInto each time a station is projected onto
     * the current map geometry.
     */
    public final int[] offset = new int[]{0, 0};
    public final AbstractMapOverlay overlay = new AprsOverlay();
    public String loginLine;
    public String server;
    public String user;
    /**
     * Station markers keyed by the packet's name (callsign); the map is reassigned as a whole on
     * every add or removal rather than edited.
     */
    public HashMap stations = new HashMap<>();

    public Location location;
    /**
     * Own APRS symbol as table and code characters, read from the two-character aprs_icon setting
     * and written into each outgoing position packet.
     */
    public char symbolTable = '/';
    public char symbolCode = '>';
    public boolean outputEnabled;
    public Timer timer;
    /**
     * Handles one packet event: an error plays the app ringtone and posts an ERROR_SERVICE
     * message; otherwise a position is taken from a position body or a selected object body, and
     * the matching marker is created or moved.
     */
    public final PacketEventListener packetListener = new PacketEventListener() {
        @Override
        public void onEvent(PacketEvent event) {
            if (event.error) {
                AlertSoundManager.playSound(app.settings.appRingtone);
                app.eventBus.post(new TypedMessage(TypedMessage.MessageType.ERROR_SERVICE));
                return;
            }
            AprsPacket routeFromEvent = event.packet;

            if (routeFromEvent != null) {
                String callsign = routeFromEvent.getName();
                BaseRecord message = routeFromEvent.getSymbol();
                VectorBase velocity = message.getVelocity();
                float bearing = 0f;
                if (velocity instanceof MovingVelocity) {
                    bearing = ((MovingVelocity) velocity).getBearing();
                }

                // The marker text is the body's description, a newline, then the velocity's own
                // text, or nothing after the newline when there is no velocity.
                String str = "" + message.getDescription() + "\n" + (velocity != null ? velocity.describe() : "");
                Coordinate t0 = null;
                if (message instanceof PositionPacketBody) {
                    PositionPacketBody positionPacketBodyhist = (PositionPacketBody) message;
                    t0 = positionPacketBodyhist.getPosition();
                }
                if (message instanceof ObjectPacketBody) {
                    ObjectPacketBody waypoint = (ObjectPacketBody) message;
                    // An object body that is not selected removes its callsign from the map; the
                    // copy-then-assign keeps the published map unchanged until the swap.
                    if (!waypoint.isSelected()) {
                        // destroy waypoint
                        HashMap sm = (HashMap) getStationMap().clone();
                        sm.remove(callsign);
                        stations = sm;
                        return;
                    } else {
                        t0 = waypoint.getPosition();
                    }
                }
                if (t0 != null) {
                    StationMarker mt = (StationMarker) getStationMap().get(callsign);
                    if (mt == null) {
                        // create new
                        mt = new StationMarker(null, 0, 0, t0.getLatitude(), t0.getLongitude(), t0.getAltitude(), t0.getTime(), 0, callsign, str);

                        // find icon
                        char s = t0.getSymbolTable();
                        // The symbol code is offset from '!', the first printable ASCII symbol
                        // character, and split into a 16-column grid; for example '>' (62) gives
                        // 29, row 1, column 13, so the primary table looks up "aprs0_1_13" and any
                        // other table "aprs1_1_13".
                        int e = t0.getSymbolCode() - 33;
                        int l = e / 16;
                        int m = e % 16;
                        String icon = String.format(Locale.US, "aprs%d_%d_%d", s == '/' ? 0 : 1, l, m);
                        int idIcon = app.getResources().getIdentifier(icon, "drawable", app.getPackageName());
                        Bitmap decodedImage = null;
                        // A zero identifier means no drawable matched, so the marker is stored
                        // without a bitmap.
                        if (idIcon != 0) {
                            if (s == '/' || s == '\\') {
                                decodedImage = BitmapFactory.decodeResource(app.getResources(), idIcon);
                            } else {
                                // For an overlay table character the decoded icon must be mutable
                                // so the character can be drawn onto it with labelPaint, centred
                                // horizontally at three quarters of the height.
                                BitmapFactory.Options bfo = new BitmapFactory.Options();
                                bfo.inMutable = true;
                                decodedImage = BitmapFactory.decodeResource(app.getResources(), idIcon, bfo);
                                // Lowercase 'a' to 'j' are shifted down by 49 to the digits '0' to
                                // '9' before drawing, so 'a' is labelled 0 and 'j' is labelled 9.
                                if (s >= 'a' && s <= 'j') {
                                    s -= 49;
                                }
                                Canvas cv = new Canvas(decodedImage);
                                String label = "" + s;
                                cv.drawText(label, decodedImage.getWidth() / 2f - labelPaint.measureText(label) / 2f, decodedImage.getHeight() * 0.75f, labelPaint);
                            }
                            mt.pointY = 0.5f;

                            mt.setBitmap(decodedImage, false);
                        }

                        // New markers are published through a fresh copy of the map; existing
                        // markers are updated in place in the branch below.
                        HashMap sm = (HashMap) getStationMap().clone();
                        sm.put(callsign, mt);
                        stations = sm;
                    } else {
                        // update data
                        mt.longitude = t0.getLongitude();
                        mt.latitude = t0.getLatitude();
                        mt.altitude = t0.getAltitude();
                        mt.date = t0.getTime();
                    }
                    mt.lastPacket = routeFromEvent;
                    mt.setDescription(str);
                    // The bearing, zero when the velocity is not a MovingVelocity, is kept in the
                    // marker's accuracy field.
                    mt.accuracy = bearing;
                    // refresh track
                    MapGeometry t = overlay.getMapGeometry();
                    if (t != null) {
                        mt.projectInto(t, offset);
                        long timeStampNow = System.currentTimeMillis();
                        if ((timeStampNow - lastRefreshTime) > 1500) {
                            lastRefreshTime = timeStampNow;
                            app.eventBus.post(new EventType(0));
                        }
                    }
                }
            }
        }
    };

    /**
     * Time in milliseconds of the last repaint event posted by the packet listener.
     */
    public long lastRefreshTime;

    public final Paint labelPaint;

    /**
     * The label paint is bold white text sized at 18 units per screen density step.
     */
    public AprsService() {
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextSize(app.settings.density * 18);
    }

    /**
     * Lazily creates the shared instance, checking again inside the class lock so concurrent first
     * calls build only one.
     */
    public static AprsService getInstance() {
        if (instance == null) {
            synchronized (AprsService.class) {
                if (instance == null) {
                    instance = new AprsService();
                }
            }
        }
        return instance;
    }

    /**
     * Runs on the worker pool via saveStateAsync; any state other than CREATED is stored as an
     * active flag, while CREATED removes the stored entry.
     */
    private void saveState() {
        synchronized (this) {
            if (state != TrackerState.CREATED) {
                Bundle bb = new Bundle();
                bb.putBoolean("activo", (state != TrackerState.CREATED));
                StateStore.save(bb, "ESTADO_AprsServicio");
            } else {
                StateStore.remove("ESTADO_AprsServicio");
            }
        }
    }

    public HashMap getStationMap() {
        return stations;
    }

    public final void updateLocation() {
        location = GpsTracker.getInstance().getBestLastLocation(true);
    }

    /**
     * Builds a position report "user>APRS,TCPIP*:!lat table lon code course/speed"; course is the
     * truncated bearing and speed is metres per second times 1.943844, that is knots, each padded
     * to three digits, so bearing 45.7 and 10 m/s give 045/019. Returns null when output is off or
     * no location is known.
     */
    public final String buildPacket() {
        if (outputEnabled && location != null) {
            String lat = Coordinate.formatCoordinate(location.getLatitude(), true, 0);
            String lon = Coordinate.formatCoordinate(location.getLongitude(), false, 0);
            return String.format(Locale.US, "%s>APRS,TCPIP*:!%s%c%s%c%03d/%03d", user, lat, symbolTable, lon, symbolCode, ((int) location.getBearing()), (int) (location.getSpeed() * 1.943844));
        }
        return null;
    }

    /**
     * Works when no timer exists; cancel stops further runs and purge drops cancelled tasks from
     * its queue.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = null;
    }

    /**
     * Any running timer is stopped first, so repeated calls leave exactly one schedule.
     */
    private void startTimer() {
        stopTimer();
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The task stops its own timer once the service is back in CREATED; otherwise the
                // work runs on the main thread, where it refreshes the location, prunes stations
                // and hands buildPacket's line, possibly null, to the client as its pending line.
                if (state != TrackerState.CREATED) {
                    Aplicacion.instance.runOnMainThread(() -> {
                        updateLocation();
                        // remove all stations older than 1 hour
                        HashMap sm = (HashMap) getStationMap().clone();
                        Iterator itr = sm.values().iterator();
                        long timeStampNow = System.currentTimeMillis();
                        while (itr.hasNext()) {
                            StationMarker av = (StationMarker) itr.next();
                            // A station is pruned when its last position time is more than
                            // 3,600,000 ms, one hour, old.
                            if (timeStampNow - av.date.getTime() > (3600 * 1000))
                                itr.remove();
                        }
                        stations = sm;
                        // report myself
                        AprsClient.getInstance().setPendingLine(buildPacket());
                    });
                } else {
                    stopTimer();
                }
            }
        };
        // First run after 3 seconds, then every 61 seconds.
        timer.schedule(timerTask, 3000, 61000);
    }

    @Override
    public void pause() {
        // Pausing keeps the stations map and loginLine, so resume restarts the client with the
        // same login line without reloading settings.
        state = TrackerState.PAUSED;
        overlay.setDrawing(false);
        app.eventBus.unregister(PacketEvent.TYPE, packetListener);
        AprsClient.getInstance().stop();
        stopTimer();
        saveStateAsync();
    }

    @Override
    public void resume() {
        state = TrackerState.STARTED;
        app.eventBus.register(PacketEvent.TYPE, packetListener);
        AprsClient.getInstance().start2(loginLine, server);
        startTimer();
        overlay.setDrawing(true);
    }

    /**
     * Reads the profile's APRS user, passcode, server, filter, output flag and own symbol, and
     * builds the login line from them.
     */
    @Override
    public void loadSettings() {
        Aplicacion app = Aplicacion.instance;
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(app.settings.profileName);
        user = prefs.getString("aprs_user", "ORUXUSER");
        String pass = prefs.getString("aprs_pass", "-1");
        server = prefs.getString("aprs_ip", "euro.aprs2.net:14580");
        String filterURL = prefs.getString("aprs_filter", "");

        updateLocation();
        // With no custom filter, a known location gives a range filter such as
        // "r/40.4168/-3.7038/100" and no location leaves "m/100"; a custom filter gets {lat} and
        // {lon} replaced by four-decimal coordinates, or is sent as written when there is no
        // location.
        String filter = "m/100";
        if (filterURL.isEmpty()) {
            if (location != null) {
                int metersRadius = 100;
                filter = String.format(Locale.US, "r/%.4f/%.4f/%d", location.getLatitude(), location.getLongitude(), metersRadius);
            }
        } else {
            filter = filterURL;
            if (location != null) {
                filter = filter.replace("{lat}", String.format(Locale.US, "%.4f", location.getLatitude()));
                filter = filter.replace("{lon}", String.format(Locale.US, "%.4f", location.getLongitude()));
            }
        }

        loginLine = String.format(Locale.US, "user %s pass %s vers %s %s filter %s", user, pass, "OruxMaps", "4.0.0", filter);
        outputEnabled = prefs.getBoolean("aprs_out", false);
        // The icon setting needs at least two characters, table then code; a shorter value makes
        // charAt throw.
        String symbol = prefs.getString("aprs_icon", "/>");
        symbolTable = symbol.charAt(0);
        symbolCode = symbol.charAt(1);
        // A running client gets the new login line at once instead of waiting for a restart.
        if (AprsClient.getInstance().isRunning())
            AprsClient.getInstance().setLoginLine(loginLine);
    }

    @Override
    public void saveStateAsync() {
        app.getWorkerPool().submit(this::saveState);
    }

    @Override
    public void restoreState(boolean clean) {
        // clean discards any stored flag; otherwise a stored active flag reloads settings and
        // re-registers the service on the main thread.
        if (clean) {
            StateStore.remove("ESTADO_AprsServicio");
        } else {
            BaseBundle bb = StateStore.load("ESTADO_AprsServicio", null);
            if (bb != null) {
                if (bb.getBoolean("activo", false)) {
                    loadSettings();
                    app.runOnMainThread(this::startTracking);
                }
            }
        }

    }

    /**
     * Adds the service to the tracker, marks APRS active in settings, leaves the state PAUSED and
     * announces the service with a VisitableNode event.
     */
    private void startTracking() {
        app.tracker.addService(this);
        app.settings.aprsActive = true;
        state = TrackerState.PAUSED;
        saveStateAsync();
        Aplicacion.instance.eventBus.post(new VisitableNode(this));
    }

    @Override
    public TrackerType getType() {
        return TrackerType.APRS;
    }

    @Override
    public MapOverlay getOverlay() {
        return overlay;
    }

    /**
     * Map marker that also keeps the last packet received for its callsign and the bearing
     * reported with it.
     */
    public static class StationMarker extends Waypoint {
        public AprsPacket lastPacket;
        public float accuracy;

        public StationMarker(Track track, int icon, int color, double latitude, double longitude, float altitude, Date time, int speed, String name, String descripcion) {
            super(track, icon, color, longitude, latitude, altitude, time, speed, name, descripcion);
        }
    }


    @Override
    public void start(Object... params) {
        // Settings are loaded before the listener is registered and the client started, because
        // start2 uses the loginLine and server they set.
        super.start(params);
        loadSettings();
        app.eventBus.register(PacketEvent.TYPE, packetListener);
        AprsClient.getInstance().start2(loginLine, server);
        app.settings.aprsActive = true;
        saveStateAsync();
        startTimer();
        overlay.setDrawing(true);
    }

    @Override
    public void stop() {
        super.stop();
        overlay.setDrawing(false);
        app.eventBus.unregister(PacketEvent.TYPE, packetListener);
        app.settings.aprsActive = false;
        saveStateAsync();
        stopTimer();
        AprsClient.getInstance().stop();
        // Unlike pause, stopping discards all known stations.
        stations = new HashMap<>();
    }
}
