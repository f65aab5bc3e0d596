/*
 * Follows the user's position along a selected route and drives off-route alarms, waypoint
 * approach alarms and navigation dashboard values. start creates a dedicated handler thread, posts
 * setRoute to it, and registers locationThrottle, which forwards location events to that thread as
 * handler messages at most once per second. On that thread each event passes through
 * onLocationEvent and updateLocation: matchSegments finds the nearest route point through
 * spatialIndex, then the target position, off-route state, next waypoint, ETA and ascent fields
 * are updated. Dashboard publishing and RouteTracker calls are posted to the main thread, and stop
 * quits the thread, so an instance runs only once.
 */
package unnamed;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.Locale;

/**
 * Activado cuando se selecciona una ruta.
 */
public class RouteNavigator implements TrackerState {

    /**
     * Filled by setRoute from the indexed track, as [segment][point] in the same order as
     * routeSegments.
     */
    public TrackPoint2[][] segmentPoints; // points in each segment
    /**
     * Position where the route's recorded timing or the average speed places the user now; written
     * by updateTargetByTime or updateTargetByDistance and passed to RouteTracker.
     */
    public double targetLat, targetLon;
    /**
     * A match at or beyond this distance makes selectBestMatch simply keep the closer match;
     * loadPreferences caps it at 250.
     */
    public double offRouteThreshold = 250;
    public boolean running;
    /**
     * Gates the enter and leave route announcements; pause sets it true and resume sets it false.
     */
    public boolean voiceEnabled;
    /**
     * Gates vibration, sound and events in checkSpeedAlarm; the alarm counter still advances while
     * it is false.
     */
    public boolean speedAlarmEnabled;
    public double averageSpeed;
    /**
     * averageSpeedMode is fixed in start; when set, the target follows averageSpeed instead of
     * recorded point times.
     */
    public boolean averageSpeedMode, averageSpeedOnly;
    /**
     * Time of the last off-route announcement, used for the 10 second spacing in updateAlarmState.
     */
    public long lastAlarmTime;
    public int maxStopAlarms; // Maximum times the off-route alarm can fire before going silent
    public int warningCount; // How many times the off-route alarm has fired since leaving the route
    /**
     * Added to each event time to place it on the route's time scale; set by updateTimeOffset.
     */
    public long timeOffset;
    /**
     * True while the active match is farther than routeDistance.
     */
    public boolean warned;
    /**
     * Thresholds from loadPreferences: waypoint alarm radius, off-route distance, and off-route
     * distance plus an extra margin.
     */
    public double wptDistance, routeDistance, endDistance;
    public int maxWptAlarms, alarmCounter;
    /**
     * After a TrackEvent is posted this is parked at -Integer.MAX_VALUE, so no further event is
     * posted until the route is rejoined and it resets to 0.
     */
    public int offRouteEventCount;

    public HandlerThread navThread;
    public Handler navHandler;
    public Track route;
    /**
     * Set by stop; start refuses to run once it is true.
     */
    public boolean released;
    public Waypoint currentWaypoint;
    public TrackPath[] routeSegments;
    /**
     * Cursor for the target search; both target methods resume here and move it only forward, and
     * Integer.MAX_VALUE marks that the route end was reached.
     */
    public int pointIndex, segmentIndex;

    /**
     * Runs on the event bus's thread and hands events to navHandler, so matching and alarms run on
     * navThread; events while not running, or within 1000 ms of the last forwarded one, are
     * dropped.
     */
    public final Listener locationThrottle = new Listener() {
        public long lastEventTime;
        @Override
        public void onEvent(LocationEvent event) {
            long now = System.currentTimeMillis();
            // Example: with lastEventTime 10000, an event at 10800 is dropped, and one at 11200 is
            // forwarded and becomes the new reference.
            if (running && now - lastEventTime > 1000) {
                lastEventTime = now;
                Message msg = navHandler.obtainMessage();
                msg.obj = event;
                msg.sendToTarget();
            }
        }
    };

    /**
     * Calcula el valor de la distancia entre 2 puntos de un segmento con uno externo.
     */
    public static double distanceToSegment(TrackPoint2 segmentStart, LoadRequest match, double lat, double lon) {
        // Uses the law of cosines on a triangle whose sides are the segment, segmentStart to the
        // position, and match.priority. If either end angle is obtuse, the position projects
        // outside the segment and the shorter end distance is returned. Otherwise MathUtils.middle
        // of the three lengths is used.
        double clampedDist1 = GeoMath.haversineDistance(match.tile.latitude, match.tile.longitude, segmentStart.latitude, segmentStart.longitude);
        double clampedDist2 = GeoMath.haversineDistance(segmentStart.latitude, segmentStart.longitude, lat, lon);
        double trackSegmentLen = match.priority;
        // Example: with clampedDist1 3, clampedDist2 4 and match.priority 6, 36 exceeds 9 + 16, so
        // the first test holds and min(6, 4) = 4 is returned.
        if (trackSegmentLen * trackSegmentLen > clampedDist1 * clampedDist1 + clampedDist2 * clampedDist2 ||
            clampedDist2 * clampedDist2 > clampedDist1 * clampedDist1 + trackSegmentLen * trackSegmentLen) {
            // external, distance return minimum
            return Math.min(trackSegmentLen, clampedDist2);
        } else {
            // internal, distance return middle
            return MathUtils.middle(clampedDist1, clampedDist2, trackSegmentLen);
        }
    }

