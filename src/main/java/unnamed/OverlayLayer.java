/*
 * Keeps the set of tracks shown as map overlays, builds for each one a tree of visibility toggles
 * (track node, segment groups, segment nodes, waypoint groups), and feeds the visible waypoints to
 * the drawing overlays. Tracks enter through addTrack, addTracks or restoreState and leave through
 * removeTracks, replaceTrack or clearAll. Changes replace nodes and overlayPoints with new lists
 * rather than editing them in place, set dirty and ask the overlays to reload. Tracks marked as
 * exclusion or inclusion zones turn on a throttled location listener that checks each fix against
 * them and raises sound and event-bus alerts. When dirty, state is written to StateStore on a
 * worker thread, and restoreState reads either its meta-string layout or an older per-key layout.
 */
package unnamed;

import android.graphics.Path;
import android.location.Location;
import android.os.Bundle;

import com.google.common.primitives.Booleans;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Registered with the tracker as a service (see completeStart) and set as listener on animated
 * routes, so onUpdate rebuilds a route's node whenever that route changes.
 */
public class OverlayLayer extends BaseLogger implements TrackableRoute.UpdateListener {
    /**
     * Read by loadSettings from the profile preferences, defaulting to true; when false, saveState
     * deletes the stored state instead of writing it.
     */
    public boolean persistOverlay;
    /**
     * Time of the last fix that was checked against the geofences, used by locationListener to
     * throttle checks.
     */
    public long lastUpdateTime;
    /**
     * True while at least one exclusion or inclusion track exists; it also tells addExclusion and
     * addInclusion whether locationListener is already registered.
     */
    public boolean geofenceActive = false;
    public final ArrayList<Track> tracks = new ArrayList<>();
    /**
     * Parallel to tracks, one TrackNode per shown track, though onUpdate moves a rebuilt node to
     * the end. Callers get the reference, and the field is swapped for a new list on change
     * instead of being mutated.
     */
    public ArrayList<TrackNode> nodes = new ArrayList<>();
    /**
     * Subset of tracks, since addExclusion refuses tracks not shown; a fix inside any of these
     * raises an alert.
     */
    public final ArrayList<Track> exclusionTracks = new ArrayList<>();
    /**
     * Subset of tracks; a fix outside any of these raises an alert.
     */
    public final ArrayList<Track> inclusionTracks = new ArrayList<>();
    /**
     * Together with exitNotified, this suppresses repeated alerts: while entryNotified is set, no
     * sound plays; while exitNotified is set, no events are posted. Both reset once a fix breaks
     * no zone.
     */
    public boolean entryNotified = false;
    public boolean exitNotified = false;
    /**
     * Waypoints from enabled groups of enabled nodes, as computed by rebuildOverlayPoints; the
     * drawing overlays reload from this layer after each change.
     */
    public ArrayList<Waypoint> overlayPoints = new ArrayList<>();
    /**
     * Set by any change that should be persisted; saveStateAsync writes only when it is set and
     * clears it right after submitting the save.
     */
    public boolean dirty = true;
    public final PathsOverlay drawer = new PathsOverlay();
    public final MeshOverlay mapOverlay = MeshOverlay.getInstance();
    /**
     * Registered on LOCATION_UPDATE only while a geofence track exists (addExclusion,
     * addInclusion) and unregistered when the last one goes.
     */
    public final Listener locationListener = new Listener() {

        @Override
        public void onEvent(LocationEvent event) {
            // Checks run at most once per 5000 ms. Example: with lastUpdateTime at 0, a fix at 0 +
            // 6000 ms is checked and stored, one at 9000 ms is skipped (difference 3000), and one
            // at 12000 ms is checked.
            long now = System.currentTimeMillis();

            if (now - lastUpdateTime > 5000L) {
                checkGeofences(event.location);
                lastUpdateTime = now;
            }
        }
    };

    /**
     * Called from locationListener with each throttled fix. Only the first exclusion zone that
     * contains the point and the first inclusion zone that does not contain it are considered, so
     * at most two alerts fire per fix.
     */
    public final void checkGeofences(Location location) {
        // With no zones left, the flags are cleared so that alerts fire again as soon as a zone is
        // added.
        if (!geofenceActive) {
            entryNotified = false;
            exitNotified = false;
            return;
        }

        double lat = location.getLatitude();
        double lon = location.getLongitude();

        boolean alerted = false;
        // Inside an exclusion zone
        for (Track track : exclusionTracks) {
            if (track.isInside(lat, lon)) {
                if (!entryNotified) {
                    // A null ringtone setting falls back to two beeps; the inclusion branch below
                    // uses three beeps, so the two alarms sound different.
                    String sound = app.settings.appRingtoneExcl;
                    if (sound == null) {
                        AlertSoundManager.playBeepsAsync(2);
                    } else {
                        AlertSoundManager.playSound(sound);
                    }
                    // The alarm and the typed message go out on the event bus only until
                    // setExitNotified is called; the sound keeps depending on entryNotified alone.
                    if (!exitNotified) {
                        Aplicacion.instance.eventBus.post(new AlarmEvent());
                        TypedMessage alert = new TypedMessage(TypedMessage.MessageType.INEXCLUSION);
                        Aplicacion.instance.eventBus.post(alert);
                    }
                }
                alerted = true;
                break;
            }
        }
        // Outside a geofence
        for (Track track : inclusionTracks) {
            if (!track.isInside(lat, lon)) {
                if (!entryNotified) {
                    String sound = app.settings.appRingtoneGeo;
                    if (sound == null) {
                        AlertSoundManager.playBeepsAsync(3);
                    } else {
                        AlertSoundManager.playSound(sound);
                    }
                    if (!exitNotified) {
                        Aplicacion.instance.eventBus.post(new AlarmEvent());
                        TypedMessage alert = new TypedMessage(TypedMessage.MessageType.OUTGEOFENCE);
                        Aplicacion.instance.eventBus.post(alert);
                    }
                }
                alerted = true;
                break;
            }
        }

        // Only a fix that breaks no zone resets the flags, so a user who silenced an alert hears
        // nothing more until the position is back within the rules.
        if (!alerted) {
            exitNotified = false;
            entryNotified = false;
        }
    }

    public ArrayList getOverlayPoints() {
        return overlayPoints;
    }

