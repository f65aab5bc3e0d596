/*
 * Follows a loaded route against incoming location fixes and feeds the results to the navigation
 * dashboard, alarms and RouteTracker. start registers a throttled location listener and prepares a
 * private copy of the route on the worker pool. Each accepted fix goes through onLocation to
 * processLocation. That method first tries a windowed search around the last matched route point
 * (searchNearestSegment) and falls back to a full scan (searchSegments, which uses updateNearest
 * to choose between local minima). From the matched point it derives remaining distance, ETA,
 * off-route state, the next waypoint and remaining ascent/descent, and posts display and tracker
 * updates to the main thread. stop unregisters the listener and marks the instance finished, so it
 * cannot be started again.
 */
package unnamed;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RouteNavigator2 implements TrackerState {

    // Estimated position on route for the elapsed time
    public final Waypoint currentPosition = new Waypoint(null, 0, 0, 0, 0,
            0.0f, null, 45, "", "");

    public double gpsDistWpt;     // Distance to alert waypoint
    public int maxWptAlarm;       // Max alerts per waypoint
    public double gpsDistRoute;   // Distance to consider off-route
    public double gpsDistWptEnd;  // Distance beyond which repeated off-route alarms stop
    public double trackLength;    // Scale factor for squared distance calc
    public boolean alarmsEnabled;
    public boolean running;
    public boolean paused;
    public boolean offRoute;
    /**
     * Counts fixes seen beyond gpsDistWptEnd while offRouteEventEnabled is on; checkOffRoute
     * publishes a TrackEvent once the count passes 2, and start resets it to 0.
     */
    public int offRouteTicks;
    /**
     * Number of off-route announcements in the current off-route spell; limited by pfMral and
     * reset when back on route, on pause and on start.
     */
    public int repeatCount;
    public boolean avgOnlyNo;
    public boolean useTimeEstimate;
    public int pointStep;         // Route point sampling step
    public int alarmCount;        // Alerts for current waypoint
    public Waypoint lastPoi;      // Last triggered waypoint
    public Waypoint nextPoi;      // Next navigation target
    public double avgSpeed;       // Average speed for time estimate
    /**
     * Added to every event time in processLocation; updateTimeOffset sets it so that later times
     * line up with the route's own time scale.
     */
    public long timeOffset;       // Time delta for time-based updates
    public double lastDistAlarm;
    public long lastWptAlarmTime;
    public double minDistAlarm;
    public long lastRouteAlarmTime;
    /**
     * Upper limit for repeatCount, read from "pf_mral"; a stored 0 becomes Integer.MAX_VALUE, so
     * repeats are then limited only by time and distance.
     */
    public int pfMral;
    public Track route;
    public final InfoPanel.DashboardValue distNextPoiBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.DISTANCIA_NEXTPOI);
    public final InfoPanel.DashboardValue eteNextPoiBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.ETE_NEXTPOI);
    public final InfoPanel.DashboardValue bearingNextPoiBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.RUMBO_NEXTPOINORTEVERDADERO);
    public final InfoPanel.DashboardValue ascentBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.ALTURA_SUBIDA_TOT_FINAL);
    public final InfoPanel.DashboardValue descentBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.ALTURA_BAJADA_TOT_FINAL);

    /**
     * Set by stop; start throws when it is set, so each instance navigates at most once.
     */
    public boolean finished;


    /**
     * Throttles location events to at most one every 2 seconds
     */
    public final Listener locationListener = new Listener() {
        // Advances only when an event is accepted, so dropped events do not push the 2-second
        // window forward.
        public long lastEventTime;

        @Override
        public void onEvent(final LocationEvent event) {
            final long currentTime = System.currentTimeMillis();
            // Example: after an event is accepted at t=0, one at 1500 ms is dropped and one at
            // 2100 ms is accepted. While running is false, nothing is processed.
            if (running && currentTime - lastEventTime > 2000) {
                lastEventTime = currentTime;
                // Route matching and display work run on the worker pool, not on the thread that
                // published the event.
                Aplicacion.instance.getWorkerPool().submit(() -> processEvent(event));
            }
        }

        public final void processEvent(final LocationEvent event) {
            onLocation(event);
        }
    };

    /**
     * candidate is scratch space for the windowed search. current has no object of its own: it
     * refers to nearest or secondNearest, so swaps and clears during a full search act on it until
     * searchSegments reassigns it at the end.
     */
    public final LoadRequest candidate;
    public LoadRequest current;
    public LoadRequest nearest;
    public LoadRequest secondNearest;
    public int searchRange;       // Window for local search

    /**
     * Both alarm distances start at Double.MAX_VALUE so the first distance checked by
     * triggerPoiAlarm passes. Preferences are read here, so Aplicacion.instance.settings must
     * already exist when the navigator is built.
     */
    public RouteNavigator2() {
        candidate = new LoadRequest();
        nearest = new LoadRequest();
        secondNearest = new LoadRequest();
        current = nearest;
        minDistAlarm = Double.MAX_VALUE;
        lastDistAlarm = Double.MAX_VALUE;
        searchRange = 20;
        loadPreferences();
    }

    /**
     * Posts the text message and, if enabled, publishes it as an AlertEvent. The sound is speech
     * only when both TTS settings are on, otherwise the far-from-route ringtone. The device
     * vibrates in every case.
     */
    private void announceState(int textRes, int ttsRes) {
        String message = Aplicacion.instance.getString(textRes);
        Aplicacion.instance.postErrorMessage(message, 0, 4);
        if (Aplicacion.instance.settings.sendAlertEvents) {
            Aplicacion.instance.eventBus.publish(new AlertEvent(message, null));
        }
        if (Aplicacion.instance.settings.ttsEnabled && Aplicacion.instance.settings.enableTtsLejosRuta) {
            String voiceText = Aplicacion.instance.getString(ttsRes);
            TtsManager.getInstance().speakText(voiceText, 1);
        } else {
            AlertSoundManager.playSound(Aplicacion.instance.settings.appRingtoneFar);
        }
        VibrationHelper.vibrateAlarm();
    }

    private void announceOutOfRoute() {
        // The time is stored before announcing; checkOffRoute uses it to keep repeated
        // announcements at least 10 s apart.
        lastRouteAlarmTime = System.currentTimeMillis();
        announceState(R.string.out_ruta, R.string.tts_lejos_ruta);
    }

    private void announceBackOnRoute() {
        // The same string resource serves as both the shown text and the spoken text.
        announceState(R.string.in_ruta, R.string.in_ruta);
    }

    /**
     * Distance from segment (segPt, refPt) to point (lat, lon)
     */
    private static double distanceToSegment(TrackPoint2 segPt, LoadRequest route, double lat, double lon) {
        // The triangle is built from the matched route point C (route.tile), a neighbouring point
        // S (segPt) and the location L. Its sides are |CS| = distFromSegStart, |SL| = distToPt and
        // |CL| = route.priority, so route.priority must already hold the distance from L to C.
        double distFromSegStart = GeoMath.haversineDistance(route.tile.latitude, route.tile.longitude, segPt.latitude, segPt.longitude);
        double distToPt = GeoMath.haversineDistance(segPt.latitude, segPt.longitude, lat, lon);
        double segDist = route.priority;
        // Check if obtuse triangle
        double segSq = segDist * segDist;
        double startSq = distFromSegStart * distFromSegStart;
        double ptSq = distToPt * distToPt;
        // An obtuse angle at S or C means the foot of the perpendicular lies outside segment CS,
        // so the nearer endpoint distance is used instead. Example: |CS|=30, |SL|=50, |CL|=20
        // gives 2500 > 900+400, so the result is min(20, 50) = 20.
        if (segSq > startSq + ptSq || ptSq > startSq + segSq) {
            return Math.min(segDist, distToPt);
        }
        return MathUtils.triangleHeight(distFromSegStart, distToPt, segDist);
    }

    /**
     * Find position along route reached at 'time', from the recorded point times.
     * With the average speed estimate enabled, delegates to updatePoiByTime.
     */
    private void updatePoiByDistance(long time) {
        // With the average-speed estimate the position is derived from distance instead of
        // recorded times.
        if (useTimeEstimate) {
            updatePoiByTime(time);
            return;
        }
        // Walk through paths to find the first point reached after 'time'
        for (TrackPath path : route.getSegments()) {
            // Only paths whose end time plus paused time reaches 'time' are scanned; earlier ones
            // are skipped whole.
            if (time <= path.endTime + path.pausedTime) {
                try {
                    List<TrackPoint2> points = path.readPoints();
                    final int count = points.size();
                    if (count == 0) continue;
                    final long pathStartTime = points.get(0).time;
                    for (int i = 0; i < count; i += pointStep) {
                        TrackPoint2 pt = points.get(i);
                        // A point's route time is its offset from the path's first point plus
                        // path.endTime. Example: endTime 600000 and an offset of 30000 give
                        // 630000, compared against 'time'.
                        if (pt.time - pathStartTime + path.endTime > time) {
                            currentPosition.latitude = pt.latitude;
                            currentPosition.longitude = pt.longitude;
                            return;
                        }
                    }
                } finally {
                    // Because the release is in finally, the read lock is released on every exit,
                    // including the continue for an empty path and the early return.
                    path.releaseReadLock();
                }
            }
        }
        // Default to last point if time exceeds total
        GeoPoint lastPoint = route.getLastPoint();
        if (lastPoint != null) {
            currentPosition.latitude = lastPoint.latitude;
            currentPosition.longitude = lastPoint.longitude;
        }
    }

    /**
     * Find position along route at the distance covered at average speed in 'time'.
     */
    private void updatePoiByTime(long time) {
        // time / 1000L is integer division, so milliseconds are truncated to whole seconds.
        // Example: 12999 ms with avgSpeed 1.5 gives 12 × 1.5 = 18.
        double targetDistance = avgSpeed * (time / 1000L);
        double accumulatedDistance = 0;
        List<TrackPath> paths = route.getSegments();
        int pathCount = paths.size();

        for (int pathIdx = 0; pathIdx < pathCount; pathIdx++) {
            TrackPath path = paths.get(pathIdx);
            // Paths that end before the target are added by their whole length without reading
            // their points.
            if (accumulatedDistance + path.length < targetDistance) {
                accumulatedDistance += path.length;
            } else {
                try {
                    List<TrackPoint2> points = path.readPoints();
                    int pointCount = points.size();
                    if (pointCount == 0) continue;
                    for (int ptIdx = 0; ptIdx < pointCount; ptIdx++) {
                        TrackPoint2 pt = points.get(ptIdx);
                        // Within the path that reaches the target, each point's distance value is
                        // added until the running sum reaches the target, and that point becomes
                        // the estimate.
                        accumulatedDistance += pt.distance;
                        if (accumulatedDistance >= targetDistance) {
                            currentPosition.latitude = pt.latitude;
                            currentPosition.longitude = pt.longitude;
                            return;
                        }
                    }
                } finally {
                    path.releaseReadLock();
                }
            }
        }
        // Use last point if target exceeds total length
        GeoPoint lastPoint = route.getLastPoint();
        if (lastPoint != null) {
            currentPosition.latitude = lastPoint.latitude;
            currentPosition.longitude = lastPoint.longitude;
        }
    }

    /**
     * Trigger alarm when approaching a waypoint
     */
    private void triggerPoiAlarm(Waypoint poi, double distance) {
        // A new waypoint restarts the count, the distance limits and the 5-second spacing.
        if (poi != lastPoi) {
            lastPoi = poi;
            alarmCount = 0;
            minDistAlarm = Double.MAX_VALUE;
            lastDistAlarm = Double.MAX_VALUE;
            lastWptAlarmTime = 0;
        }
        // The distance must be strictly smaller than at the previous check. lastDistAlarm is
        // updated even when nothing fires, so moving away blocks alarms for this waypoint.
        if (alarmCount < maxWptAlarm && distance < lastDistAlarm) {
            final long currentTime = System.currentTimeMillis();
            lastDistAlarm = distance;
            if (distance > 5 && currentTime - lastWptAlarmTime > 5000
                    && distance < minDistAlarm) {
                // Each alarm requires the next one to be at least 35% closer. Example: alarms at
                // 80 m, then below 52, below 33.8 and below about 21.97 m, up to maxWptAlarm
                // alarms (default 4). Distances of 5 m or less never fire.
                minDistAlarm = 0.65 * distance;
                lastWptAlarmTime = currentTime;
                alarmCount++;
                if (alarmsEnabled) {
                    VibrationHelper.vibrateAlarm();
                    AlertSoundManager.announce(poi, distance);
                    if (Aplicacion.instance.settings.sendAlertEvents) {
                        Aplicacion.instance.eventBus.publish(new AlertEvent(poi.name, poi.description));
                    }
                }
            }
        }
    }

    /**
     * Check if off-route and send alarms as needed
     */
    private void checkOffRoute() {
        // The location counts as off route when its distance to the matched route point exceeds
        // gpsDistRoute. With the defaults, 80 m is off route and 240 m is gpsDistWptEnd.
        if (gpsDistRoute < current.priority) {
            // Way off-route
            if (!offRoute
                    || System.currentTimeMillis() - lastRouteAlarmTime > 10000
                    && (gpsDistWptEnd > current.priority && repeatCount < pfMral)) {
                // Reached on the first off-route fix, or later when more than 10 s have passed,
                // the distance is still under gpsDistWptEnd and repeatCount is below pfMral.
                // Because && binds tighter than ||, the first announcement ignores those limits.
                announceOutOfRoute();
                repeatCount++;
            }
            offRoute = true;
            // Beyond gpsDistWptEnd, further announcements stop; a TrackEvent is published instead
            // once the fourth such fix is seen (ticks 0, 1 and 2 only increment).
            if (gpsDistWptEnd < current.priority && Aplicacion.instance.settings.offRouteEventEnabled) {
                final int MAX_INVALID_TICKS = 2;
                if (offRouteTicks > MAX_INVALID_TICKS) {
                    Aplicacion.instance.eventBus.publish(new TrackEvent());
                    // Setting the counter near Integer.MIN_VALUE keeps it far below the limit
                    // afterwards, so the event is not published again until start resets it.
                    offRouteTicks = Integer.MIN_VALUE + 1;
                } else {
                    offRouteTicks++;
                }
            }
        } else {
            // Back on route
            if (offRoute) {
                // Back-on-route is announced only on the transition from off route.
                announceBackOnRoute();
            }
            repeatCount = 0;
            offRoute = false;
        }
    }

    /**
     * Update waypoint navigation: find the next waypoint ahead on the route
     */
    private double updateNextPoi(double distance, double lat, double lon, double speed) {
        // Requires nextPoi to be non-null; processLocation only calls this method in that case.
        Waypoint previousPoi = nextPoi;
        List<Waypoint> waypoints = route.getWaypoints();
        int index = 0;
        double distToNext;
        // Since distance is current.priority + current.tile.distance, threshold equals the matched
        // point's distance value.
        double threshold = distance - current.priority;
        // Find next waypoint ahead on route
        for (Waypoint wpt : waypoints) {
            // Picks the first waypoint in list order with a non-negative distanceToRoute and a
            // position.zoom not above threshold. If none matches, nextPoi keeps its old value.
            if (wpt.distanceToRoute >= 0 && wpt.position.zoom <= threshold) {
                nextPoi = wpt;
                break;
            }
            index++;
        }
        // Notify map of new target if changed
        if (previousPoi != nextPoi) {
            Aplicacion.instance.eventBus.publish(new VisitorNode(nextPoi));
            final int sendIndex = index;
            Aplicacion.instance.runOnMainThread(() -> sendPoiIndex(sendIndex));
        }

        // Calculate navigation stats
        double bearing = GeoMath.bearing(lat, lon, nextPoi.latitude, nextPoi.longitude);
        double directDist = GeoMath.haversineDistance(lat, lon, nextPoi.latitude, nextPoi.longitude);
        AppSettings settings = Aplicacion.instance.settings;
        long eta;
        // ETA divides the straight-line distance by the configured average speed when it is
        // enabled and positive, otherwise by the current speed. It is 0 when there is no positive
        // speed.
        if (settings.useAvgSpeed && settings.avgSpeed > 0) {
            eta = (long) (directDist / settings.avgSpeed);
        } else if (speed > 0) {
            eta = (long) (directDist / speed);
        } else {
            eta = 0;
        }
        // Example: with directDist 1500, distance 5000 and zoom 3200, the shown distance is 5000 −
        // 3200 = 1800. Below 200 the straight-line value is always used.
        distToNext = (directDist < 200)
                ? directDist
                : (distance < nextPoi.position.zoom
                ? directDist
                : distance - nextPoi.position.zoom);
        showNextPoiInfo(distToNext, eta, bearing);

        // Trigger alarm if close enough
        double alarmThreshold = (!(speed <= 0) && !(gpsDistWpt > 0))
                ? Math.max(40, speed * 10)
                : gpsDistWpt;
        // Without a configured gpsDistWpt, a moving user gets a threshold of max(40, 10 × speed);
        // for example, speed 6 gives 60. Otherwise gpsDistWpt is used (default 80). Either way the
        // threshold is at least 10.
        alarmThreshold = Math.max(alarmThreshold, 10);
        if (directDist <= alarmThreshold) {
            triggerPoiAlarm(nextPoi, directDist);
        }

        // The straight-line distance becomes poiDistance in sendNavData.
        return directDist;
    }

    /**
     * Swap candidates if needed so the closer one ends up in secondNearest
     */
    private void swapNearestSegments() {
        // secondNearest holds the chosen candidate; this keeps the smaller priority there.
        if (nearest.priority < secondNearest.priority) {
            LoadRequest temp = secondNearest;
            secondNearest = nearest;
            nearest = temp;
        }
    }

    /**
     * Swap nearest candidate
     */
    private void swapNearest() {
        // Unconditional exchange of the two references, used when a comparison other than distance
        // picked nearest.
        LoadRequest temp = secondNearest;
        secondNearest = nearest;
        nearest = temp;
    }

    /**
     * Main location processing: find position on route and update navigation
     */
    private void processLocation(double lat, double lon, double speed, long time,
                                double altitude, double bearing) {
        // Shifts the event time onto the route's time scale before any search uses it.
        time += timeOffset;

        // Determine if we need a global search (no current position or location jump too big)
        boolean performGlobalSearch;
        // Without a matched point the full scan is forced; otherwise the windowed search decides
        // whether it is needed.
        if (!(performGlobalSearch = (current.tile == null))) {
            performGlobalSearch = searchNearestSegment(lat, lon, time, bearing);
        }
        if (performGlobalSearch) {
            searchSegments(lat, lon, altitude, time, bearing);
        }

        if (current.tile != null) {
            // Distance to the route point plus that point's distance value; this sum is shown and
            // used for the ETA.
            final double totalDistance = current.priority + current.tile.distance;
            // Elapsed time in whole seconds, taken from the matched point's recorded time.
            final long elapsed = (time - current.tile.time + current.startTime) / 1000;
            final long eta;
            AppSettings settings = Aplicacion.instance.settings;
            if (settings.useAvgSpeed
                    && settings.avgSpeed > 0) {
                eta = (long) (totalDistance / settings.avgSpeed);
            } else if (speed > 0) {
                eta = (long) (totalDistance / speed);
            } else {
                eta = 0;
            }

            // The off-route check runs only while paused is set; pause also resets offRoute and
            // repeatCount.
            if (paused) {
                checkOffRoute();
            }

            // Update waypoint navigation
            final double poiDistance = ((nextPoi == null)
                    ? 0.0 : updateNextPoi(totalDistance, lat, lon, speed));

            // Remaining ascent and descent are taken from the matched point.
            updateDistanceToDest(current.tile);

            // Send data to track screen
            Aplicacion.instance.runOnMainThread(() ->
                sendNavData(totalDistance, poiDistance, elapsed, eta));
        }
    }

    /**
     * Update text of the next POI boxes
     */
    private void showNextPoiInfo(double distance, long eta, double bearing) {
        // The box fields are filled here and published later by showDistance on the main thread.
        AppSettings settings = Aplicacion.instance.settings;
        double longDistance = distance * settings.longDistanceFactor;

        // Long unit example: 1234 m with factor 0.001 gives 1.234, shown as "1" with unit ".23"
        // (the separator comes from settings). The fraction is truncated, not rounded.
        if (longDistance >= 1) {
            int intDist = (int) longDistance;
            String distText = String.valueOf(intDist);
            String decimal = String.format(Locale.US, "%c%02d", settings.decimalSeparator,
                    (int) (100.0 * (longDistance - intDist)));
            distNextPoiBox.value = distText;
            distNextPoiBox.unit = decimal;
            distNextPoiBox.label = settings.longDistanceUnit;
        } else {
            int meters = (int) (distance * settings.altitudeFactor);
            if (meters > 10) {
                // Short distances above 10 are rounded to the nearest 10, e.g. 347 → 352/10×10 =
                // 350. Values of 10 or less stay exact.
                meters = (meters + 5) / 10 * 10;
            }
            distNextPoiBox.value = String.valueOf(meters);
            distNextPoiBox.unit = "";
            distNextPoiBox.label = settings.altitudeUnit;
        }

        // The bearing is normalised to 0–360 before scaling; -15 becomes 345 and is shown as
        // "345", zero-padded to three digits.
        bearingNextPoiBox.value = String.format(Aplicacion.fallbackLocale,
                "%03d", (int) (((bearing + 360) % 360) * settings.angleFactor));

        eteNextPoiBox.value = FormatUtils.formatDurationWithDays(eta);

        Aplicacion.instance.runOnMainThread(this::showDistance);
    }

    /**
     * Update next POI distance, ETE and bearing display boxes
     */
    private void showDistance() {
        Aplicacion.instance.messenger.publishAll(distNextPoiBox, eteNextPoiBox, bearingNextPoiBox);
    }

    /**
     * Update elevation display boxes
     */
    private void showAscentDescent() {
        Aplicacion.instance.messenger.publishAll(ascentBox, descentBox);
    }

    /**
     * Set route: copy track, prepare statistics, setup navigation
     */
    private void setRoute(Track track) {
        // Example: 500 points over 20000 m (40 per point, total below 100000) take the copy(true)
        // path followed by closeTrack. Empty, dense or longer tracks use copy(false).
        if (track.size() > 0
                && track.totalDistance / track.size() > 20
                && track.totalDistance < 100000) {
            track = track.copy(true);
            TrackImport.closeTrack(track);
        } else {
            track = track.copy(false);
        }
        checkRouteData(track);

        GeoPoint firstPoint = track.getFirstPoint();
        if (firstPoint != null) {
            // The aspect factor at the first point is used by every squaredDistance comparison for
            // this route.
            trackLength = GeoMath.latLonAspect(firstPoint.latitude, firstPoint.longitude);

            // Calculate sampling step based on point density
            pointStep = 1;
            // Sampling step example: with 2 m between points the step is 1 + 5 = 6. With 30000
            // points the loop then raises it to 15, since 30000/15 = 2000 is no longer above 2000.
            int pointCount = track.size();
            double pointDensity = track.totalDistance / pointCount;
            if (pointDensity > 0) {
                pointStep += (int) (10 / pointDensity);
            }
            while ((pointCount / pointStep) > 2000) {
                pointStep++;
            }

            if (pointDensity > 0) {
                // Local search window: 300 m worth of points, clamped to 10–50. For example, 2 m
                // spacing gives 150, clamped to 50, and 40 m spacing gives 7, raised to 10.
                searchRange = (int) (300 / pointDensity);
            } else {
                searchRange = 10;
            }
            if (searchRange < 10) {
                searchRange = 10;
            } else if (searchRange > 50) {
                searchRange = 50;
            }
        }
        route = track;
        // Navigation starts at the first waypoint; with no waypoints nextPoi stays null and
        // waypoint guidance is skipped in processLocation.
        nextPoi = route.getFirstWaypoint();
        if (nextPoi != null) {
            Aplicacion.instance.eventBus.publish(new VisitorNode(nextPoi));
            Aplicacion.instance.runOnMainThread(this::sendPoi);
        }
    }

    // === Background work: delegate to tracker (runs on UI/main thread) ===

    /**
     * Send POI navigation info to tracker
     */
    private void sendPoiIndex(int index) {
        // Runs on the main thread after a possible stop, so running is checked again.
        if (running) {
            RouteTracker.getInstance().setWaypointIndex(nextPoi, index);
        }
    }

    /**
     * Send the first POI to tracker
     */
    private void sendPoi() {
        if (running) {
            RouteTracker.getInstance().setWaypointIndex(nextPoi, 0);
        }
    }

    /**
     * Replace route waypoints and recompute stats (called from worker thread)
     */
    private void replaceRouteWaypoints(Track route) {
        // A new list is built so the navigator's route copy does not share the caller's list;
        // totals are then recomputed.
        this.route.setWaypoints(new ArrayList<>(route.getWaypoints()));
        computeRouteStats(this.route);
    }

    // === Route calculations ===

    /**
     * Absolute difference in degrees between the bearing of the segment ending
     * at the candidate point and the given bearing.
     */
    public static double angleDifference(TrackPath path, LoadRequest nearest, double bearing) {
        // For col > 0 the segment runs from point col−1 to col. For col 0, idx becomes −1, so both
        // ends are read from point 0.
        int idx = nearest.col;
        GeoPoint start = path.pointAt(--idx < 0 ? 0 : idx);
        GeoPoint end = path.pointAt(idx + 1);
        double segmentBearing = GeoMath.bearing(start.latitude, start.longitude, end.latitude, end.longitude);
        double diff = Math.abs(segmentBearing - bearing);
        // Differences above 180 are wrapped. Example: segment 350 and bearing 10 give 340,
        // rewritten as 10 + 360 − 350 = 20.
        if (diff > 180) {
            if (bearing > segmentBearing) {
                diff = segmentBearing + 360 - bearing;
            } else {
                diff = bearing + 360 - segmentBearing;
            }
        }
        return diff;
    }

    /**
     * Refine the candidate distance using the segments to the points
     * 'step' positions before and after it.
     */
    public static void updateSegmentDistance(Track track, LoadRequest request, int step, double lat, double lon) {
        // Checks the segments to the points 'step' before and after request.col, and keeps the
        // smaller of the current priority and those segment distances.
        TrackPath path = track.getSegments().get(request.row);
        double distance;
        try {
            List<TrackPoint2> points = path.readPoints();
            int col = request.col;
            // The previous neighbour must have an index strictly above 0, so point 0 is never used
            // as the earlier segment end.
            if (col - step > 0) {
                distance = distanceToSegment(points.get(col - step), request, lat, lon);
            } else {
                distance = Double.MAX_VALUE;
            }
            if (request.col + step < points.size()) {
                double nextDistance = distanceToSegment(points.get(request.col + step), request, lat, lon);
                if (nextDistance < distance) {
                    distance = nextDistance;
                }
            }
        } finally {
            path.releaseReadLock();
        }
        // Priority can only decrease here.
        if (distance < request.priority) {
            request.priority = distance;
        }
    }

    /**
     * Prepare route statistics and build slope segments if missing
     */
    public final void checkRouteData(Track track) {
        // Fills accumulated values and per-segment data; slope segments are built only if the
        // track has none yet.
        SeriesStatsUtils.accumulateValues(track);
        SeriesStatsUtils.accumulateSegments(track);
        if (track.getSlopeSegments() == null) {
            track.setSlopeSegments(SlopeSegments.buildSlopeSegments(track));
        }
    }

    /**
     * Recompute route statistics
     */
    public final void computeRouteStats(Track track) {
        SeriesStatsUtils.accumulateTotals(track);
    }

    /**
     * Send navigation data to tracker on main thread
     */
    public final void sendNavData(double distance, double poiDistance, long elapsed, long eta) {
        // Reads current.tile, which processLocation has checked to be non-null before posting this
        // call.
        if (running) {
            RouteTracker tracker = RouteTracker.getInstance();
            tracker.updateFromRoute(route, currentPosition.latitude, currentPosition.longitude,
                    distance, poiDistance, elapsed, eta,
                    current.tile.altitude, current.priority);
        }
    }

    /**
     * Search for closest segment to current position within configurable range.
     *
     * @return true if a full search is needed, false if the local candidate was accepted.
     */
    public final boolean searchNearestSegment(double lat, double lon, long time, double bearing) {
        List<TrackPath> paths = route.getSegments();
        // current.row must index a path of the route; an empty path sends the caller to the full
        // scan.
        TrackPath path = paths.get(current.row);
        final int pathLength = path.size();
        if (pathLength == 0) {
            return true;
        }

        // Window example: col 5 with searchRange 20 on a 100-point path scans indices 0–25.
        int minLimit = Math.max(0, current.col - searchRange);
        int maxLimit = Math.min(pathLength - 1, current.col + searchRange);

        candidate.clear();

        // Search within range for closest segment
        try {
            List<TrackPoint2> points = path.readPoints();
            final long pathStartTime = points.get(0).time;
            int idx = minLimit;
            final int endIdx = maxLimit;
            while (idx <= endIdx) {
                // Route points must be TrackPoint3 instances; the cast fails otherwise.
                TrackPoint3 pt = (TrackPoint3) points.get(idx);
                // The aspect-scaled squared distance only ranks points; the real distance is
                // computed once a winner is found.
                double distance = GeoMath.squaredDistance(lat, lon, pt.latitude, pt.longitude, trackLength);
                if (distance < candidate.priority) {
                    candidate.set(pt, current.row, idx, pathStartTime, path.endTime, distance);
                }
                idx++;
            }
        } finally {
            path.releaseReadLock();
        }

        if (candidate.tile == null) {
            return true;
        }
        // priority is replaced by the haversine distance because updateSegmentDistance treats it
        // as a triangle side.
        candidate.priority = GeoMath.haversineDistance(lat, lon, candidate.tile.latitude, candidate.tile.longitude);
        updateSegmentDistance(route, candidate, 1, lat, lon);
        // The local match is kept only if it is within gpsDistRoute and the segment direction is
        // within 90° of the bearing; otherwise the full scan runs.
        if (candidate.priority < gpsDistRoute) {
            double angleDiff = angleDifference(path, candidate, bearing);
            if (angleDiff > 90) {
                return true;
            }
            // Copies into the object current refers to (nearest or secondNearest), so the
            // reference itself does not change.
            current.copyFrom(candidate);
            if (Aplicacion.instance.settings.timePositionEnabled && time > 0) {
                updatePoiByDistance(time);
            }
            return false;
        }
        return true;
    }

    /**
     * Search all paths and points for nearest segment.
     * Optimizes by detecting local minima.
     * Updates navigation data with new closest segment if found.
     */
    public final void searchSegments(double lat, double lon, double altitude, long time,
                               double bearing) {
        // Scans every path at pointStep. While scanning it keeps the nearest point, finds the
        // first point past 'time' for currentPosition, and resolves each local minimum into a kept
        // candidate.
        boolean findTimePosition = time > 0;  // Still looking for the point reached at 'time'
        boolean approaching = false;  // Track if still moving toward local minimum
        double prevDist = Double.MAX_VALUE;

        nearest.clear();
        secondNearest.clear();

        List<TrackPath> paths = route.getSegments();
        final int pathTotal = paths.size();

        for (int row = 0; row < pathTotal; row++) {
            TrackPath path = paths.get(row);
            try {
                List<TrackPoint2> points = path.readPoints();
                final int pathLength = points.size();
                if (pathLength == 0) {
                    continue;
                }
                final long pathStartTime = points.get(0).time;
                // The first point of each path is always sampled; others only every pointStep.
                for (int col = 0; col < pathLength; col += pointStep) {
                    TrackPoint3 trackPoint = (TrackPoint3) points.get(col);
                    double distance = GeoMath.squaredDistance(lat, lon, trackPoint.latitude,
                            trackPoint.longitude, trackLength);

                    // Update nearest if this point is closer
                    if (distance < nearest.priority) {
                        nearest.set(trackPoint, row, col, pathStartTime, path.endTime,
                                distance);
                    }

                    // Set current position to the first point reached after 'time'
                    if (findTimePosition
                            && trackPoint.time - pathStartTime + path.endTime > time) {
                        currentPosition.latitude = trackPoint.latitude;
                        currentPosition.longitude = trackPoint.longitude;
                        findTimePosition = false;
                    }

                    // Detect if moving away from local minimum
                    boolean movingAway = distance > prevDist;
                    // A rise after a fall marks a local minimum. nearest then holds the closest
                    // point since the last reset, and its priority becomes the real distance.
                    if (movingAway && approaching) {
                        // Replace squared distance with the real distance
                        nearest.priority = GeoMath.haversineDistance(lat, lon, nearest.tile.latitude, nearest.tile.longitude);
                        // The first minimum is moved into secondNearest; nearest becomes the empty
                        // object and starts collecting again.
                        if (secondNearest.tile == null) {
                            // First local minimum found
                            swapNearest();
                        } else {
                            // For later minima updateNearest keeps the better of the two in
                            // secondNearest and clears nearest.
                            updateNearest(route, altitude, bearing);
                        }
                    }
                    prevDist = distance;
                    // Equal distances count as approaching. prevDist carries over between paths,
                    // so a minimum can span a path boundary.
                    approaching = !movingAway;
                }
            } finally {
                path.releaseReadLock();
            }
        }

        // Finalize nearest candidate distance
        if (secondNearest.tile != null && nearest.tile != null) {
            // The last collection never saw a rise, so it is settled here against the kept
            // candidate.
            nearest.priority = GeoMath.haversineDistance(lat, lon, nearest.tile.latitude, nearest.tile.longitude);
            updateNearest(route, altitude, bearing);
        }

        // Update current position on route
        current = (secondNearest.tile == null
                ? nearest : secondNearest);
        // Without any local minimum, current is nearest, whose priority may still be the squared
        // measure; an empty route leaves current.tile null.
        if (current.tile != null) {
            // Refines with neighbours pointStep apart, matching the sampling used in the scan.
            updateSegmentDistance(route, current, pointStep, lat, lon);
        }
    }

    /**
     * Choose between the two candidates: the preferred one ends up in
     * secondNearest and nearest is cleared.
     */
    public final void updateNearest(Track route, double currentDistance, double bearing) {
        // When both candidates are within gpsDistRoute and far apart in index, direction or
        // covered distance decides; otherwise the closer one wins.
        final double threshold = gpsDistRoute;
        if (nearest.priority < threshold) {
            if (secondNearest.priority < threshold) {
                // Indices less than 20 apart are treated as the same stretch, so the closer one is
                // kept. Only col is compared, not row.
                if (Math.abs(secondNearest.col - nearest.col) < 20) {
                    swapNearestSegments();
                } else {
                    // A bearing of exactly 0 is treated as having no direction. The candidate
                    // whose segment is better aligned is moved to secondNearest.
                    if (bearing != 0) {
                        double d1 = angleDifference(route.getSegments().get(nearest.row), nearest, bearing);
                        double d2 = angleDifference(route.getSegments().get(secondNearest.row), secondNearest, bearing);
                        if (d1 < d2) {
                            swapNearest();
                        }
                    } else if (currentDistance > 0) {
                        // currentDistance receives the ev.distance passed down from onLocation;
                        // the candidate whose totalDistance minus its distance value is closer to
                        // it is kept.
                        double totalLength = this.route.totalDistance;
                        double d1 = totalLength - nearest.tile.distance;
                        double d2 = totalLength - secondNearest.tile.distance;
                        if (Math.abs(d1 - currentDistance) < Math.abs(d2 - currentDistance)) {
                            swapNearest();
                        }
                    } else {
                        swapNearestSegments();
                    }
                }
            } else {
                swapNearestSegments();
            }
        } else {
            swapNearestSegments();
        }
        // nearest is emptied so the scan can collect the next local minimum.
        nearest.clear();
    }

    /**
     * Update remaining ascent and descent boxes
     */
    public final void updateDistanceToDest(TrackPoint3 current) {
        // The matched point's speed and accuracy fields are subtracted from the route totals;
        // results below 0 are shown as 0.
        int up = Math.max(0, (int) (route.totalAscent - current.speed));
        int down = Math.max(0, (int) (route.totalDescent - current.accuracy));
        ascentBox.value = String.valueOf(up);
        descentBox.value = String.valueOf(down);
        Aplicacion.instance.runOnMainThread(this::showAscentDescent);
    }

    /**
     * Called when the route has been updated.
     */
    @Override
    public void onRouteUpdated(Track route) {
        if (running) {
            // The waypoint replacement runs on the worker pool; updates arriving after stop are
            // ignored.
            Aplicacion.instance.getWorkerPool().submit(() -> replaceRouteWaypoints(route));
        }
    }

    @Override
    public void resume() {
        // Only clears the flag; processLocation's off-route check runs while paused is set.
        paused = false;
    }

    @Override
    public void reset() {
        throw new RuntimeException("");
    }

    /**
     * Stop navigation and unsubscribe from events
     */
    @Override
    public void stop() {
        // Clearing running makes the listener ignore new events and makes pending main-thread
        // callbacks do nothing.
        running = false;
        finished = true;
        Aplicacion.instance.eventBus.removeListener(LocationEvent.LOCATION, locationListener);
    }

    @Override
    public void onZoom(int zoomLevel, int direction) {
        throw new RuntimeException("");
    }

    @Override
    public void clear() {
        throw new RuntimeException("");
    }

    @Override
    public void enableAlarms() {
        // Only the waypoint alarm sound and vibration depend on this flag; the off-route
        // announcements do not.
        alarmsEnabled = true;
    }

    /**
     * Load navigation preferences
     */
    @Override
    public void loadPreferences() {
        // Reads the active profile's preferences; called from the constructor and through the
        // interface.
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        this.gpsDistWpt = PreferenceUtils.getInt(prefs, "gps_dist_wpt", 80);
        this.gpsDistRoute = PreferenceUtils.getInt(prefs, "gps_dist_ruta", 80);
        this.maxWptAlarm = PreferenceUtils.getInt(prefs, "max_wptAlarm", 4);
        // The end distance is an offset over the off-route distance: the defaults give 160 + 80 =
        // 240.
        this.gpsDistWptEnd = PreferenceUtils.getInt(prefs, "gps_dist_wpt_end", 160) + gpsDistRoute;
        int pfMral = PreferenceUtils.getInt(prefs, "pf_mral", Integer.MAX_VALUE);
        this.pfMral = pfMral == 0 ? Integer.MAX_VALUE : pfMral;
        bearingNextPoiBox.label = Aplicacion.instance.settings.angleUnit;
        distNextPoiBox.label = Aplicacion.instance.settings.longDistanceUnit;
        descentBox.label = ascentBox.label =  Aplicacion.instance.settings.altitudeUnit;
        // avgSpeed is read before start, which uses it to choose between time-based and
        // distance-based estimates.
        this.avgSpeed = prefs.getFloat("vp_speed_avg_val2", 0f);
        this.avgOnlyNo =prefs.getBoolean("avg_onl_no", false);
    }

    @Override
    public void pause() {
        // Resets the off-route state so the next check starts fresh.
        paused = true;
        offRoute = false;
        repeatCount = 0;
    }

    @Override
    public void disableAlarms() {
        alarmsEnabled = false;
    }

    /**
     * Calculate time offset between predicted and actual time
     */
    @Override
    public void updateTimeOffset(long time) {
        // Requires a matched point and a valid row; otherwise the offset is left unchanged.
        if (current.tile != null && route.getSegments().size() > current.row) {
            TrackPath path = route.getSegments().get(current.row);
            if (!useTimeEstimate) {
                // The offset makes time + timeOffset equal the matched point's route time, as used
                // in updatePoiByDistance.
                timeOffset = (current.tile.time - current.startTime + path.endTime) - time;
            } else {
                // With the speed estimate, the offset is the time to cover totalDistance −
                // tile.distance at avgSpeed. updatePoiByTime then multiplies it back by avgSpeed,
                // which gives that same distance as its target.
                timeOffset = ((long) ((route.totalDistance - current.tile.distance) / avgSpeed)) * 1000 - time;
            }
        }
    }

    /**
     * Starts navigation with given route and optional waypoint
     */
    @Override
    public void start(Track route, Waypoint waypoint) {
        // The instance is single-use: after stop, finished blocks a restart.
        if (finished) {
            throw new RuntimeException("one use only class!!");
        }
        if (route == null) {
            throw new RuntimeException("");
        }
        // Time is estimated from the average speed only when one is set and the route has no
        // recorded time, or when avg_onl_no is set.
        useTimeEstimate = (avgSpeed > 0.0 && (route.totalTime == 0 || avgOnlyNo));
        running = true;
        offRoute = false;
        offRouteTicks = 0;
        repeatCount = 0;
        Aplicacion.instance.eventBus.addListener(LocationEvent.LOCATION, locationListener);
        // The route is copied and prepared on the worker pool after the listener is registered.
        Aplicacion.instance.getWorkerPool().submit(() -> prepareRoute(route));
    }

    private void onLocation(LocationEvent ev) {
        double lat = ev.location.getLatitude();
        double lon = ev.location.getLongitude();
        // The bearing is kept within 0–360 before it is compared in angleDifference.
        double bearing = (ev.location.getBearing() + 360.0) % 360.0;
        // A speed of 0 means the GPS speed is used.
        double speed = ev.speed==0?ev.location.getSpeed():ev.speed;
        // ev.distance is passed in the altitude position; it reaches updateNearest as
        // currentDistance.
        processLocation(lat,lon,speed,ev.time, ev.distance, bearing);
    }

    @Override
    public void setWaypoint(Waypoint waypoint) {
        throw new RuntimeException("");
    }

    @Override
    public void refreshMap() {
        // Reads the field once so the check and the publish use the same waypoint.
        Waypoint poi = nextPoi;
        if (running && poi != null)
            Aplicacion.instance.eventBus.publish(new VisitorNode(poi));
    }

    private void prepareRoute(Track track) {
        // Runs on the worker pool, started by start.
        this.setRoute(track);
    }
}