    /**
     * Same triangle test as distanceToSegment, but for the triangle p2, ppSegment and the
     * position, with all three sides measured by haversineDistance.
     */
    public static double segmentDistance(TrackPoint2 ppSegment, TrackPoint2 p2, double lat, double lon) {
        double clampedDist1 = GeoMath.haversineDistance(p2.latitude, p2.longitude, ppSegment.latitude, ppSegment.longitude);
        double clampedDist2 = GeoMath.haversineDistance(ppSegment.latitude, ppSegment.longitude, lat, lon);
        double trackSegmentLen = GeoMath.haversineDistance(p2.latitude, p2.longitude, lat, lon);
        if (trackSegmentLen * trackSegmentLen > clampedDist1 * clampedDist1 + clampedDist2 * clampedDist2 ||
            clampedDist2 * clampedDist2 > clampedDist1 * clampedDist1 + trackSegmentLen * trackSegmentLen) {
            // external, distance return minimum
            return Math.min(trackSegmentLen, clampedDist2);
        } else {
            // internal, distance return middle
            return MathUtils.middle(clampedDist1, clampedDist2, trackSegmentLen);
        }
    }

    /**
     * Built in setRoute and updated by indexRoute; its nodes cover runs start..end of one
     * segment's points, and project maps a latitude and longitude into the plane used by
     * queryPoint.
     */
    public final RouteIndex spatialIndex = new RouteIndex();
    /**
     * Two reusable match objects swapped by reference during the search: candidateMatch keeps the
     * best so far, currentMatch receives each new offer, and matchSegments points activeMatch at
     * the result.
     */
    public LoadRequest currentMatch = new LoadRequest(), candidateMatch = new LoadRequest(), activeMatch = currentMatch;
    /**
     * Per-waypoint state of checkSpeedAlarm, reset whenever the alarmed waypoint changes.
     */
    public double minAlarmDistance = Double.MAX_VALUE, lastAlarmDistance = Double.MAX_VALUE;
    public long lastSpeedAlarmTime;
    public Waypoint lastAlarmWaypoint;
    /**
     * Projected position written by spatialIndex.project and read during the search; only touched
     * on navThread.
     */
    public final double[] queryPoint = new double[2];

    /**
     * Dashboard values filled on navThread and published on the main thread through
     * updateDistanceFields and updateAscentFields.
     */
    public final InfoPanel.DashboardValue etaField = new InfoPanel.DashboardValue(InfoPanel.DashboardField.ETE_NEXTPOI);
    public final InfoPanel.DashboardValue distanceField = new InfoPanel.DashboardValue(InfoPanel.DashboardField.DISTANCIA_NEXTPOI);
    public final InfoPanel.DashboardValue bearingField = new InfoPanel.DashboardValue(InfoPanel.DashboardField.RUMBO_NEXTPOINORTEVERDADERO);
    public final InfoPanel.DashboardValue ascentField = new InfoPanel.DashboardValue(InfoPanel.DashboardField.ALTURA_SUBIDA_TOT_FINAL);
    public final InfoPanel.DashboardValue descentField = new InfoPanel.DashboardValue(InfoPanel.DashboardField.ALTURA_BAJADA_TOT_FINAL);

    /**
     * Reads the thresholds now, so they are in place before start.
     */
    public RouteNavigator() {
        loadPreferences();
    }

    private void onLocationEvent(LocationEvent event) {
        double lat = event.location.getLatitude();
        double lon = event.location.getLongitude();
        // Normalises the bearing into [0, 360), e.g. -90 becomes 270 and 450 becomes 90.
        double heading = (event.location.getBearing() + 360.0) % 360.0;
        double speed = event.speed;
        // The negated test also catches NaN, so any non-positive or NaN event speed falls back to
        // the location's own speed.
        if (!(speed > 0)) {
            speed = event.location.getSpeed();
        }
        updateLocation(lat, lon, speed, event.time, event.distance, heading);
    }

    /**
     * titleRes is shown and posted as text, while messageRes is spoken only when both TTS settings
     * are on; otherwise the far-from-route ringtone plays, and the device vibrates in either case.
     */
    public final void announceAlert(int titleRes, int messageRes) {
        String message = Aplicacion.instance.getString(titleRes);
        Aplicacion.instance.postErrorMessage(message, 0, 4);
        if (Aplicacion.instance.settings.postMessageEvents) {
            Aplicacion.instance.eventBus.post(new AlertEvent(message, null));
        }
        if (Aplicacion.instance.settings.ttsEnabled && Aplicacion.instance.settings.enableTtsLejosRuta) {
            TtsManager.getInstance().speakText(Aplicacion.instance.getString(messageRes), 1);
        } else {
            AlertSoundManager.playSound(Aplicacion.instance.settings.appRingtoneFar);
        }
        VibrationHelper.vibrateAlarm();
    }

    public final void onEnterRoute() {
        // The same string serves as both the shown and the spoken text.
        announceAlert(R.string.in_ruta, R.string.in_ruta);
    }

    public final void onLeaveRoute() {
        announceAlert(R.string.out_ruta, R.string.tts_lejos_ruta);
    }