    /**
     * Sums, over all shown tracks, the track points (size) and the waypoints.
     */
    public int countItems() {

        int count = 0;
        for(Track t: tracks){
            count += t.size();
            count += t.getWaypoints().size();
        }
        return count;
    }

    public ArrayList getNodes() {
        return nodes;
    }

    public ArrayList getTracks() {
        return tracks;
    }

    public boolean isExclusionTrack(Track track) {
        return exclusionTracks.contains(track);
    }

    public boolean isGeofenceActive() {
        return geofenceActive;
    }

    public boolean isInclusionTrack(Track track) {
        return inclusionTracks.contains(track);
    }

    /**
     * Holder class: the JVM creates INSTANCE the first time get() is used, and class
     * initialisation makes that creation happen once even with several threads.
     */
    public abstract static class InstanceHolder {
        public static final OverlayLayer INSTANCE = new OverlayLayer();

        public static OverlayLayer get() {
            return INSTANCE;
        }
    }

    public static OverlayLayer getInstance() {
        return InstanceHolder.get();
    }

    public OverlayLayer() {
    }

    /**
     * Reports the path-hiding state of the drawer; canRedo does the same for waypoints, and
     * beginDrawing and endDrawing toggle these two states.
     */
    public boolean canUndo() {
        return drawer.arePathsHidden();
    }

    public boolean canRedo() {
        return drawer.areWaypointsHidden();
    }

    public boolean hasTracks() {
        return !tracks.isEmpty();
    }

    public boolean hasWaypoints() {
        for(Track track: tracks){
            if(!track.getWaypoints().isEmpty()) return true;
        }
        return false;
    }