    public final void updateMatchDistance(LoadRequest match, double lat, double lon) {
        // Refines a point match into a distance to the route line by also testing the segments to
        // its neighbours. match.priority is only ever lowered here.
        TrackPoint2[] currentSegment = segmentPoints[match.row];
        // Only neighbours that exist are tested: at col 0 only the next point, at the last index
        // only the previous one; row and col must be valid indices into segmentPoints.
        double minSegDist = Double.MAX_VALUE;
        int i = match.col;
        if (i - 1 >= 0) {
            double dist = distanceToSegment(currentSegment[i - 1], match, lat, lon);
            if (dist < minSegDist) {
                minSegDist = dist;
            }
        }
        i = match.col;
        if (i + 1 < currentSegment.length) {
            double dist = distanceToSegment(currentSegment[i + 1], match, lat, lon);
            if (dist < minSegDist) {
                minSegDist = dist;
            }
        }
        // With no neighbour at all, minSegDist stays at MAX_VALUE and priority is left unchanged.
        if (minSegDist < match.priority) {
            match.priority = minSegDist;
        }
    }

    /**
     * Decides between the new offer in currentMatch and the best so far in candidateMatch, leaving
     * the winner in candidateMatch. Rules are tried in order: either match far away, or both
     * within 20 points on the same segment, keeps the closer; otherwise heading decides, then
     * agreement with distanceToEnd, and with neither the closer wins.
     */
    public final void selectBestMatch(double distanceToEnd, double heading) {
        LoadRequest current = currentMatch;
        if (current.priority >= offRouteThreshold || candidateMatch.priority >= offRouteThreshold) {
            swapMatches();
        } else if (candidateMatch.row == current.row && Math.abs(candidateMatch.col - current.col) < 20) {
            swapMatches();
        } else if (heading != 0) {
            // Maps the heading onto an octant 0..7 for isNearDirection; e.g. heading 90 gives (360
            // % 360) / 45 = 0 and octant 7, heading 180 gives 90 / 45 = 2 and octant 5.
            int quadrant = 7 - (int) (((heading + 270) % 360) / 45);
            boolean current_last = currentMatch.tile.isNearDirection(quadrant);
            boolean candidate_last = candidateMatch.tile.isNearDirection(quadrant);
            // If isNearDirection holds for both tiles the closer is kept, if only for the current
            // tile it takes over, and otherwise the candidate stays.
            if (current_last && candidate_last) {
                swapMatches();
            } else if (current_last) {
                swapCandidates();
            }
        } else if (distanceToEnd > 0) {
            // Example: with totalDistance 10000, tiles at 6000 and 2000 and distanceToEnd 4500,
            // err1 is 500 and err2 is 3500, so the current match becomes the candidate.
            double distLeft1 = route.totalDistance - currentMatch.tile.distance;
            double distLeft2 = route.totalDistance - candidateMatch.tile.distance;
            double err1 = Math.abs(distLeft1 - distanceToEnd);
            double err2 = Math.abs(distLeft2 - distanceToEnd);
            if (err1 < err2) {
                swapCandidates();
            }
        } else {
            swapMatches();
        }
        // Whichever object lost is cleared so it can take the next offer.
        currentMatch.clear();
    }

    /**
     * Walks spatialIndex recursively, descending only into children whose bounds contain
     * queryPoint. In a leaf it offers each interior point that is a strict local minimum of planar
     * distance, then both end points; the first offer becomes the candidate directly, later ones
     * go through selectBestMatch.
     */
    public final void searchSegment(RouteIndex.Node node, double lat, double lon, double x, double y, double distanceToEnd, double heading) {
        if (node instanceof RouteIndex.Branch) {
            for (RouteIndex.Node n : ((RouteIndex.Branch) node).children) {
                if (n.contains(queryPoint[0], queryPoint[1])) {
                    searchSegment(n, lat, lon, x, y, distanceToEnd, heading);
                }
            }
        } else {
            TrackPath currentSegment = routeSegments[node.segment];
            TrackPoint2[] points = segmentPoints[node.segment];
            // An empty segment yields no offers.
            if (points.length == 0) {
                return;
            }
            long currentSegmentFirstTime = points[0].time;

            // Needs at least three points in the node so an interior point has two neighbours;
            // nearestDist2, leftDist2 and rightDist2 hold the squared distances of points i - 1, i
            // and i + 1.
            if (node.end - node.start > 1) {
                // local minima of the distance inside the node
                double nearestDist2 = ((PointItem) points[node.start]).squaredDistanceTo(queryPoint[0], queryPoint[1]);
                // Route points are cast to PointItem and TrackPoint3, so every point of an indexed
                // route must be both.
                double leftDist2 = ((PointItem) points[node.start + 1]).squaredDistanceTo(queryPoint[0], queryPoint[1]);
                for (int i = node.start + 1; i < node.end; i++) {
                    double rightDist2 = ((PointItem) points[i + 1]).squaredDistanceTo(queryPoint[0], queryPoint[1]);
                    // Example: squared distances 9, 4, 6 at start, start + 1 and start + 2 make
                    // start + 1 a local minimum, offered with distance 2.
                    if (leftDist2 < nearestDist2 && leftDist2 < rightDist2) {
                        currentMatch.set((TrackPoint3) points[i], node.segment, i, currentSegmentFirstTime, currentSegment.startTime, Math.sqrt(leftDist2));
                        updateMatchDistance(currentMatch, lat, lon);
                        // The first offer has no rival, so it is swapped straight into
                        // candidateMatch.
                        if (candidateMatch.tile == null) {
                            swapCandidates();
                        } else {
                            selectBestMatch(distanceToEnd, heading);
                        }
                    }
                    nearestDist2 = leftDist2;
                    leftDist2 = rightDist2;
                }
            }
            double dist2 = ((PointItem) points[node.start]).squaredDistanceTo(queryPoint[0], queryPoint[1]);
            currentMatch.set((TrackPoint3) points[node.start], node.segment, node.start, currentSegmentFirstTime, currentSegment.startTime, Math.sqrt(dist2));
            updateMatchDistance(currentMatch, lat, lon);
            if (candidateMatch.tile == null) {
                swapCandidates();
            } else {
                selectBestMatch(distanceToEnd, heading);
            }
            // A single-point node offers its point only once.
            if (node.start != node.end) {
                dist2 = ((PointItem) points[node.end]).squaredDistanceTo(queryPoint[0], queryPoint[1]);
                currentMatch.set((TrackPoint3) points[node.end], node.segment, node.end, currentSegmentFirstTime, currentSegment.startTime, Math.sqrt(dist2));
                updateMatchDistance(currentMatch, lat, lon);
                if (candidateMatch.tile == null) {
                    swapCandidates();
                } else {
                    selectBestMatch(distanceToEnd, heading);
                }
            }
        }
    }

    /**
     * Fallback when no index node contains the position: takes the leaf with the smallest
     * distanceTo, then its point with the least planar distance, and stores it in candidateMatch.
     * Unlike searchSegment it does not refine the distance with updateMatchDistance, and ties keep
     * the earlier point.
     */
    public final void findNearestPoint(double x, double y) {
        double minPointDist = Double.MAX_VALUE;
        RouteIndex.Node nearest = null;
        double minDist = Double.MAX_VALUE;
        for (RouteIndex.Node n : spatialIndex.getLeaves()) {
            double dist = n.distanceTo(x, y);
            if (dist < minDist) {
                minDist = dist;
                nearest = n;
            }
        }

        // With no leaves, candidateMatch stays empty and updateLocation returns after matching.
        if (nearest != null) {
            TrackPath currentSegment = routeSegments[nearest.segment];
            TrackPoint2[] currentSegmentPoints = segmentPoints[nearest.segment];
            if (currentSegmentPoints.length == 0) {
                return;
            }
            long currentSegmentFirstTime = currentSegmentPoints[0].time;
            for (int i = nearest.start; i <= nearest.end; i++) {
                PointItem tp = (PointItem) currentSegmentPoints[i];
                double dx = tp.posX - queryPoint[0], dy = tp.posY - queryPoint[1];
                double dist = dx * dx + dy * dy;
                if (dist < minPointDist) {
                    candidateMatch.set(tp, nearest.segment, i, currentSegmentFirstTime, currentSegment.startTime, Math.sqrt(dist));
                    minPointDist = dist;
                }
            }
        }
    }

    /**
     * Selects the current waypoint, reports a change, computes the distance to it, updates the
     * dashboard and may fire the approach alarm, then returns that distance. currentWaypoint must
     * be non-null, which updateLocation checks.
     */
    public final double computeRemainingDistance(double traveledDistance, double lat, double lon, double speed) {
        Waypoint previous = currentWaypoint;
        // traveledDistance includes activeMatch.priority, so this is the accumulated distance of
        // the matched point itself.
        double pointDistance = traveledDistance - activeMatch.priority;
        int index = 0;
        // Takes the first waypoint with a non-negative distanceToRoute whose position.zoom does
        // not exceed the matched point's distance; if none qualifies, currentWaypoint keeps its
        // previous value and no change is reported.
        for (Waypoint wpt : route.getWaypoints()) {
            if (wpt.distanceToRoute >= 0 && wpt.position.zoom <= pointDistance) {
                currentWaypoint = wpt;
                break;
            }
            index++;
        }
        if (previous != currentWaypoint) {
            final int indexFinal = index;
            Aplicacion.instance.eventBus.post(new VisitorNode(currentWaypoint));
            // index is copied into a final local so the lambda can capture it for the main thread.
            Aplicacion.instance.runOnMainThread(() -> notifyWaypoint(indexFinal));
        }
        double distToWpt2;
        double angGPS2Waypoint;
        angGPS2Waypoint = GeoMath.bearing(lat, lon, currentWaypoint.latitude, currentWaypoint.longitude);
        double distToWpt = GeoMath.haversineDistance(lat, lon, currentWaypoint.latitude, currentWaypoint.longitude);
        // Within 200 the straight-line distance is used; farther away, the distance along the
        // route once traveledDistance has passed position.zoom. Example: straight 250,
        // traveledDistance 1500 and position.zoom 1200 give 300.
        if (distToWpt < 200) {
            distToWpt2 = distToWpt;
        } else {
            double accumulatedToWpt = currentWaypoint.position.zoom;
            if (traveledDistance < accumulatedToWpt) {
                distToWpt2 = distToWpt;
            } else {
                distToWpt2 = traveledDistance - accumulatedToWpt;
            }
        }
        long secondsToDestination;
        // The configured average speed takes precedence over the measured speed; with neither
        // positive the ETA is 0.
        if (Aplicacion.instance.settings.useAvgSpeed && Aplicacion.instance.settings.avgSpeed > 0) {
            secondsToDestination = (long) (distToWpt2 / Aplicacion.instance.settings.avgSpeed);
        } else if (speed > 0) {
            secondsToDestination = (long) (distToWpt2 / speed);
        } else {
            secondsToDestination = 0;
        }
        updateDisplayValues(distToWpt2, secondsToDestination, angGPS2Waypoint);
        // Approach radius: with a positive speed and no positive wptDistance it is ten seconds of
        // travel but at least 40, otherwise wptDistance, and never below 10. Example: speed 5 and
        // wptDistance 0 give max(40, 50) = 50.
        double a = speed > 0 && !(wptDistance > 0) ? Math.max(40, speed * 10) : wptDistance;
        a = Math.max(a, 10);
        if (distToWpt2 <= a) {
            checkSpeedAlarm(currentWaypoint, distToWpt2);
        }
        return distToWpt2;
    }