    /**
     * True when any shown track's first waypoint has the TRACK2 marker type; removeTrack2Tracks
     * removes the first such track.
     */
    public boolean hasTrack2() {
        for (Track track : tracks) {
            Waypoint mark = track.getFirstWaypoint();
            if (mark != null && mark.markerType == Waypoint.OVERLAY.TRACK2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized because saveStateAsync runs it on a worker pool while the UI thread can call it
     * too. Each node gives one meta string, type|name or id|first flag|end
     * flag|exclusion|inclusion|key, and its flags are appended to one shared boolean array that
     * restoreState slices by the two indices.
     */
    public final void saveState() {
        synchronized (this){
            // A layer that is not persisted, or that is empty, leaves no stored state, so
            // restoreState later finds nothing and does not start.
            if(persistOverlay && !tracks.isEmpty()) {
                Bundle outState = new Bundle();
                ArrayList<String> metas = new ArrayList<>();
                ArrayList<Boolean> visibility = new ArrayList<>();
                int index = 0;
                // Walks nodes rather than tracks, so the saved order is the node order, which
                // onUpdate can change by moving a rebuilt node to the end.
                for (TrackNode trackNode : nodes) {
                    Track track = trackNode.track;
                    StringBuilder sb = new StringBuilder();
                    // Tracks not in the database (dbId below zero) are saved by name, and
                    // restoreState hands that name to TrackImport.loadTrackFile as a file; stored
                    // tracks are saved by id.
                    sb.append(track.dbId < 0L ? "0" : "1").append("|");
                    if (track.dbId < 0L) {
                        sb.append(track.name).append("|");
                    } else {
                        sb.append(track.dbId).append("|");
                    }
                    sb.append(index).append("|");
                    // Flags go in a fixed order that applyVisibilityWithPoints reads back: node,
                    // then each segment group followed by its segments, then each waypoint group
                    // followed by its waypoints.
                    visibility.add(trackNode.isEnabled());
                    for (SegmentGroup group : trackNode.segmentGroups) {
                        visibility.add(group.isEnabled());
                        for (SegmentNode segNode : group.segments) {
                            visibility.add(segNode.isEnabled());
                        }
                    }

                    for (WaypointGroup group : trackNode.waypointGroups) {
                        visibility.add(group.isEnabled());
                        for (Waypoint point : group.waypoints) {
                            visibility.add(point.isVisible());
                        }
                    }

                    // index becomes the end of this node's slice and the start of the next.
                    // Example: a node with one segment group of two segments and one waypoint
                    // group of three points adds 1+1+2+1+3 = 8 flags, so the first entry holds 0|8
                    // and the second starts at 8.
                    index = visibility.size();
                    sb.append(index).append("|");
                    sb.append(isExclusionTrack(track) ? "1" : "0").append("|");
                    sb.append(isInclusionTrack(track) ? "1" : "0").append("|");
                    // The key lets restoreState pick the right track when one file holds several
                    // tracks.
                    sb.append(track.getKey());
                    metas.add(sb.toString());

                }
                outState.putStringArrayList("metas", metas);
                outState.putBooleanArray("meta_vis", Booleans.toArray(visibility));
                StateStore.save(outState, "ESTADO_OverlayLayerService");
            }else{
                StateStore.remove("ESTADO_OverlayLayerService");
            }
        }
    }
    /**
     * Removes the old track first; if it was the only one, removeTracks stops the service, and
     * addTrack with needsLoad set starts it again for the new track. A null newTrack just removes
     * the old one.
     */
    public final void replaceTrack(Track oldTrack, Track newTrack){
        ArrayList list = new ArrayList();
        list.add(oldTrack);
        removeTracks(list);
        if(newTrack !=null) addTrack(newTrack, true, true, true);
        app.eventBus.post(new EventType(0));
    }
    /**
     * Loads from the database on the calling worker thread (see selectTrack), then swaps the
     * tracks on the main thread, so the lists are changed there and not from the worker.
     */
    public final void loadTrackAsync(long dbId, Track oldTrack){

        Track nTrack = TrackDbOps.loadTrack(dbId,true,true,true);
        app.runOnMainThread(() -> {
            replaceTrack(oldTrack, nTrack);
        });
    }

    /**
     * Called on the main thread after restoreState; it registers this layer with the tracker,
     * leaves it PAUSED and announces it on the event bus.
     */
    public final void completeStart() {
        app.tracker.addService(this);
        state = TrackerService.TrackerState.PAUSED;
        Aplicacion.instance.eventBus.post(new VisitableNode(this));
    }

    /**
     * Reloads only the first shown track with that database id; the reload runs in the background
     * and replaces the track later, so it is not done when this returns.
     */
    public void selectTrack(long dbId){
        for(Track t: tracks){
            if(t.dbId == dbId) {
                app.getWorkerPool().execute(() -> {
                    loadTrackAsync(dbId, t);
                });
                break;
            }
        }
        dirty = true;
    }

    /**
     * Returns true if at least one given track was shown. Each track is also stripped from the
     * zone lists and its waypoints from overlayPoints, and a TrackableRoute's animation task is
     * cancelled.
     */
    public boolean removeTracks(List listTracks) {
        boolean changed = false;
        // Works on copies of overlayPoints and nodes and assigns them at the end, so code still
        // holding the old lists does not see them change mid-iteration.
        ArrayList<Waypoint> newPoints = new ArrayList<Waypoint>(this.overlayPoints);
        ArrayList<TrackNode> list = new ArrayList<TrackNode>(this.nodes);
        for (Track track : (List<Track>) listTracks) {
            if (track instanceof TrackableRoute) {
                AnimationScheduler.getInstance().removeTask((TrackableRoute) track);
            }
            if (this.tracks.remove(track) || changed) {
                changed = true;
            }
            Iterator it = list.iterator();
            while (it.hasNext()) {
                TrackNode next = (TrackNode) it.next();
                // Only the first node that refers to the track is dropped, matching the one node
                // per track that addTrack creates.
                if (next.track == track) {
                    it.remove();
                    break;
                }
            }
            this.inclusionTracks.remove(track);
            this.exclusionTracks.remove(track);
            newPoints.removeAll(track.getWaypoints());
        }
        nodes = list;
        overlayPoints = newPoints;

        // dirty is set before stop(), because stop() saves via saveStateAsync, which skips the
        // save when dirty is clear; with no tracks left, that save deletes the stored state.
        if (this.tracks.isEmpty()) {
            eventBus.unregister(LocationEvent.LOCATION_UPDATE, this.locationListener);
            this.dirty = true;
            stop();
        }

        // Removing the last zone track must also end the alert state so a new zone starts fresh.
        if (inclusionTracks.size() + exclusionTracks.size() == 0){
            geofenceActive = false;
            entryNotified = false;
            exitNotified = false;
        }

        drawer.loadItems(null, -1);
        mapOverlay.loadItems(null,-1);
        this.dirty = true;
        return changed;
    }

    /**
     * Same end state as removing every track, except that the drawer's items are cleared before
     * reloading. The listener is unregistered even if it was never registered.
     */
    public void clearAll() {
        for (Track track : tracks) {
            if (track instanceof TrackableRoute) {
                AnimationScheduler.getInstance().removeTask((TrackableRoute) track);
            }
        }
        this.nodes = new ArrayList<>();
        this.overlayPoints = new ArrayList<>();
        this.tracks.clear();
        this.inclusionTracks.clear();
        this.exclusionTracks.clear();
        geofenceActive = false;
        entryNotified = false;
        exitNotified = false;
        eventBus.unregister(LocationEvent.LOCATION_UPDATE, this.locationListener);
        drawer.clearItems();
        drawer.loadItems(null, -1);
        mapOverlay.loadItems(null,-1);
        this.dirty = true;
        stop();
    }

    public void removeExclusion(Track track) {

        this.exclusionTracks.remove(track);
        // Recomputed from both lists, so removing an exclusion keeps checks running while any
        // inclusion track remains.
        this.geofenceActive = !this.inclusionTracks.isEmpty() || !this.exclusionTracks.isEmpty();
        boolean geofence = geofenceActive;
        if(!geofence){
            entryNotified = false;
            exitNotified = false;
            eventBus.unregister(LocationEvent.LOCATION_UPDATE, this.locationListener);
        }
        this.dirty = true;
    }

    public void removeInclusion(Track track) {
        this.inclusionTracks.remove(track);
        this.geofenceActive = !this.inclusionTracks.isEmpty() || !this.exclusionTracks.isEmpty();
        boolean geofence = geofenceActive;
        if(!geofence){
            eventBus.unregister(LocationEvent.LOCATION_UPDATE, this.locationListener);
            entryNotified = false;
            exitNotified = false;
        }
        this.dirty = true;
    }
    public void removeTrack2Tracks() {
        Track target = null;
        for (Track track : tracks) {
            Waypoint mark = track.getFirstWaypoint();
            if (mark != null && mark.markerType == Waypoint.OVERLAY.TRACK2) {
                target = track;
                break;
            }
        }
        if (target != null) {
            removeTracks(Collections.singletonList(target));
        }
        this.dirty = true;
    }

    /**
     * Removes at most one track, the first one found; the break after the inner loop stops the
     * outer loop once a match is set.
     */
    public void removeSingleTrack() {
        Track target = null;
        for (Track track : tracks) {
            if (track.getExtraWaypoints() != null && track.getExtraWaypoints().size() == 1) {
                // A track with a single overlay item and a waypoint of type 90 is removed
                for (Waypoint point : track.getWaypoints()) {
                    if (point.type == 90) {
                        target = track;
                        break;
                    }
                }
                if (target != null) {
                    break;
                }
            }
        }
        if (target != null) {
            removeTracks(Collections.singletonList(target));
        }
        this.dirty = true;
    }

    /**
     * Only the first track holding the waypoint is changed, and its list is replaced by a copy
     * without the point instead of being edited.
     */
    public void removeWaypoint(GeoPhoto waypoint) {
        boolean changed = false;
        for (Track track : tracks) {
            List list = track.getWaypoints();
            if (list.contains(waypoint)) {
                // A waypoint that is the only one in its track, where the track has no track
                // point, takes the whole track with it.
                if (list.size() == 1 && track.getFirstPoint() == null) {
                    removeTracks(Collections.singletonList(track));
                    // removeTracks has already rebuilt nodes, overlayPoints and the drawer, so the
                    // group and overlay steps below are skipped.
                    return;
                } else {
                    List nWaypoints = new ArrayList(track.getWaypoints());
                    nWaypoints.remove(waypoint);
                    track.setWaypoints(nWaypoints);
                }
                changed = true;
                break;
            }
        }
        // The waypoint group is fixed separately because groups hold their own lists, built by
        // buildWaypoints, and would still show the point otherwise.
        nodeLoop:
        for (TrackNode node : nodes) {
            for (WaypointGroup group : node.waypointGroups) {
                if (group.waypoints.contains(waypoint)) {
                    ArrayList group_waypoints = new ArrayList(group.waypoints);
                    group_waypoints.remove(waypoint);
                    group.waypoints = group_waypoints;
                    changed = true;
                    break nodeLoop;
                }
            }
        }
        if (changed) {
            ArrayList lt = new ArrayList(overlayPoints);
            lt.remove(waypoint);
            overlayPoints = lt;
            drawer.clearItems();
            drawer.loadItems(null, -1);
            this.dirty = true;
        }
    }
    /**
     * Turns drawing off and persists pending changes before the service is marked paused.
     */
    @Override
    public void pause() {
        boolean active = false;
        drawer.setDrawing(active);
        saveStateAsync();
        state = TrackerService.TrackerState.PAUSED;
    }


    /**
     * A query holding && needs every term to match, and any || in it is then read as && too;
     * otherwise || splits terms of which one is enough. Example: "lake && camp" finds a waypoint
     * named "Lake" described as "camp site", and "lake||camp" finds one with either word. Matching
     * ignores case under the app locale and looks at name and description.
     */
    public ArrayList searchWaypoints(String items) {
        boolean isTrack;
        String[] theItems;
        Locale locale = Aplicacion.locale;
        // "&&" requires every term to match, otherwise "||" needs any term
        if (items.contains("&&")) {
            theItems = items.toLowerCase(locale).trim().replaceAll("\\|\\|", "&&").split("&&");
            isTrack = true;
        } else {
            theItems = items.toLowerCase(locale).trim().split("\\|\\|");
            isTrack = false;
        }
        // Terms are trimmed so spaces around the separators do not count; an empty term, as from
        // "&&lake", matches every waypoint, since every string contains the empty string.
        for (int i = 0; i < theItems.length; i++) {
            theItems[i] = theItems[i].trim();
        }
        ArrayList arrayList = new ArrayList();
        for (Track track : tracks) {
            for (Waypoint waypoint : track.getWaypoints()) {
                int length = theItems.length;
                int index = 0;
                while (true) {
                    // All terms were passed without a miss, which in && mode means the waypoint
                    // matched every term.
                    if (index >= length) {
                        if (isTrack) {
                            arrayList.add(waypoint);
                        }
                        break;
                    }
                    String singleItem = theItems[index].trim();
                    if (isTrack) {
                        if (!waypoint.getName().toLowerCase(locale).contains(singleItem) && !waypoint.getDescription().toLowerCase(locale).contains(singleItem)) {
                            break;
                        }
                        index++;
                    } else if (waypoint.getName().toLowerCase(locale).contains(singleItem) || waypoint.getDescription().toLowerCase(locale).contains(singleItem)) {
                        arrayList.add(waypoint);
                        break;
                    } else {
                        index++;
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * In safe mode the layer is emptied on resume, and addTrack and addTracks also refuse tracks
     * then.
     */
    @Override
    public void resume() {
        state = TrackerService.TrackerState.STARTED;
        boolean safe = app.settings.safeMode;
        if (safe) {
            clearAll();
        }
        drawer.setDrawing(true);

    }
    /**
     * Only a shown track can become a zone, and adding one twice does nothing. The listener is
     * registered only when no zone existed before, so it is never registered twice.
     */
    public void addExclusion(Track track) {
        if (tracks.contains(track) && !exclusionTracks.contains(track)) {
            exclusionTracks.add(track);
            boolean enabled = geofenceActive;
            if(!enabled) {
                eventBus.register(LocationEvent.LOCATION_UPDATE, locationListener);
            }
            geofenceActive = true;
            dirty = true;
        }
    }

    @Override
    public void loadSettings() {
        // Read from the current profile's preferences; true when the key is missing.
        persistOverlay = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getBoolean("persiste_ovelay", true);
    }

    public void addInclusion(Track track) {
        if (tracks.contains(track) && !inclusionTracks.contains(track)) {
            inclusionTracks.add(track);
            boolean enabled = geofenceActive;
            if(!enabled) {
                eventBus.register(LocationEvent.LOCATION_UPDATE, locationListener);
            }
            geofenceActive = true;
            dirty = true;
        }

    }
    @Override
    public void saveStateAsync() {
        if (!dirty) return;
        app.getWorkerPool().submit(this::saveState);
        dirty = false;
    }
    public void beginDrawing() {
        drawer.togglePaths();
    }
    public void endDrawing() {
        drawer.toggleWaypoints();
    }
    /**
     * Rebuilds the node of a changed route from its current segments and waypoints, copies the old
     * node's toggle states by group label, and recomputes overlayPoints. The drawer reloads even
     * when the route is not shown.
     */
    @Override
    public void onUpdate(TrackableRoute link) {
        if (link != null && tracks.contains(link)) {
            ArrayList<TrackNode> nodesCopy = new ArrayList<>(nodes);
            TrackNode node = null;
            for (TrackNode trackNode : nodesCopy) {
                if (trackNode.track == link) {
                    node = trackNode;
                    break;
                }
            }
           if(node !=null){
               nodesCopy.remove(node);
           }

            TrackNode newNode = new TrackNode();
            newNode.track = link;
            buildSegments(newNode);
            buildWaypoints(newNode);

            // The new node is appended instead of put in the old node's place, so the rebuilt node
            // moves to the end of nodes.
            nodesCopy.add(newNode);
            if (node != null) {
                newNode.copyVisibility(node);
            }
            rebuildOverlayPoints(nodesCopy);
            nodes = nodesCopy;
        }
        drawer.clearItems();
        drawer.loadItems(null, -1);
    }

    public void setEntryNotified() {
        entryNotified = true;
    }
    public void setExitNotified() {
        exitNotified = true;
    }

    /**
     * Root of a track's toggle tree: allSegments keeps every segment node in track order, while
     * segmentGroups and waypointGroups hold the same items grouped by label.
     */
    public static class TrackNode extends BaseEnabledItem{
        public Track track;
        public final ArrayList<SegmentNode> allSegments = new ArrayList<>();
        public final ArrayList<WaypointGroup> waypointGroups = new ArrayList<>();
        public final ArrayList<SegmentGroup> segmentGroups = new ArrayList<>();

        @Override
        public void setVisible(boolean visible) {
            enabled = visible;
        }

        /**
         * Uses the string as the track's new name; the rename is stored only for database tracks
         * (dbId above -1), and the return value says whether it was.
         */
        @Override
        public boolean isUsable(String action) {
            track.setName(action);
            if (track.dbId > -1L) {
                TrackDbOps.storeTrackInBackground(track);
            }
            return track.dbId > -1L;
        }

        @Override
        public double[] getCenter() {
            // Midpoint of the track bounds: averages the first two values and the last two values
            // returned by computeBounds.
            double[] bounds = track.computeBounds(false);
            return new double[]{(bounds[0] + bounds[1]) / 2, (bounds[2] + bounds[3]) / 2};
        }

        /**
         * Groups are matched by label, taking the first old group with the same label; new groups
         * with no match keep their default state. Segment and waypoint states inside the groups
         * are not copied.
         */
        public void copyVisibility(TrackNode oldNode) {
            enabled = oldNode.enabled;
            for (WaypointGroup group : waypointGroups) {
                Iterator iterator = oldNode.waypointGroups.iterator();
                while (iterator.hasNext()) {
                    WaypointGroup oldGroup = (WaypointGroup) iterator.next();
                    if (oldGroup.label.equals(group.label)) {
                        group.setVisible(oldGroup.isEnabled());
                        break;
                    }
                }
            }

            for (SegmentGroup group : segmentGroups) {
                Iterator iterator = oldNode.segmentGroups.iterator();
                while (iterator.hasNext()) {
                    SegmentGroup oldGroup = (SegmentGroup) iterator.next();
                    if (oldGroup.label.equals(group.label)) {
                        group.setVisible(oldGroup.isEnabled());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only waypoint groups that are enabled, inside enabled nodes, contribute points. Overlay
     * items follow the node's state alone. Every overlay item must be a GroundOverlay, or the
     * cast throws.
     */
    public final void rebuildOverlayPoints(ArrayList<TrackNode> nodeList) {
        // A local list is filled and assigned at the end, so the field always points to a complete
        // list.
        ArrayList overlayPoints = new ArrayList();
        for (TrackNode node : nodeList) {
                if (node.isEnabled()) {
                    for (WaypointGroup waypoints : node.waypointGroups) {
                        if (waypoints.isEnabled()) {
                            overlayPoints.addAll(waypoints.waypoints);
                        }
                    }
                }
            List<Waypoint> overlayItems = node.track.getExtraWaypoints();
            if (overlayItems != null) {
                for (Waypoint p : overlayItems) {
                    // Overlay items are hidden with a disabled node even though they are not part
                    // of overlayPoints.
                    boolean enabled = node.isEnabled();
                    ((GroundOverlay) p).visible = enabled;
                }
            }
        }
        this.overlayPoints = overlayPoints;
    }

    /**
     * Rebuilds the layer from StateStore unless told to discard or safe mode is on; in those cases
     * the stored state is deleted. A missing bundle leaves the layer untouched and not started.
     */
    @Override
    public void restoreState(boolean discard) {
        if (!discard && !app.settings.safeMode) {
            String[] idFolderFlags = null;
            Bundle bundle = (Bundle) StateStore.load("ESTADO_OverlayLayerService", null);
            if (bundle != null) {
                loadSettings();
                // The older layout stored "tracks" and "ids" arrays; when both are absent the
                // newer meta-string layout is read.
                String[] trackFiles = bundle.getStringArray("tracks");
                long[] trackIds = bundle.getLongArray("ids");
                int index = 0;
                if (trackFiles == null && trackIds == null) {
                    // Entries: type|file or id|first flag|flag end|exclusion|inclusion|key
                    List metas = bundle.getStringArrayList("metas");
                    if (metas != null) {
                        boolean[] visibility = bundle.getBooleanArray("meta_vis");
                        // A missing flag array becomes empty, so applyVisibilityWithPoints applies
                        // no flags and every item keeps its default.
                        if (visibility == null) {
                            visibility = new boolean[0];
                        }
                        // A file whose tracks were already read through one run of entries is not
                        // read again if a later entry names it.
                        HashSet<String> loadedFiles = new HashSet<>();
                        Track parent = new Track();
                        int metaIndex = 0;
                        while (metaIndex < metas.size()) {
                            String[] fields = ((String) metas.get(metaIndex)).split("\\|");
                            if ("0".equals(fields[0])) {
                                if (!loadedFiles.contains(fields[1])) {
                                    loadedFiles.add(fields[1]);
                                    ArrayList fileTracks = TrackImport.loadTrackFile(fields[1], parent);
                                    int size = fileTracks.size();
                                    // Walks the file's tracks in order and matches them to this
                                    // and the following entries for the same file. An entry saved
                                    // without a key (six fields) takes the next track; otherwise
                                    // tracks are skipped until the key matches.
                                    for (; index < size; index++) {
                                        Track track = (Track) fileTracks.get(index);
                                        if (fields.length <= 6 || fields[6].equals(track.getKey())) {
                                            int start = Integer.parseInt(fields[2]);
                                            int end = Integer.parseInt(fields[3]);
                                            boolean exclusion = "1".equals(fields[4]);
                                            boolean inclusion = "1".equals(fields[5]);
                                            // needsLoad is false, so addTrack does not call
                                            // start(); the state is moved to STARTING below and
                                            // completeStart finishes the startup.
                                            addTrack(track, false, false, true);
                                            // The new node is the last one in nodes, and its flags
                                            // are the slice from start up to end of the saved
                                            // array.
                                            applyVisibilityWithPoints(nodes.get(nodes.size() - 1), visibility, start, end);
                                            if (exclusion) {
                                                addExclusion(track);
                                            }
                                            if (inclusion) {
                                                addInclusion(track);
                                            }
                                            // The loop stops after the file's last track or the
                                            // last entry; the outer loop then advances past the
                                            // current entry.
                                            if (index >= size - 1 || metaIndex >= metas.size() - 1) {
                                                break;
                                            }
                                            // The next entry may belong to the same file
                                            int nextIndex = metaIndex + 1;
                                            String[] nextFields = ((String) metas.get(nextIndex)).split("\\|");
                                            if (!nextFields[1].equals(fields[1])) {
                                                break;
                                            }
                                            // Moving to the next entry here lets one loaded file
                                            // serve several consecutive entries without being
                                            // loaded again.
                                            metaIndex = nextIndex;
                                            fields = nextFields;
                                        }
                                    }
                                }
                            } else {
                                long dbId = Long.parseLong(fields[1]);
                                if (dbId > -1L) {
                                    Track track = TrackDbOps.loadTrack(dbId, true, true, true);
                                    if (track != null) {
                                        int start = Integer.parseInt(fields[2]);
                                        int end = Integer.parseInt(fields[3]);
                                        boolean exclusion = "1".equals(fields[4]);
                                        boolean inclusion = "1".equals(fields[5]);
                                        addTrack(track, false, false, true);
                                        applyVisibilityWithPoints(nodes.get(nodes.size() - 1), visibility, start, end);
                                        if (exclusion) {
                                            addExclusion(track);
                                        }
                                        if (inclusion) {
                                            addInclusion(track);
                                        }
                                    }
                                }
                            }
                            metaIndex++;
                            // The next file's tracks are scanned from the start.
                            index = 0;
                        }
                    }
                } else {
                    // Older state layout
                    String tracksFolders = bundle.getString("tracksfolders");
                    // Per-track folder flags as ';'-separated "1"/"0" strings, used when no
                    // boolean arrays were stored.
                    String[] trackFolderFlags = tracksFolders != null ? tracksFolders.split(";") : null;
                    String idsFolders = bundle.getString("idsfolders");
                    if (idsFolders != null) {
                        idFolderFlags = idsFolders.split(";");
                    }
                    boolean[] idFolderVisibility = bundle.getBooleanArray("idsfolders2");
                    boolean[] trackFolderVisibility = bundle.getBooleanArray("tracksfolders2");
                    // Tracks read from the files are deduplicated before adding, so a track named
                    // by two files appears once.
                    if (trackFiles != null && trackFiles.length > 0) {
                        ArrayList<Track> loaded = new ArrayList<>();
                        Track parent = new Track();
                        for (String file : trackFiles) {
                            if (file != null) {
                                for (Track track : TrackImport.loadTrackFile(file, parent)) {
                                    if (!loaded.contains(track)) {
                                        loaded.add(track);
                                    }
                                }
                            }
                        }
                        // position carries over from one track to the next, because the flags of
                        // all tracks were saved in one array.
                        int position = 0;
                        for (Track track : loaded) {
                            addTrack(track, false, false, true);
                            // Boolean flags are preferred; string flags are used only when no
                            // boolean array was stored.
                            if (trackFolderVisibility != null) {
                                position = applyVisibilityFromBooleans(nodes.get(nodes.size() - 1), trackFolderVisibility, position, trackFolderVisibility.length);
                                continue;
                            }
                            position = applyVisibilityFromStrings(nodes.get(nodes.size() - 1), trackFolderFlags, position);
                        }
                    }
                    if (trackIds != null) {
                        int position = 0;
                        for (long dbId : trackIds) {
                            if (dbId > -1L) {
                                Track track = TrackDbOps.loadTrack(dbId, true, true, true);
                                if (track != null) {
                                    addTrack(track, false, false, true);
                                    if (idFolderVisibility != null) {
                                        position = applyVisibilityFromBooleans(nodes.get(nodes.size() - 1), idFolderVisibility, position, idFolderVisibility.length);
                                    } else {
                                        position = applyVisibilityFromStrings(nodes.get(nodes.size() - 1), idFolderFlags, position);
                                    }
                                }
                            }
                        }
                    }
                    String[] exclusionFiles = bundle.getStringArray("tracks_excl");
                    long[] exclusionIds = bundle.getLongArray("ids_excl");
                    // Zone tracks are matched by track name for files and by database id for
                    // stored tracks; only the first match is marked.
                    if (exclusionFiles != null) {
                        for (String file : exclusionFiles) {
                            for (Track track : tracks) {
                                if (file.equals(track.name)) {
                                    addExclusion(track);
                                    break;
                                }
                            }
                        }
                    }
                    if (exclusionIds != null) {
                        for (long dbId : exclusionIds) {
                            for (Track track : tracks) {
                                if (dbId == track.dbId) {
                                    addExclusion(track);
                                    break;
                                }
                            }
                        }
                    }
                    String[] geofenceFiles = bundle.getStringArray("tracks_geo");
                    long[] geofenceIds = bundle.getLongArray("ids_geo");
                    if (geofenceFiles != null) {
                        for (String file : geofenceFiles) {
                            for (Track track : tracks) {
                                if (file.equals(track.name)) {
                                    addInclusion(track);
                                    break;
                                }
                            }
                        }
                    }
                    if (geofenceIds != null) {
                        for (long dbId : geofenceIds) {
                            for (Track track : tracks) {
                                if (dbId == track.dbId) {
                                    addInclusion(track);
                                    break;
                                }
                            }
                        }
                    }
                }
                // addTrack rebuilt overlayPoints before the saved flags were applied, so the list
                // is rebuilt once more to honour them.
                rebuildOverlayPoints(this.nodes);
                // completeStart must run on the main thread and moves the state from STARTING to
                // PAUSED.
                state = TrackerService.TrackerState.STARTING;
                app.runOnMainThread(() -> completeStart());
            }
            return;
        }
        StateStore.remove("ESTADO_OverlayLayerService");
    }

    public static class SegmentGroup extends BaseEnabledItem{
        public String label;
        public final ArrayList<SegmentNode> segments = new ArrayList<>();

        @Override
        public void setVisible(boolean visible) {
            this.enabled = visible;
        }

        @Override
        public boolean isUsable(String action) {
            return false;
        }

        /**
         * Averages the centres of the group's segments, skipping any centre with a coordinate
         * exactly 0. Example: centres (10,20), (0,5) and (30,40) give (20,30). With no usable
         * centre the result is (0,0).
         */
        @Override
        public double[] getCenter() {
            double[] coords = new double[2];
            int count = 0;
            for (SegmentNode segment : segments) {
                double[] segmentCenter = segment.getCenter();
                if (segmentCenter[0] != 0 && segmentCenter[1] != 0) {
                    coords[0] += segmentCenter[0];
                    coords[1] += segmentCenter[1];
                    count++;
                }
            }
            if(count>0){
                coords[0] = coords[0] / count;
                coords[1] = coords[1]/ count;
            }
            return coords;
        }
    }
    /**
     * Drawing data for one segment: a mutable Path filled elsewhere, the loop flag taken from the
     * segment's excluded field, and line width, colour and style copied from the segment when the
     * node is built.
     */
    public static class SegmentNode extends BaseEnabledItem {
        public final TrackPath segment;
        public final long trackId;
        public Path path;
        public final boolean isLoop;
        public final float width;
        public final int color;
        public final int style;
        public final int[] offsets = new int[]{0,0};
        public SegmentNode(TrackPath segment, long trackId, Path path, boolean isLoop, float width, int color, int style){
            this.segment = segment;
            this.trackId = trackId;
            this.path = path;
            this.isLoop = isLoop;
            this.width = width;
            this.color = color;
            this.style = style;
        }

        /**
         * Renames the segment, stores the change only when it has a database id, and reports
         * whether it did.
         */
        @Override
        public boolean isUsable(String action) {
            segment.setName(action);
            if (segment.dbId > -1L) {
                TrackDbOps.saveWaypointInBackground(segment);
            }
            return segment.dbId > -1L;
        }
        @Override
        public double[] getCenter() {
            return segment.getCenter();
        }
        @Override
        public void setVisible(boolean visible) {
            this.enabled = visible;
        }
    }
    /**
     * Recomputes overlayPoints from the current node states and reloads both overlays, for use
     * after toggles change.
     */
    public void refreshAll() {
        rebuildOverlayPoints(nodes);
        drawer.clearItems();
        drawer.loadItems(null, -1);
        mapOverlay.loadItems(null,-1);
    }

    /**
     * Groups non-empty segments by subtitle, using the localized segments label when the subtitle
     * is null or empty. An existing group with the same label is reused, so subtitles A, A, B, A
     * give group A with three segments and group B with one.
     */
    public final void buildSegments(TrackNode node) {
        Track track = node.track;
        String label = app.getString(R.string.segments2);
        List<TrackPath> list = track.getSegments();

        SegmentGroup group = null;
        for (TrackPath theSegment : list) {
            if (theSegment.size() > 0) {
                SegmentNode segNode = new SegmentNode(theSegment,
                        track.dbId, new Path(), theSegment.excluded,
                        theSegment.lineWidth, theSegment.lineColor,
                        theSegment.colorIndex);
                String key = theSegment.subtitle;
                if (key == null || key.isEmpty()) {
                    key = label;
                }
                // The last group is kept while consecutive segments share its label; otherwise the
                // node's groups are searched again.
                if (group == null || !key.equals(group.label)) {
                    group = null;
                    for (SegmentGroup current : node.segmentGroups) {
                        if (key.equals(current.label)) {
                            group = current;
                            break;
                        }
                    }
                }
                if (group == null) {
                    group = new SegmentGroup();
                    group.label = key;
                    node.segmentGroups.add(group);
                }
                group.segments.add(segNode);
                node.allSegments.add(segNode);
            }
        }
    }
    /**
     * Groups the track's GeoPhoto waypoints by caption the way buildSegments groups segments;
     * waypoints of other types get no group, so they never reach overlayPoints and cannot be
     * toggled here.
     */
    public final void buildWaypoints(TrackNode node) {
        Track track = node.track;
        String label = app.getString(R.string.waypoints);
        List<Waypoint> waypoints = track.getWaypoints();
        WaypointGroup current = null;
        for (Waypoint point : waypoints) {
            if (!(point instanceof GeoPhoto)) {
                continue;
            }
            GeoPhoto theWaypoin = (GeoPhoto) point;
            String key = theWaypoin.caption;
            if (key == null || key.isEmpty()) {
                key = label;
            }
            if (current == null || !key.equals(current.label)) {
                current = null;
                Iterator iterator = node.waypointGroups.iterator();
                while (iterator.hasNext()) {
                    WaypointGroup group = (WaypointGroup) iterator.next();
                    if (key.equals(group.label)) {
                        current = group;
                        break;
                    }
                }
            }
            if (current == null) {
                current = new WaypointGroup();
                current.label = key;
                node.waypointGroups.add(current);
            }
            current.waypoints.add(theWaypoin);
        }
    }
    /**
     * The waypoints field is replaced with a new list on change (removeWaypoint, replaceWaypoint)
     * instead of being edited.
     */
    public static class WaypointGroup extends BaseEnabledItem{
        public String label;
        public ArrayList<GeoPhoto> waypoints = new ArrayList<>();
        @Override
        public void setVisible(boolean visible) {
            enabled = visible;
        }
        @Override
        public boolean isUsable(String action) {
            return false;
        }
        /**
         * Plain mean of the waypoint coordinates. Unlike SegmentGroup, zero values are not
         * skipped: points (10,20) and (0,0) give (5,10). An empty group gives (0,0).
         */
        @Override
        public double[] getCenter() {
            double[] sums = new double[2];
            Iterator iterator = waypoints.iterator();
            while (iterator.hasNext()) {
                GeoPhoto waypoint = (GeoPhoto) iterator.next();
                sums[0] += waypoint.latitude;
                sums[1] += waypoint.longitude;
            }
            int count = waypoints.size();
            if (count > 0) {
                sums[0] = sums[0] / count;
                sums[1] = sums[1] / count;
            }
            return sums;
        }
    }

    @Override
    public TrackerService.TrackerType getType() {
        return TrackerService.TrackerType.OVERLAYLAYERSERVICE;
    }

    /**
     * Swaps in a new copy of a waypoint, matched by id, in its group and in overlayPoints. Returns
     * true if RouteTracker.hasWaypointId finds a track holding the waypoint or a group held a
     * point with the same id.
     */
    public boolean replaceWaypoint(GeoPhoto waypoint) {
        boolean isUpdate = false;
        Iterator trackIterator = tracks.iterator();
        while (trackIterator.hasNext()) {
            Track track = (Track) trackIterator.next();
            if (RouteTracker.hasWaypointId(track, waypoint)) {
                isUpdate = true;
                break;
            }
        }
        nodeLoop:
        for (TrackNode node : nodes) {
            for (WaypointGroup group : node.waypointGroups) {
                Iterator pointIterator = group.waypoints.iterator();
                while (pointIterator.hasNext()) {
                    GeoPhoto point = (GeoPhoto) pointIterator.next();
                    if (point.id == waypoint.id) {
                        ArrayList updatedGroup = new ArrayList(group.waypoints);
                        updatedGroup.remove(point);
                        // The updated waypoint goes to the end of the group, so its position
                        // within the group changes.
                        updatedGroup.add(waypoint);
                        group.waypoints = updatedGroup;
                        isUpdate = true;
                        break nodeLoop;
                    }
                }
            }
        }
        if (isUpdate) {
            ArrayList overlayUpdate = new ArrayList(overlayPoints);
            Iterator overlayIterator = overlayUpdate.iterator();
            while (overlayIterator.hasNext()) {
                Waypoint point = (Waypoint) overlayIterator.next();
                // Only the first entry with the id is removed; the waypoint is then added whether
                // or not one was found.
                if (point.id == waypoint.id) {
                    overlayIterator.remove();
                    break;
                }
            }
            overlayUpdate.add(waypoint);
            overlayPoints = overlayUpdate;
            drawer.clearItems();
            drawer.loadItems(null, -1);
        }
        return isUpdate;
    }

    @Override
    public MapOverlay getOverlay() {
        return drawer;
    }
    @Override
    public void start(Object... args) {
        super.start(args);
    }

    /**
     * Applies the older string flags: one for the node, one per segment group (its segments follow
     * the group), one per waypoint group. Example: three flags and a node with two segment groups
     * and one waypoint group set the node and both segment groups, and the method returns 4.
     */
    public final int applyVisibilityFromStrings(TrackNode node, String[] flags, int index) {
        if (flags == null) {
            return index;
        }
        if (index < flags.length) {
            node.setVisible("1".equals(flags[index]));
            index++;
        }
        for (SegmentGroup group : node.segmentGroups) {
            if (index < flags.length) {
                group.setVisible("1".equals(flags[index]));
            }
            for (SegmentNode segment : group.segments) {
                segment.setVisible(group.isEnabled());
            }
            // Group positions advance even past the end of the flags, so the returned index counts
            // every group of the node.
            index++;
        }
        for (WaypointGroup group : node.waypointGroups) {
            if (index < flags.length) {
                group.setVisible("1".equals(flags[index]));
            }
            index++;
        }
        return index;
    }

    /**
     * Same scheme as applyVisibilityFromStrings, with flags beyond maxSize ignored.
     */
    public final int applyVisibilityFromBooleans(TrackNode node, boolean[] flags, int index, int maxSize) {
        if (flags == null) {
            return index;
        }
        if (index < maxSize) {
            node.setVisible(flags[index]);
            index++;
        }
        for (SegmentGroup group : node.segmentGroups) {
            if (index < maxSize) {
                group.setVisible(flags[index]);
            }
            for (SegmentNode segment : group.segments) {
                segment.setVisible(group.isEnabled());
            }
            index++;
        }
        for (WaypointGroup group : node.waypointGroups) {
            if (index < maxSize) {
                group.setVisible(flags[index]);
            }
            index++;
        }
        return index;
    }

    /**
     * Reads the flags in the order saveState writes them, from startIndex up to maxSize, the slice
     * end stored in the meta entry. The index advances only for flags read, so a short slice
     * leaves the remaining items unchanged.
     */
    public final void applyVisibilityWithPoints(TrackNode node, boolean[] flags, int startIndex, int maxSize) {
        if (flags == null) {
            return;
        }
        int index = startIndex;
        if (index < maxSize) {
            node.setVisible(flags[index]);
            index++;
        }
        for (SegmentGroup group : node.segmentGroups) {
            if (index < maxSize) {
                group.setVisible(flags[index]);
                index++;
            }
            for (SegmentNode segment : group.segments) {
                if (index < maxSize) {
                    segment.setVisible(flags[index]);
                    index++;
                }
            }
        }
        for (WaypointGroup group : node.waypointGroups) {
            if (index < maxSize) {
                group.setVisible(flags[index]);
                index++;
            }
            for (Waypoint waypoint : group.waypoints) {
                if (index < maxSize) {
                    waypoint.setVisible(flags[index]);
                    index++;
                }
            }
        }
    }

    /**
     * Stopping also persists pending changes, which removeTracks and clearAll rely on.
     */
    @Override
    public void stop() {
        super.stop();
        saveStateAsync();
    }
    /**
     * Ignored in safe mode and for a track already shown. start() runs only when needsLoad is
     * set and this is the first track. With setOverlays false, overlayPoints is not rebuilt, and
     * the caller must rebuild it later.
     */
    public void addTrack(Track track,boolean repaint, boolean needsLoad, boolean setOverlays) {
        boolean safe = Aplicacion.instance.settings.safeMode;
        if (safe) {
            return;
        }
        if(tracks.contains(track)){
            return;
        }
        // Only the first track added with needsLoad starts the service; restoreState passes false
        // and starts through completeStart instead.
        if( needsLoad && tracks.isEmpty()) {
            start();
        }
        tracks.add(track);

        TrackNode node = new TrackNode();
        node.track = track;
        // Animated routes report changes to onUpdate and get an animation task, which removeTracks
        // and clearAll cancel.
        if (track instanceof TrackableRoute) {
            ((TrackableRoute) track).addListener(this);
            AnimationScheduler.getInstance().addTask((TrackableRoute) track);
        }
        buildSegments(node);
        buildWaypoints(node);
        // A copy of nodes gets the new node and is assigned only after overlayPoints is rebuilt
        // from it.
        ArrayList<TrackNode> nodeList = new ArrayList<>(nodes);
        nodeList.add(node);

        if (setOverlays){
            drawer.clearItems();
            rebuildOverlayPoints(nodeList);
        }
        nodes = nodeList;
        if (repaint) {
            drawer.loadItems(null, -1);
            mapOverlay.loadItems(null,-1);
        }
        dirty = true;
    }
    /**
     * Adds all but the last track without repainting or rebuilding overlays, then lets the last
     * call rebuild once for the whole batch. Example: for [a, b, c] only adding c rebuilds
     * overlayPoints.
     */
    public void addTracks(List tracks, boolean repaint) {
        boolean safe = Aplicacion.instance.settings.safeMode;
        if (safe) {
            return;
        }
        int size = tracks.size();
        if (size > 0) {
            int last = size - 1;
            for (int i = 0; i < last; i++) {
                addTrack((Track) tracks.get(i), false, true, false);
            }
            // Checked before adding, because addTrack returns early for a track already shown and
            // would then skip the rebuild; in that case it is done here.
            boolean shown = this.tracks.contains(tracks.get(last));
            addTrack((Track) tracks.get(last), repaint, true, true);
            if (shown) {
                drawer.clearItems();
                rebuildOverlayPoints(nodes);
                if (repaint) {
                    drawer.loadItems(null, -1);
                    mapOverlay.loadItems(null,-1);
                }
            }
        }
        dirty = true;
    }
    /**
     * Redraws the drawer from the current overlayPoints without rebuilding them, and marks the
     * state for the next save.
     */
    public void refresh() {
        dirty = true;
        drawer.clearItems();
        drawer.loadItems(null, -1);
    }


}