    public final void forwardTrackingToAPI(double completedDistance, double distanceToDestination, long elapsedTime, long remainingTimeSeconds, float speedMs, double bearing) {
        // Runs on the main thread after being posted, so the running check drops updates that
        // arrive after stop.
        if (running) {
            RouteTracker.getInstance().updateFromRoute(route, targetLat, targetLon, completedDistance, distanceToDestination, elapsedTime, remainingTimeSeconds, speedMs, bearing);
        }
    }

    public final void indexRoute(Track track) {
        spatialIndex.update(track);
    }

    public final void updateDistanceFields() {
        Aplicacion.instance.messenger.publishAll(distanceField, etaField, bearingField);
    }

    public final void updateAscentFields() {
        Aplicacion.instance.messenger.publishAll(ascentField, descentField);
    }

    @Override
    public void onRouteUpdated(Track route) {
        // Posted to navHandler so the index changes on the same thread that searches it; updates
        // while not running are ignored.
        if (running) {
            navHandler.post(() -> indexRoute(route));
        }
    }

    /**
     * Runs on navThread. Builds the index, adds slope segments if the track lacks them, copies the
     * index's track into the arrays used by matching and target search, then announces the first
     * waypoint.
     */
    public final void setRoute(Track track) {
        spatialIndex.build(track);
        if (track.getSlopeSegments() == null) {
            track.setSlopeSegments(SlopeSegments.buildSlopeSegments(track));
        }
        // Segments and points come from the track the index returns, not from the argument.
        Track route = spatialIndex.getTrack();
        routeSegments = route.getSegments().toArray(new TrackPath[0]);
        segmentPoints = new TrackPoint2[routeSegments.length][];
        for (int i = 0; i < segmentPoints.length; i++) {
            segmentPoints[i] = routeSegments[i].getPoints().toArray(new TrackPoint2[0]);
        }
        this.route = route;
        // With no waypoints currentWaypoint stays null and updateLocation skips the waypoint
        // distance.
        currentWaypoint = route.getFirstWaypoint();
        if (currentWaypoint != null) {
            Aplicacion.instance.eventBus.post(new VisitorNode(currentWaypoint));
            Aplicacion.instance.runOnMainThread(this::notifyCurrentWaypoint);
        }
    }

    /**
     * Runs on the main thread and does nothing after stop.
     */
    public final void notifyWaypoint(int index) {
        if (running) {
            RouteTracker.getInstance().setWaypointIndex(currentWaypoint, index);
        }
    }

    public final void notifyCurrentWaypoint() {
        if (running) {
            RouteTracker.getInstance().setWaypointIndex(currentWaypoint, 0);
        }
    }

    /**
     * Approach alarm for one waypoint, at most maxWptAlarms times. lastAlarmDistance keeps the
     * lowest distance seen, so after moving away nothing fires until the distance drops below it
     * again, and distances of 5 or less never fire. Example: an alarm at 100 sets minAlarmDistance
     * to 65.
     */
    public final void checkSpeedAlarm(Waypoint wpt, double distToWpt) {
        // A new waypoint restarts the counter and the distance limits.
        if (wpt != lastAlarmWaypoint) {
            lastAlarmWaypoint = wpt;
            alarmCounter = 0;
            minAlarmDistance = Double.MAX_VALUE;
            lastAlarmDistance = Double.MAX_VALUE;
            lastSpeedAlarmTime = 0;
        }
        // Announce at most every 5s while approaching, once the distance is below 65% of the last announced one
        if (alarmCounter < maxWptAlarms && distToWpt < lastAlarmDistance) {
            long now = System.currentTimeMillis();
            lastAlarmDistance = distToWpt;
            if (distToWpt > 5 && now - lastSpeedAlarmTime > 5000 && distToWpt < minAlarmDistance) {
                minAlarmDistance = distToWpt * 0.65;
                lastSpeedAlarmTime = now;
                alarmCounter++;
                if (speedAlarmEnabled) {
                    VibrationHelper.vibrateAlarm();
                    AlertSoundManager.announce(wpt, distToWpt);
                    if (Aplicacion.instance.settings.postMessageEvents) {
                        Aplicacion.instance.eventBus.post(new AlertEvent(wpt.name, wpt.description));
                    }
                }
            }
        }
    }

    /**
     * Called from the Runnable posted in start, so setRoute runs on navThread.
     */
    public final void setRouteAsync(Track track) {
        setRoute(track);
    }

    /**
     * Keeps the match with the smaller distance in candidateMatch; on a tie the candidate stays.
     */
    public final void swapMatches() {
        LoadRequest current = currentMatch;
        if (current.priority < candidateMatch.priority) {
            currentMatch = candidateMatch;
            candidateMatch = current;
        }
    }

    /**
     * Unconditional exchange of the two references, making the new offer the candidate.
     */
    public final void swapCandidates() {
        LoadRequest temp = candidateMatch;
        candidateMatch = currentMatch;
        currentMatch = temp;
    }

    /**
     * Off route means the active match is farther than routeDistance. The first departure is
     * announced at once; repeats need 10 seconds, a distance still within endDistance and fewer
     * than maxStopAlarms announcements. Beyond endDistance, with postOffRouteEvents, the fourth
     * consecutive update posts a TrackEvent. Returning resets the counters and announces the
     * rejoin if a warning was raised.
     */
    public final void updateAlarmState() {
        if (routeDistance < activeMatch.priority) {
            // out of route (respect time period, end distance and alarm count)
            long now = System.currentTimeMillis();
            // Example: with routeDistance 80 and endDistance 240, at 100 away a repeat can fire
            // every 10 seconds, at 300 away none repeats.
            boolean periodOk = !warned || (now - lastAlarmTime > 10000 && endDistance > activeMatch.priority && warningCount < maxStopAlarms);
            if (periodOk) {
                lastAlarmTime = now;
                if (voiceEnabled) onLeaveRoute();
                warningCount++;
            }
            warned = true;
            if (endDistance < activeMatch.priority) {
                if (Aplicacion.instance.settings.postOffRouteEvents) {
                    if (offRouteEventCount > 2) {
                        Aplicacion.instance.eventBus.post(new TrackEvent());
                        offRouteEventCount = -Integer.MAX_VALUE;
                    } else offRouteEventCount++;
                }
            }
        } else {
            if (voiceEnabled && warned) onEnterRoute();
            warned = false;
            warningCount = 0;
            offRouteEventCount = 0;
        }
    }

    /**
     * Sets the target to the first route point whose recorded time, shifted onto
     * segment.startTime, is later than totalMillis, or to the last point when none is; in
     * average-speed mode updateTargetByDistance decides instead.
     */
    public final void updateTargetByTime(long totalMillis) {
        if (averageSpeedMode) {
            updateTargetByDistance(totalMillis);
        } else {
            int segmentCount = routeSegments.length;
            for (int si = segmentIndex; si < segmentCount; si++) {
                TrackPath segment = routeSegments[si];
                // Skips segments that ended before totalMillis.
                if (totalMillis > segment.startTime + segment.duration) continue;
                TrackPoint2[] points = segmentPoints[si];
                if (points.length == 0) continue;
                long segmentStartTime = points[0].time;
                // Only the cursor's segment resumes at pointIndex; later segments start at their
                // first point.
                for (int pi = si == segmentIndex ? pointIndex : 0; pi < points.length; pi++) {
                    TrackPoint2 p = points[pi];
                    // Example: segment.startTime 0, first point time 1000 and point time 61000
                    // give 60000, so with totalMillis 59000 this point becomes the target.
                    long pointTime = p.time - segmentStartTime + segment.startTime;
                    if (pointTime > totalMillis) {
                        targetLat = p.latitude;
                        targetLon = p.longitude;
                        pointIndex = pi;
                        segmentIndex = si;
                        return;
                    }
                }
            }
            // fallback
            GeoPoint lastPoint = route.getLastPoint();
            if (lastPoint != null) {
                targetLat = lastPoint.latitude;
                targetLon = lastPoint.longitude;
                // pointIndex at MAX_VALUE makes later calls skip the last segment's points and
                // land here again.
                pointIndex = Integer.MAX_VALUE;
                segmentIndex = segmentCount - 1;
            }
        }
    }

    /**
     * Turns elapsed whole seconds times averageSpeed into a distance and targets the first point
     * where the accumulated distance reaches it, skipping whole segments by segment.length first.
     * Example: averageSpeed 2 and totalMillis 90500 give 90 seconds and a distance of 180.
     */
    public final void updateTargetByDistance(long totalMillis) {
        long seconds = totalMillis / 1000;
        double distance = averageSpeed * seconds;
        double accumulated = 0;
        for (int si = 0; si < routeSegments.length; si++) {
            TrackPath segment = routeSegments[si];
            if (accumulated + segment.length < distance) {
                accumulated += segment.length;
                continue;
            }
            TrackPoint2[] points = segmentPoints[si];
            if (points.length == 0) continue;
            for (int pi = si == segmentIndex ? pointIndex : 0; pi < points.length; pi++) {
                TrackPoint2 p = points[pi];
                accumulated += p.distance;
                if (accumulated >= distance) {
                    targetLat = p.latitude;
                    targetLon = p.longitude;
                    pointIndex = pi;
                    segmentIndex = si;
                    return;
                }
            }
        }
        // Fallback
        GeoPoint lastPoint = route.getLastPoint();
        // Past the route's end the last point is the target and the cursor is parked as in
        // updateTargetByTime.
        if (lastPoint != null) {
            targetLat = lastPoint.latitude;
            targetLon = lastPoint.longitude;
            pointIndex = Integer.MAX_VALUE;
            segmentIndex = routeSegments.length - 1;
        }
    }

    /**
     * Fills the distance, ETA and bearing fields. At one long-distance unit or more the distance
     * shows a whole part plus two truncated decimals, e.g. 3.456 gives 3 and 45; below that it is
     * shown in altitude units, rounded to the nearest 10 above 10, e.g. 137 becomes 140 while 10
     * stays 10.
     */
    public final void updateDisplayValues(double distToDest, long secondsToDest, double handle2dist) {
        double d100 = distToDest * Aplicacion.instance.settings.longDistanceFactor;
        if (d100 >= 1) {
            int d = (int) (d100);
            int frac = (int) ((d100 - d) * 100);
            String f2 = String.format(Locale.US, "%c%02d", Aplicacion.instance.settings.decimalSeparator, frac);
            distanceField.value = String.valueOf(d);
            distanceField.suffix = f2;
            distanceField.unit = Aplicacion.instance.settings.longDistanceUnit;
        } else {
            int d = (int) (distToDest * Aplicacion.instance.settings.altitudeFactor);
            if (d > 10) {
                d += 5;
                d = (d / 10) * 10;
            }
            distanceField.value = String.valueOf(d);
            distanceField.suffix = "";
            distanceField.unit = Aplicacion.instance.settings.altitudeUnit;
        }
        // The bearing is normalised into [0, 360) before angleFactor, e.g. -30 gives 330, shown
        // with three digits.
        bearingField.value = String.format(Aplicacion.fallbackLocale, "%03d",
                (int) ((handle2dist + 360) % 360 * Aplicacion.instance.settings.angleFactor));
        etaField.value = FormatUtils.formatDurationWithDays(secondsToDest);
        Aplicacion.instance.runOnMainThread(this::updateDistanceFields);
    }

    /**
     * Remaining ascent and descent are the route totals minus the matched point's speed and
     * accuracy fields, clamped at zero.
     */
    public final void updateWaypointDisplay(LoadRequest snapMatch) {
        int waypointAscent = Math.max(0, (int) (route.totalAscent - snapMatch.tile.speed));
        int waypointDescent = Math.max(0, (int) (route.totalDescent - snapMatch.tile.accuracy));
        ascentField.value = String.valueOf(waypointAscent);
        descentField.value = String.valueOf(waypointDescent);
        Aplicacion.instance.runOnMainThread(this::updateAscentFields);
    }

    /**
     * Per-fix pipeline on navThread: match, move the target, then, given a match, update off-route
     * state, waypoint distance and ascent fields and post the tracking update. Returns early
     * before setRoute has run and when no match exists.
     */
    public final void updateLocation(double lat, double lon, double speed, long time, double distanceToEnd, double heading) {
        if (route == null) {
            return;
        }

        matchSegments(lat, lon, distanceToEnd, heading);
        // Moves the event time onto the route's time scale; non-positive results skip the target
        // update.
        long time2 = time + timeOffset;
        if (Aplicacion.instance.settings.computeTarget && time2 > 0) {
            updateTargetByTime(time2);
        }
        TrackPoint3 matchedPoint = activeMatch.tile;
        if (matchedPoint == null) {
            return;
        }

        // Matched point's distance plus the gap from the position to the route.
        double totalDist = activeMatch.priority + matchedPoint.distance;
        // In whole seconds, by integer division.
        long timeSpent = (time2 - matchedPoint.time + activeMatch.startTime) / 1000;
        final long timeToDestination;
        if (Aplicacion.instance.settings.useAvgSpeed && Aplicacion.instance.settings.avgSpeed > 0) {
            timeToDestination = (long) (totalDist / Aplicacion.instance.settings.avgSpeed);
        } else if (speed > 0) {
            timeToDestination = (long) (totalDist / speed);
        } else {
            timeToDestination = 0;
        }


        // Runs after matching because it reads activeMatch.priority.
        updateAlarmState();
        // Without a waypoint the remaining distance reported is 0.
        double remainingToDest = currentWaypoint == null ? 0 : computeRemainingDistance(totalDist, lat, lon, speed);
        updateWaypointDisplay(activeMatch);
        float slope = activeMatch.tile.altitude;
        double legDest = activeMatch.priority;

        // The values are held in locals so the main-thread call uses this fix's numbers even after
        // activeMatch changes.
        Aplicacion.instance.runOnMainThread(() -> forwardTrackingToAPI(totalDist, remainingToDest, timeSpent, timeToDestination, slope, legDest));
    }

    /**
     * Resets both matches, projects the position into queryPoint and searches every root whose
     * bounds contain it. With no match at all, findNearestPoint fills candidateMatch; activeMatch
     * ends on candidateMatch if it holds a point, otherwise on currentMatch.
     */
    public final void matchSegments(double lat, double lon, double distanceToEnd, double heading) {
        currentMatch.clear();
        candidateMatch.clear();
        spatialIndex.project(lat, lon, queryPoint);
        for (RouteIndex.Node node : spatialIndex.getRoots()) {
            if (node.contains(queryPoint[0], queryPoint[1])) {
                searchSegment(node, lat, lon, queryPoint[0], queryPoint[1], distanceToEnd, heading);
            }
        }
        if (candidateMatch.tile != null && currentMatch.tile != null) {
            selectBestMatch(distanceToEnd, heading);
        } else if (candidateMatch.tile == null && currentMatch.tile == null) {
            findNearestPoint(queryPoint[0], queryPoint[1]);
        }

        activeMatch = candidateMatch.tile == null ? currentMatch : candidateMatch;
    }

    /**
     * Turns route announcements on and restarts the off-route warning cycle.
     */
    @Override
    public void pause() {
        voiceEnabled = true;
        warned = false;
        warningCount = 0;
    }

    /**
     * Aligns timeOffset so that an event time plus the offset lands on the active match's route
     * time. Example: tile.time 70000, activeMatch.startTime 10000, segment.startTime 0 and elapsed
     * 50000 give 10000. In average-speed mode the remaining distance over averageSpeed is
     * truncated to whole seconds before scaling to milliseconds.
     */
    @Override
    public void updateTimeOffset(long elapsed) {
        if (route == null || activeMatch.tile == null) return;
        // Returns early when the route now has fewer segments or points than the match refers to.
        if (route.getSegments().size() <= activeMatch.row) {
            return;
        }
        TrackPath currentSegment = route.getSegments().get(activeMatch.row);
        if (activeMatch.col >= currentSegment.size()) return;
        if (!averageSpeedMode) {
            timeOffset = activeMatch.tile.time - activeMatch.startTime + currentSegment.startTime - elapsed;
        } else {
            TrackPoint3 point = activeMatch.tile;
            double distLeft = route.totalDistance - point.distance;
            timeOffset = (long) (distLeft / averageSpeed) * 1000 - elapsed;
        }
    }

    @Override
    public void clear() {

    }

    @Override
    public void start(Track route, Waypoint ignored) {
        // One start per instance, because stop quits the thread for good.
        if (released) throw new RuntimeException("one use only class!!");
        if (route == null) throw new RuntimeException("");
        // Average-speed mode applies when averageSpeed is positive and the route has no recorded
        // time or only average speed is wanted.
        averageSpeedMode = averageSpeed > 0 && (route.totalTime == 0 || averageSpeedOnly);
        running = true;
        warned = false;
        offRouteEventCount = 0;
        warningCount = 0;
        navThread = new HandlerThread("nav_th");
        navThread.start();
        // The handler exists before the listener registers, so locationThrottle never sees a null
        // navHandler.
        navHandler = new Handler(navThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Location messages are dropped until spatialIndex reports ready, and after stop.
                if (spatialIndex.ready && running) {
                    onLocationEvent((LocationEvent) msg.obj);
                }
                // Clears the reference so the recycled message does not hold the event.
                msg.obj = null;
            }
        };
        Runnable run = () -> setRouteAsync(route);
        // Posted before the listener registers, so setRoute is queued ahead of every location
        // message.
        navHandler.post(run);
        Aplicacion.instance.eventBus.register(LocationEvent.TYPE, locationThrottle);
    }

    @Override
    public void stop() {
        // running false also makes the throttle and the queued RouteTracker calls do nothing;
        // quitting the looper discards queued messages.
        running = false;
        released = true;
        if (navThread != null) {
            Looper l = navThread.getLooper();
            if (l != null) l.quit();
        }
        Aplicacion.instance.eventBus.unregister(LocationEvent.TYPE, locationThrottle);
    }

    @Override
    public void onZoom(int status, int satellites) {

    }

    @Override
    public void reset() {

    }

    /**
     * Turns the route enter and leave announcements off.
     */
    @Override
    public void resume() {
        voiceEnabled = false;
    }

    @Override
    public void enableAlarms() {
        speedAlarmEnabled = true;
    }

    @Override
    public void disableAlarms() {
        speedAlarmEnabled = false;
    }

    @Override
    public void setWaypoint(Waypoint wp) {

    }

    /**
     * Re-posts the current waypoint event, only while running.
     */
    @Override
    public void refreshMap() {
        Waypoint waypoint = currentWaypoint;
        if (running && waypoint != null) {
            Aplicacion.instance.eventBus.post(new VisitorNode(waypoint));
        }
    }

    /**
     * Reads thresholds from the active profile, with defaults of 80 for the waypoint and route
     * distances, 4 waypoint alarms and 160 extra for endDistance.
     */
    @Override
    public void loadPreferences() {
        SharedPreferences ps = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        wptDistance = PreferenceUtils.getInt(ps, "gps_dist_wpt", 80);
        routeDistance = PreferenceUtils.getInt(ps, "gps_dist_ruta", 80);
        // Example: routeDistance 80 gives 80, and 400 gives 250.
        offRouteThreshold = Math.min(routeDistance, 250);
        maxWptAlarms = PreferenceUtils.getInt(ps, "max_wptAlarm", 4);
        // Example: 80 plus the default 160 gives 240.
        endDistance = routeDistance + PreferenceUtils.getInt(ps, "gps_dist_wpt_end", 160);
        maxStopAlarms = PreferenceUtils.getInt(ps, "pf_mral", Integer.MAX_VALUE);
        // A stored 0 means no limit on off-route announcements.
        maxStopAlarms = maxStopAlarms == 0 ? Integer.MAX_VALUE : maxStopAlarms;
        bearingField.unit = Aplicacion.instance.settings.angleUnit;
        distanceField.unit = Aplicacion.instance.settings.longDistanceUnit;
        ascentField.unit = descentField.unit = Aplicacion.instance.settings.altitudeUnit;
        averageSpeed = ps.getFloat("vp_speed_avg_val2", 0f);
        averageSpeedOnly = ps.getBoolean("avg_onl_no", false);
    }
}
