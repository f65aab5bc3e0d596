/*
 * Holds every loaded route and the combined list of their waypoints. It runs one guidance mode at
 * a time (route following, waypoint navigation or geocaching) through a TrackerState strategy, and
 * publishes the derived figures into InfoPanel dashboard boxes. Each change to the route or
 * waypoint lists builds a new list and then replaces the field, so a list already handed out is
 * not changed in place. The feed methods updateFromRoute, updateTracking and updateGps each store
 * values in the shared fields only in their own mode, then call the update methods, which format
 * and publish a box only when the panel has listeners for its field. saveState and restoreState
 * carry the mode and route list across restarts in one Bundle, and restoreState replays it on the
 * main thread through restoreRoutes.
 */
package unnamed;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.modelo.utils.SlopeSegment;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * One shared instance, reached through getInstance. It adds itself as update listener to each
 * TrackableRoute it lists, so onUpdate reloads the overlay items whenever such a route reports a
 * change.
 */
public class RouteTracker extends BaseLogger implements TtsManager.Listener, TrackableRoute.UpdateListener {
	/**
	 * There are twenty dashboard boxes, one per InfoPanel field. Each update method writes the
	 * value, and sometimes the unit, of its own box before publishing it. loadSettings sets their
	 * labels, and clearInfoBoxes empties all of them.
	 */
	public final InfoPanel.DashboardValue etaBox;
	public final InfoPanel.DashboardValue eteBox;
	public final InfoPanel.DashboardValue vmgBox;
	public final InfoPanel.DashboardValue xteBox;
	public final InfoPanel.DashboardValue retrasoBox;
	public final InfoPanel.DashboardValue wptBox;
	public final InfoPanel.DashboardValue porcentajeBox;
	public final InfoPanel.DashboardValue eteFinalBox;
	public final InfoPanel.DashboardValue etaFinalBox;
	public final InfoPanel.DashboardValue routeBox;
	public final InfoPanel.DashboardValue distanceBox;
	public final InfoPanel.DashboardValue bearingTrueBox;
	public final InfoPanel.DashboardValue bearingMagBox;
	public final InfoPanel.DashboardValue finalAccuracyBox;
	public final InfoPanel.DashboardValue nextAccuracyBox;
	public final InfoPanel.DashboardValue escalatorDistBox;
	public final InfoPanel.DashboardValue escalatorSlopeDistBox;
	public final InfoPanel.DashboardValue escalatorSlopeBox;
	public final InfoPanel.DashboardValue escalatorAvgSlopeBox;
	public final InfoPanel.DashboardValue escalatorAltSlopeBox;

	public final InfoPanel infoPanel;
	/**
	 * Kept as a field so that resetState unregisters the very object that startTracking registered
	 * with the event bus.
	 */
	public final TrackEvent.Listener eventListener;

	/**
	 * Used as a moving position marker: updateFromRoute overwrites its latitude and longitude on
	 * each update and projects it onto the current map geometry.
	 */
	public final Waypoint defaultWpt;
	public final RouteTrackOverlay routeManager;

	public final TimeFormatter timeFormatter;

	/** All routes */
	public List routes;
	/** All waypoints */
	public List waypoints;
	/** The current active route */
	public Track currentRoute;
	/** The waypoint navigation index */
	public int wptIndex;
	/** The current active waypoint */
	public Waypoint currentWpt;

	/**
	 * Last result of findSoonSegment. It is checked before any search, so repeated fixes inside
	 * the same segment skip the scan. resetState clears it.
	 */
	public SlopeSegment cachedSegment;

	/**
	 * Strategy for the active mode. startTracking, startWptNav and startGeocaching stop the
	 * previous one and replace it. resetState stops it but keeps the stopped instance, so other
	 * methods test only for null.
	 */
	public unnamed.TrackerState trackerState;
	/**
	 * alarmWptNav and alarmRoute are read from the profile preferences and decide whether starting
	 * a mode switches the alerts on. alertWpt and alertFar record whether those alerts are on now,
	 * and saveState persists them.
	 */
	public boolean alarmWptNav;
	public boolean alertWpt;
	public boolean alarmRoute;
	public boolean alertFar;
	/**
	 * The three mode flags decide which feed method takes effect: updateGps needs geocaching,
	 * updateTracking needs navigatingWpt and updateFromRoute needs tracking. resetState clears all
	 * three.
	 */
	public boolean geocaching;
	public boolean navigatingWpt;
	public boolean tracking;
	/**
	 * When set, a route newly added by setCurrentRoute or addRoutes gets addExtremeWaypoints
	 * before its waypoints are collected.
	 */
	public boolean trackFlag;
	public double vmg;
	/**
	 * Degrees as supplied by updateGps or updateTracking. The value may be negative or above 360;
	 * updateBearing brings it into 0..359.
	 */
	public int heading;
	public double distance;
	/**
	 * Position along the route, derived in updateFromRoute. Both segment lookups compare it
	 * against each segment's start-plus-length range.
	 */
	public double distanceFromStart;
	public double speed;
	public float accuracy;
	/**
	 * Percentage computed in updateFromRoute. updateRoutePercent displays it and
	 * getTraveledDistance turns it back into a length.
	 */
	public double routePercent;
	public long timeDiff;
	public double routeLength;
	public double accumulatedDistance;
	public double startTime;
	public long elapsedTime;
	public long remainingTime;
	/**
	 * Cache for findCurrentSegment, in the same way that cachedSegment serves findSoonSegment.
	 */
	public SlopeSegment lastSegment;
	/**
	 * Route whose slope segments are searched. Only updateFromRoute sets it, while startTracking
	 * and resetState clear it, so segment lookups and checkProximity do nothing until the first
	 * route update after a start.
	 */
	public Track slopeRoute;

	/**
	 * Delegates to the holder class, so the instance is created the first time the holder is used.
	 */
	public static RouteTracker getInstance() {
		return InstanceHolder.get();
	}

	/**
	 * Takes the info panel from Aplicacion.instance.messenger, so the application object must
	 * already be set when getInstance is first called. Both lists start empty rather than null.
	 */
	private RouteTracker() {
		this.eventListener = this::onTrackEvent;
		this.etaBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.ETA);
		this.eteBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.ETE);
		this.vmgBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.VMG);
		this.xteBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.XTE);
		this.retrasoBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.RETRASO);
		this.wptBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.WPT);
		this.porcentajeBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.PORCENTAJE_RUTA);
		this.eteFinalBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.ETE_FINAL);
		this.etaFinalBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.ETA_FINAL);
		this.routeBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.RUTA);
		this.distanceBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.DISTANCIA_DESTINO);
		this.bearingTrueBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.RUMBO_DESTINONORTEVERDADERO);
		this.bearingMagBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.RUMBO_DESTINOMAGNETICO);
		this.finalAccuracyBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.FINEZA_FINAL);
		this.nextAccuracyBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.FINEZA_SIGUIENTE);
		this.escalatorDistBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.ESCALATOR_DISTANCIA_TRAMO);
		this.escalatorSlopeDistBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.ESCALATOR_DISTANCIA_PENDIENTE);
		this.escalatorSlopeBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.ESCALATOR_PENDIENTE_ACTUAL);
		this.escalatorAvgSlopeBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.ESCALATOR_PENDIENTE_MEDIA_TRAMO);
		this.escalatorAltSlopeBox = new InfoPanel.DashboardValue(InfoPanel.DashboardField.ESCALATOR_INC_ALT_PENDIENTE);
		this.infoPanel = Aplicacion.instance.messenger;
		this.defaultWpt = new Waypoint(null, 0, 0, 0.0, 0.0, 0.0F, null, 45, "", "");
		this.routeManager = new RouteTrackOverlay();
		this.timeFormatter = TimeFormatter.create();
		this.routes = new ArrayList<>();
		this.waypoints = new ArrayList<>();
	}

	/**
	 * Does nothing unless either bearing box has listeners. When it runs, it computes and
	 * publishes both boxes together.
	 */
	private void updateBearing() {
		if (this.infoPanel.hasListeners(bearingTrueBox.field) || this.infoPanel.hasListeners(bearingMagBox.field)) {
			// Adding 360 before the modulo maps negative headings into range. For example, a
			// heading of -30 gives 330 and a heading of 5 gives 5; after scaling by angleFactor (1
			// in this example) the text is "330" or "005", padded to three digits.
			int trueBearing = (int) ((heading + 360) % 360 * app.settings.angleFactor);
			String bearingTrueText = String.format(Aplicacion.fallbackLocale, "%03d", trueBearing);
			// The magnetic bearing subtracts the compass declination from the heading before
			// applying the same normalisation. The int cast drops any fractional part of the
			// declination.
			int relativeBearing = (int) (heading - CompassTracker.getInstance().getDeclination());
			int magBearing = (int) ((relativeBearing + 360) % 360 * app.settings.angleFactor);
			String bearingMagText = String.format(Aplicacion.fallbackLocale, "%03d", magBearing);
			bearingTrueBox.value = bearingTrueText;
			bearingMagBox.value = bearingMagText;
			infoPanel.publishAll(bearingTrueBox, bearingMagBox);
		}
	}

	/**
	 * Acts only during waypoint navigation. It moves the waypoint at index x to index y in a copy
	 * of the current route's list, then tells the tracker state, even when there is no current
	 * route.
	 */
	public void onZoom(int x, int y) {
		if (navigatingWpt) {
			if (currentRoute != null) {
				List<Waypoint> moved = new ArrayList<>(currentRoute.getWaypoints());
				// The move happens in two steps: remove, then insert into the shortened list. For
				// example, [A,B,C,D] with x=0 and y=2 becomes [B,C,D] and then [B,C,A,D].
				moved.add(y, moved.remove(x));
				currentRoute.setWaypoints(moved);
			}
			trackerState.onZoom(x, y);
		}
	}

	/**
	 * Skips zero or negative times. It splits the formatted duration so that the last three
	 * characters become the unit and the rest becomes the value, which assumes the text is at
	 * least three characters long.
	 */
	public final void updateElapsedTime() {
		if (this.elapsedTime > 0 && this.infoPanel.hasListeners(eteBox.field)) {
			String elapsedTimeText = FormatUtils.formatDurationWithDays(this.elapsedTime);
			int lastSpaceIndex = elapsedTimeText.length() - 3;
			String formattedTime = elapsedTimeText.substring(0, lastSpaceIndex);
			String unit = elapsedTimeText.substring(elapsedTimeText.length() - 3);
			eteBox.value = formattedTime;
			eteBox.unit = unit;
			this.infoPanel.publish(eteBox);
		}
	}

	/**
	 * Returns the segment containing distanceFromStart, searching only the soons list of the
	 * current segment. Ranges are half-open: a segment that starts at 500 with length 200 covers
	 * 500 up to, but not including, 700.
	 */
	public final SlopeSegment findSoonSegment() {
		if (this.cachedSegment != null && this.distanceFromStart >= cachedSegment.dFromStartPoint && this.distanceFromStart < cachedSegment.dFromStartPoint + cachedSegment.distance)
			return this.cachedSegment;
		else if (this.slopeRoute != null && this.slopeRoute.getSegments() != null) {
			// If no current segment is found, or it has no soons, the result is null, and
			// updateSlopeFields then publishes nothing.
			SlopeSegment currentSegment = findCurrentSegment();
			if (currentSegment != null && currentSegment.soons != null) {
				for (SlopeSegment segment : currentSegment.soons)
					if (this.distanceFromStart >= segment.dFromStartPoint && this.distanceFromStart < segment.dFromStartPoint + segment.distance) {
						this.cachedSegment = segment;
						return segment;
					}
			}
		}
		return null;
	}

	/**
	 * Same split as updateElapsedTime, applied to remainingTime and the eteFinalBox.
	 */
	public final void updateRemainingTime() {
		if (this.remainingTime > 0 && this.infoPanel.hasListeners(eteFinalBox.field)) {
			String string = FormatUtils.formatDurationWithDays(this.remainingTime);
			int lastSpaceIndex = string.length() - 3;
			String formattedTime = string.substring(0, lastSpaceIndex);
			String unit = string.substring(string.length() - 3);
			eteFinalBox.value = formattedTime;
			eteFinalBox.unit = unit;
			this.infoPanel.publish(eteFinalBox);
		}
	}

	public Waypoint getCurrentWpt() {
		return this.currentWpt;
	}

	/**
	 * Runs only with a target waypoint and a listener. When the divisor is zero the box keeps its
	 * previous text but is still published.
	 */
	public final void updateAvgSpeed() {
		if (this.currentWpt != null && this.infoPanel.hasListeners(finalAccuracyBox.field)) {
			double timeDifference = TrackLogger.getInstance().getCurrentAltitude() - this.startTime;
			if (timeDifference != 0.0) {
				double speed = (this.accumulatedDistance + this.distance) * app.settings.distanceFactor / timeDifference;
				InstrumentFormatter.format(finalAccuracyBox, speed, "%,.2f");
			}
			infoPanel.publish(finalAccuracyBox);
		}
	}

	public double getDistance() {
		return this.distance;
	}

	/**
	 * Same guard and zero handling as updateAvgSpeed, but it uses only the current distance,
	 * measured against the target waypoint's time.
	 */
	public final void updateInstantSpeed() {
		if (this.currentWpt != null && this.infoPanel.hasListeners(nextAccuracyBox.field)) {
			double timeDifference = TrackLogger.getInstance().getCurrentAltitude() - this.currentWpt.getTime();
			if (timeDifference != 0.0) {
				double speed = this.distance * app.settings.distanceFactor / timeDifference;
				InstrumentFormatter.format(nextAccuracyBox, speed, "%,.2f");
			}
			infoPanel.publish(nextAccuracyBox);
		}
	}

	public double getAccumulatedDistance() {
		return this.accumulatedDistance;
	}

	/**
	 * Prefers the current route's name over the waypoint's, and uses an empty title when neither
	 * exists. Names shorter than 10 characters are kept. For example, "ABCDEFGHIJKL" becomes
	 * "ABCDEFGHI..": nine characters plus two dots.
	 */
	public final void updateTitle() {
		String title;
		if (this.currentRoute != null) {
			title = this.currentRoute.getName().length() < 10 ? this.currentRoute.getName() : currentRoute.getName().substring(0, 9) + "..";
		} else if (this.currentWpt != null) {
			title = this.currentWpt.getName().length() < 10 ? this.currentWpt.getName() : currentWpt.getName().substring(0, 9) + "..";
		} else {
			title = "";
		}
		this.routeBox.value = title;
		this.infoPanel.publish(routeBox);
	}

	public double getRouteLength() {
		return this.routeLength;
	}

	/**
	 * Rounds to a whole number with grouping and no decimals. For example, 42.6 shows as "43".
	 */
	public final void updateRoutePercent() {
		if (this.infoPanel.hasListeners(porcentajeBox.field)) {
			porcentajeBox.value = String.format(Aplicacion.fallbackLocale, "%,.0f", this.routePercent);
			infoPanel.publish(porcentajeBox);
		}
	}

	/**
	 * Checks the cached segment first, then scans the slope segments in order and caches the first
	 * one whose half-open range contains distanceFromStart.
	 */
	public SlopeSegment findCurrentSegment() {
		if (this.lastSegment != null && distanceFromStart >= lastSegment.dFromStartPoint && distanceFromStart < lastSegment.dFromStartPoint + lastSegment.distance)
			return this.lastSegment;
		else if (this.slopeRoute != null && this.slopeRoute.getSlopeSegments() != null) {
			for (SlopeSegment current : this.slopeRoute.getSlopeSegments()) {
				if (distanceFromStart >= current.dFromStartPoint && distanceFromStart < current.dFromStartPoint + current.distance) {
					this.lastSegment = current;
					return current;
				}
			}
		}
		return null;
	}

	/**
	 * The argument named ignored is compared with each waypoint's id, and id is compared with each
	 * route's dbId. Routes whose dbId does not match are skipped.
	 */
	public Waypoint findWaypoint(long ignored, long id) {
		for (Track route : (List<Track>) this.routes)
			if (route.dbId == id)
				for (Waypoint waypoint : route.getWaypoints())
					if (waypoint.id == ignored)
						return waypoint;
		// Falls back to the current route whatever its dbId, so a matching waypoint id there is
		// returned even when id does not match.
		if (this.currentRoute != null)
			for (Waypoint waypoint : this.currentRoute.getWaypoints())
				if (waypoint.id == ignored)
					return waypoint;
		return null;
	}

	/**
	 * Lists the track (moving it to the end if it is already listed) and makes it current when no
	 * mode is active. An overlapping track, as judged by isSameTrack, is swapped for the already
	 * listed one. During a mode, the current route is kept and moved to the end instead.
	 */
	public void setCurrentRoute(Track track) {
		List<Track> updatedRoutes = new ArrayList<>(this.routes);
		boolean addedNewRoute = false;
		// A track already in the list takes the else branch: it is only moved to the end, and its
		// waypoints are not added again.
		if (!updatedRoutes.contains(track)) {
			addedNewRoute = true;
			Track routeToAdd = track;
			for (Track existingRoute : updatedRoutes) {
				if (track.isSameTrack(existingRoute)) {
					// While a mode is active, or when the overlapping route is already current,
					// the call ends here and changes nothing: no list swap, no title update, no
					// event.
					if (tracking || navigatingWpt || geocaching || this.currentRoute == existingRoute)
						return;
					else {
						// the already loaded overlapping route is used instead
						routeToAdd = existingRoute;
						addedNewRoute = false;
					}
					break;
				}
			}
			// Only a truly new track gets extreme waypoints and has its waypoints appended. The
			// overlapping existing route already contributed its own waypoints when it was first
			// listed.
			if (addedNewRoute && this.trackFlag) {
				routeToAdd.addExtremeWaypoints();
			}
			if (addedNewRoute) {
				List<Waypoint> updatedWaypoints = new ArrayList<>(this.waypoints);
				updatedWaypoints.addAll(routeToAdd.getWaypoints());
				this.waypoints = updatedWaypoints;
			} else {
				updatedRoutes.remove(routeToAdd);
			}
			this.routeManager.clearProfile();
			track = routeToAdd;
		} else {
			updatedRoutes.remove(track);
		}
		// The track, or the listed route that replaced it, always ends up as the last element
		// before the mode check below.
		updatedRoutes.add(track);
		// Registers for updates and animation each time this point is reached, including for a
		// track that was already listed.
		if (track instanceof TrackableRoute) {
			TrackableRoute link = (TrackableRoute) track;
			link.addListener(this);
			AnimationScheduler.getInstance().addTask(link);
		}
		if (!this.tracking && !this.navigatingWpt && !this.geocaching) {
			this.currentRoute = track;
			updateRouteState();
		} else {
			// During a mode, moving the current route to the end keeps it last. removeRoute relies
			// on the last element when it picks a new current route.
			updatedRoutes.remove(this.currentRoute);
			updatedRoutes.add(this.currentRoute);
		}
		// The new list is published only after all reordering, so readers never see a half-built
		// list.
		this.routes = updatedRoutes;
		updateTitle();
		this.routeManager.loadItems(null, -1);
		this.app.eventBus.post(new RoutesChangedEvent());
	}


	public List getWaypoints() {
		return this.waypoints;
	}

	/**
	 * Adds every candidate that is neither already listed nor overlapping a listed route. It then
	 * passes the last one added to setCurrentRoute, which finds it listed and only moves it to the
	 * end and, when idle, makes it current.
	 */
	public void addRoutes(List newRoutes) {
		List<Track> routesCopy = new ArrayList<>(this.routes);
		List<Waypoint> waypointsCopy = new ArrayList<>(this.waypoints);
		Track addedRoute = null;
		for (Track candidate : (List<Track>) newRoutes) {
			if (!routesCopy.contains(candidate)) {
				boolean overlap = false;
				// Comparing against the growing copy means two overlapping candidates in the same
				// input list keep only the first.
				for (Track existing : (ArrayList<Track>) routesCopy) {
					if (candidate.isSameTrack(existing)) {
						overlap = true;
						break;
					}
				}
				if (!overlap) {
					addedRoute = candidate;
					if (this.trackFlag)
						candidate.addExtremeWaypoints();
					routesCopy.add(candidate);
					waypointsCopy.addAll(candidate.getWaypoints());
					if (candidate instanceof TrackableRoute) {
						TrackableRoute link = (TrackableRoute) candidate;
						link.addListener(this);
						AnimationScheduler.getInstance().addTask(link);
					}
				}
			}
		}
		this.waypoints = waypointsCopy;
		this.routes = routesCopy;
		if (addedRoute != null) {
			setCurrentRoute(addedRoute);
		}
	}

	public Waypoint getDefaultWpt() {
		return this.defaultWpt;
	}

	/**
	 * Converts vmg through the pace formatter and lets the formatter write the box, only when the
	 * box has listeners.
	 */
	public final void updateVmg() {
		if (this.infoPanel.hasListeners(vmgBox.field)) {
			double convertedVmg = app.settings.paceFormatter.paceFor(this.vmg);
			app.settings.paceFormatter.formatCoordinate(vmgBox, convertedVmg);
			infoPanel.publish(vmgBox);
		}
	}

	public int getWptIndex() {
		return this.heading;
	}

	/**
	 * Shows "---" without a target. Otherwise abbreviate limits the name to 10 characters
	 * including the ellipsis; for example, "Summit cross" becomes "Summit cr…".
	 */
	public final void updateWptName() {
		String wptNameText = "---";
		if (this.currentWpt != null) {
			wptNameText = StringUtils.abbreviate(this.currentWpt.getName(), "\u2026", 10);
		}
		this.wptBox.value = wptNameText;
		this.infoPanel.publish(wptBox);
	}

	/**
	 * During navigation it only changes the target. Otherwise it clears all mode state first and
	 * then starts navigating along the current route.
	 */
	public void navigateTo(Waypoint waypoint) {
		if (this.navigatingWpt) {
			trackerState.setWaypoint(waypoint);
		} else {
			resetState();
			startWptNav(this.currentRoute, waypoint);
		}
	}

	/**
	 * Counts track points plus waypoints for every listed route. A waypoint is counted once per
	 * route that holds it.
	 */
	public int countPoints() {
		int count = 0;
		for (Track route : (List<Track>) this.routes) {
			count = count + route.size() + route.getWaypoints().size();
		}
		return count;
	}

	/**
	 * Fills the box from speed scaled by distanceFactor, using two decimals.
	 */
	public final void updateXte() {
		if (this.infoPanel.hasListeners(xteBox.field)) {
			double formattedSpeed = this.speed * app.settings.distanceFactor;
			InstrumentFormatter.format(xteBox, formattedSpeed, "%,.2f");
			infoPanel.publish(xteBox);
		}
	}

	public long getElapsedTime() {
		return this.elapsedTime;
	}

	public void refreshMap() {
		this.routeManager.updateElevationVisibility();
	}

	public Track getCurrentRoute() {
		return this.currentRoute;
	}

	public void redrawMap() {
		this.routeManager.updateRulerVisibility();
	}

	/**
	 * Returns the first route with a matching dbId, or null when there is none.
	 */
	public Track findRouteById(long id) {
		for (Track track : (List<Track>) this.routes) {
			if (track.dbId == id) {
				return track;
			}
		}
		return null;
	}

	/**
	 * Also writes the flag into the shared settings, so settings readers see the same state.
	 */
	public void enableFarAlert() {
		this.alertFar = true;
		this.app.settings.farAlertActive = true;
		if (this.trackerState != null) {
			this.trackerState.pause();
		}
	}

	public void enableWptAlert() {
		this.alertWpt = true;
		this.app.settings.wptAlertActive = true;
		if (this.trackerState != null) {
			this.trackerState.enableAlarms();
		}
	}

	public List getRoutes() {
		return this.routes;
	}

	/**
	 * Refuses to remove the current route while any mode is active, returning false with nothing
	 * changed.
	 */
	public final boolean removeRoute(Track route) {
		if (tracking || navigatingWpt || geocaching) {
			if (this.currentRoute == route) {
				return false;
			}
		}
		if (route instanceof TrackableRoute) {
			AnimationScheduler.getInstance().removeTask((TrackableRoute) route);
		}
		List<Track> updatedRoutes = new ArrayList<>(this.routes);
		// removed is false when the route was not listed, yet the route's waypoints are still
		// removed from the combined list below.
		boolean removed = updatedRoutes.remove(route);
		this.routes = updatedRoutes;
		// A removed current route is replaced by the last remaining route, which setCurrentRoute
		// keeps as the most recently placed one, or by null when none remain.
		if (route == this.currentRoute) {
			if (!updatedRoutes.isEmpty()) {
				this.currentRoute = (Track) this.routes.get(this.routes.size() - 1);
			} else {
				this.currentRoute = null;
			}
			updateRouteState();
		}
		List<Waypoint> updatedWaypoints = new ArrayList<>(this.waypoints);
		updatedWaypoints.removeAll(route.getWaypoints());
		this.waypoints = updatedWaypoints;
		return removed;
	}

	/**
	 * Geocaching has no route: the strategy starts with a null route and only the target. It does
	 * not register the track-event listener, so checkProximity is not driven in this mode.
	 */
	public void startGeocaching(Waypoint waypoint) {
		this.currentWpt = waypoint;
		this.geocaching = true;
		this.app.settings.cachingActive = true;
		if (this.trackerState != null) {
			this.trackerState.stop();
		}
		this.trackerState = new NavigationTracker();
		this.trackerState.start(null, this.currentWpt);
		if (this.alarmWptNav) {
			enableWptAlert();
		}
		eventBus.post(new VisitorNode(this.currentWpt));
		eventBus.post(new VisitableNode(this));
		updateWptName();
		this.app.tracker.addService(this);
	}

	public boolean isRunning() {
		return !this.routeManager.elevationHidden;
	}

	/**
	 * Needs a current route, otherwise nothing happens. Setting followingRoute in settings enables
	 * checkProximity and sendNavigationUpdate.
	 */
	public void startTracking() {
		if (this.currentRoute == null) {
			return;
		}
		this.tracking = true;
		this.app.settings.followingRoute = true;
		// Clearing slopeRoute makes segment lookups and proximity checks wait for the first
		// updateFromRoute of this run.
		this.slopeRoute = null;
		if (this.trackerState != null) {
			this.trackerState.stop();
		}
		this.trackerState = TrackerFactory.create(this.currentRoute);
		this.trackerState.start(this.currentRoute, null);
		if (this.alarmWptNav) {
			enableWptAlert();
		}
		if (this.alarmRoute) {
			enableFarAlert();
		}
		// From here on every TrackEvent calls checkProximity through eventListener, until
		// resetState unregisters it.
		eventBus.register(TrackEvent.ANY, this.eventListener);
		eventBus.post(new TrackerReset());
		eventBus.post(new VisitableNode(this));
		this.app.tracker.addService(this);
	}

	public boolean isPaused() {
		return !this.routeManager.rulerHidden;
	}

	/**
	 * Starts only when no mode is active and the target belongs to the route's waypoints;
	 * otherwise it returns silently.
	 */
	public void startWptNav(Track route, Waypoint target) {
		if (!this.navigatingWpt) {
			if (!tracking && !geocaching) {
				List waypoints = route.getWaypoints();
				if (!waypoints.contains(target)) {
					return;
				}
				// startTime is taken from the route's last waypoint. updateAvgSpeed later measures
				// against it.
				Waypoint lastWaypoint = (Waypoint) waypoints.get(waypoints.size() - 1);
				this.startTime = lastWaypoint.getTime();
				// Because navigatingWpt is set before setCurrentRoute runs, that call takes its
				// active-mode branch and moves the existing current route to the end of the list.
				this.navigatingWpt = true;
				this.app.settings.navigatingWaypoints = true;
				this.currentWpt = target;
				setCurrentRoute(route);
				if (trackerState != null) {
					this.trackerState.stop();
				}
				this.trackerState = TrackerFactory.createFor(route);
				this.trackerState.start(route, this.currentWpt);
				eventBus.post(new VisitorNode(this.currentWpt));
				if (this.alarmWptNav) {
					enableWptAlert();
				}
				eventBus.post(new VisitableNode(this));
				updateWptName();
				this.app.tracker.addService(this);
			}
		}
	}

	public boolean containsRoute(Track route) {
		return this.routes.contains(route);
	}

	/**
	 * Besides clearing both flags, it resumes the tracker state when one exists, reversing what
	 * enableFarAlert paused.
	 */
	public void disableFarAlert() {
		this.alertFar = false;
		this.app.settings.farAlertActive = false;
		if (trackerState != null) {
			this.trackerState.resume();
		}
	}

	public boolean hasCurrentRoute() {
		return this.currentRoute != null;
	}

	public void disableWptAlert() {
		this.alertWpt = false;
		this.app.settings.wptAlertActive = false;
		if (trackerState != null) {
			this.trackerState.disableAlarms();
		}
	}

	/**
	 * Any tracked event, of whatever kind, leads to a proximity check.
	 */
	public final void onTrackEvent(TrackEvent event) {
		checkProximity();
	}

	/**
	 * Stops the strategy first, then clears every mode flag, measurement and cache. It turns both
	 * alerts off, empties the boxes, unregisters the event listener, posts reset events and
	 * removes this service.
	 */
	public void resetState() {
		if (this.trackerState != null) {
			this.trackerState.stop();
		}
		this.slopeRoute = null;
		this.tracking = false;
		this.navigatingWpt = false;
		this.geocaching = false;
		this.app.settings.followingRoute = false;
		this.app.settings.navigatingWaypoints = false;
		this.app.settings.cachingActive = false;
		this.accuracy = 0.0f;
		this.distanceFromStart = 0.0;
		this.lastSegment = null;
		this.cachedSegment = null;
		this.distance = 0.0;
		this.elapsedTime = 0L;
		this.routeLength = 0.0;
		this.accumulatedDistance = 0.0;
		this.remainingTime = 0L;
		this.heading = 0;
		this.timeDiff = 0L;
		this.routePercent = 0.0;
		this.vmg = 0.0;
		this.speed = 0.0;
		// -1 means no waypoint index; saveState stores it as is, and restoreRoutes ignores it.
		this.wptIndex = -1;
		this.currentWpt = null;
		disableFarAlert();
		disableWptAlert();
		clearInfoBoxes();
		eventBus.unregister(TrackEvent.ANY, this.eventListener);
		eventBus.post(new TrackerReset());
		eventBus.post(new VisitableNode(this));
		this.app.tracker.removeService(this);
	}

	/**
	 * Synchronized so that asynchronous saves from the worker pool and restoreState do not
	 * overlap.
	 */
	public final void saveState() {
		synchronized (this) {
			Bundle outState = new Bundle();
			Track route = this.currentRoute;
			if (route != null) {
				RouteStateIO.saveRoutes(outState, route, this.routes);
				outState.putBoolean("tracking", this.tracking);
				outState.putBoolean("wptNav", this.navigatingWpt);
				outState.putInt("currWptNav", this.wptIndex);
				outState.putBoolean("geocaching", this.geocaching);
				outState.putBoolean("avisadorAlejamiento", this.alertFar);
				outState.putBoolean("avisadorWpt", this.alertWpt);
			} else {
				// Without a current route, the stored entry is removed and an empty Bundle is then
				// saved under the same key. restoreState then finds no routes and just pauses.
				StateStore.remove("ESTADO_RutaTracker");
			}
			StateStore.save(outState, "ESTADO_RutaTracker");
		}
	}

	/**
	 * Acts only while following a route with time enabled. It passes the time of the last recorded
	 * track point, or the current clock when the track has no point yet.
	 */
	public void sendNavigationUpdate() {
		if ((trackerState != null) && (app.settings.followingRoute && app.settings.timeEnabled)) {
			TrackLogger trackLogger = TrackLogger.getInstance();
			TrackPoint2 last = trackLogger.getCurrentTrack().getLastPoint();
			trackerState.updateTimeOffset(last != null ? last.time : System.currentTimeMillis());
		}
	}

	/**
	 * The new route is added even if removal of the old one was refused. A null newRoute only
	 * removes the old route.
	 */
	public final void replaceRoute(Track oldRoute, Track newRoute) {
		removeRouteAndRefresh(oldRoute);
		if (newRoute != null) {
			setCurrentRoute(newRoute);
		}
		app.eventBus.post(new EventType(0));
	}

	/**
	 * Accepts the waypoint only if a listed route has a waypoint with the same id. It then removes
	 * the first entry with that id from the combined list, appends the new object and reloads the
	 * overlay.
	 */
	public boolean addWaypoint(Waypoint waypoint) {
		for (Track route : (List<Track>) this.routes) {
			if (hasWaypointId(route, waypoint)) {
				List<Waypoint> updatedWaypoints = new ArrayList<>(this.waypoints);
				for (Iterator<Waypoint> iterator = updatedWaypoints.iterator(); iterator.hasNext(); ) {
					Waypoint existingWp = iterator.next();
					if (existingWp.id == waypoint.id) {
						iterator.remove();
						break;
					}
				}
				updatedWaypoints.add(waypoint);
				this.waypoints = updatedWaypoints;
				this.routeManager.clearProfile();
				this.routeManager.loadItems(null, -1);
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares ids only, not object identity, so an edited copy of a waypoint still matches.
	 */
	public static boolean hasWaypointId(Track route, Waypoint waypoint) {
		for (Waypoint w : route.getWaypoints())
			if (w.id == waypoint.id) return true;
		return false;
	}

	/**
	 * Blocks on the database load, so it runs on a worker thread, as loadRouteById arranges; the
	 * list swap happens back on the main thread.
	 */
	public final void loadRoute(long id, Track currentUIRoute) {
		Track loadedRoute = TrackDbOps.loadTrack(id, true, true, true);
		this.app.runOnMainThread(() -> replaceRoute(currentUIRoute, loadedRoute));
	}

	/**
	 * Stops overlay drawing and saves state on the worker pool without waiting for the save.
	 */
	@Override
	public void pause() {
		this.routeManager.setDrawing(false);
		this.state = TrackerService.TrackerState.PAUSED;
		saveStateAsync();
	}

	/**
	 * Re-adds the routes, then restarts the saved mode. Tracking takes priority over waypoint
	 * navigation, which takes priority over geocaching. A waypoint mode restarts only when the
	 * saved index is within the current route's waypoints.
	 */
	public final void restoreRoutes(List restoredRoutes, boolean tracking, boolean navigatingWpt,
							   int currentWptIndex, boolean geocaching, boolean alertFar, boolean alertWpt) {
		addRoutes(restoredRoutes);
		if (tracking) {
			startTracking();
		} else if (navigatingWpt) {
			if (currentWptIndex >= 0 && currentWptIndex < this.currentRoute.getWaypoints().size()) {
				Waypoint targetWpt = this.currentRoute.getWaypoints().get(currentWptIndex);
				startWptNav(this.currentRoute, targetWpt);
			}
		} else if (geocaching) {
			if (currentWptIndex >= 0 && currentWptIndex < this.currentRoute.getWaypoints().size()) {
				Waypoint targetWpt = this.currentRoute.getWaypoints().get(currentWptIndex);
				startGeocaching(targetWpt);
			}
		}
		// Alerts come back only when tracking or waypoint navigation actually restarted. After
		// geocaching alone, both alerts are turned off.
		if ((this.tracking || this.navigatingWpt) && alertFar) {
			enableFarAlert();
		} else {
			disableFarAlert();
		}
		if ((this.tracking || this.navigatingWpt) && alertWpt) {
			enableWptAlert();
		} else {
			disableWptAlert();
		}
		this.app.tracker.addService(this);
		// The tracker ends up PAUSED even after a mode restarts; resume must be called to draw
		// again.
		this.state = TrackerService.TrackerState.PAUSED;
		Aplicacion.instance.eventBus.post(new VisitableNode(this));
	}

	@Override
	public void resume() {
		this.routeManager.setDrawing(true);
		this.state = TrackerService.TrackerState.STARTED;
	}

	public boolean hasRoutes() {
		return !routes.isEmpty();
	}

	/**
	 * Every preference defaults to true when absent. Labels are copied from the current unit
	 * settings, so this must run again after the units change.
	 */
	@Override
	public void loadSettings() {
		String key = this.app.settings.profileName;
		SharedPreferences prefs = ProfileUtils.getProfilePrefs(key);
		this.routeManager.setShowPending(prefs.getBoolean("app_pendientes", true));
		this.timeFormatter.setUse24Hour(false);
		this.alarmWptNav = prefs.getBoolean("alarm_wptnav", true);
		this.alarmRoute = prefs.getBoolean("alarm_ruta", true);
		this.trackFlag = prefs.getBoolean("track_bandera", true);
		// Chained assignments give several boxes the same unit label.
		bearingTrueBox.label = this.bearingMagBox.label = app.settings.angleUnit;
		this.finalAccuracyBox.label = this.nextAccuracyBox.label = app.settings.meterUnit;
		this.porcentajeBox.label = " %";
		this.retrasoBox.label = " h:m";
		this.vmgBox.label = this.app.settings.speedUnit;
		this.etaBox.label = " t";
		this.eteFinalBox.label = " h:m:s";
		this.etaFinalBox.label = " t";
		this.distanceBox.label = this.xteBox.label = this.escalatorDistBox.label = app.settings.distanceUnit;
		this.escalatorAvgSlopeBox.label = this.escalatorSlopeBox.label = app.settings.slopeUnit;
		this.escalatorAltSlopeBox.label = app.settings.meterUnit;
		if (this.trackerState != null) {
			this.trackerState.loadPreferences();
		}
	}

	/**
	 * Clears the strategy only during waypoint navigation; the waypoint box is refreshed in every
	 * case.
	 */
	public void refreshWptInfo() {
		if (this.navigatingWpt) {
			this.trackerState.clear();
		}
		updateWptName();
	}

	/**
	 * Returns at once; saveState runs later on a worker thread.
	 */
	@Override
	public void saveStateAsync() {
		this.app.getWorkerPool().submit(this::saveState);
	}

	/**
	 * Ignored unless geocaching. It stores the new values and republishes the distance, bearing,
	 * time and speed boxes.
	 */
	public void updateGps(double distance, long elapsedTime, int heading) {
		if (this.geocaching) {
			this.distance = distance;
			this.elapsedTime = elapsedTime;
			this.heading = heading;
			updateDistance();
			updateBearing();
			updateElapsedTime();
			updateEta();
			updateAvgSpeed();
			updateInstantSpeed();
		}
	}

	/**
	 * Ignored unless tracking. It stores the fix, derives distanceFromStart and routePercent,
	 * moves the marker and republishes the route boxes.
	 */
	public void updateFromRoute(Track route, double latitude, double longitude, double distance,
								double routeLen, long timeDiff, long elapsedTime,
								float speed, double instantSpeed) {
		if (this.tracking) {
			double totalLength = route.totalDistance;
			// Example: with totalLength 1000 and distance 250, percent is 75 and distanceFromStart
			// is 1000 * 75 / 100 = 750. A distance beyond totalLength gives 0.
			double percent = totalLength < distance ? 0.0 : (totalLength - distance) * 100.0 / totalLength;
			this.slopeRoute = route;
			this.speed = instantSpeed;
			this.defaultWpt.latitude = latitude;
			this.defaultWpt.longitude = longitude;
			this.distance = distance;
			double distanceFromStart = totalLength * percent / 100.0;
			this.distanceFromStart = distanceFromStart;
			this.accuracy = speed;
			this.routePercent = percent;
			this.timeDiff = timeDiff;
			this.elapsedTime = elapsedTime;
			this.routeLength = routeLen;
			MapGeometry geometry = this.routeManager.mapGeometry;
			if (geometry != null) {
				int[] pixel = {0, 0};
				this.defaultWpt.projectInto(geometry, pixel);
			}
			updateRoutePercent();
			updateSlopeFields(speed);
			updateTime();
			updateDistance();
			updateBearing();
			updateElapsedTime();
			updateEta();
			updateXte();
		}
	}

	/**
	 * Called by a listed TrackableRoute. Clearing the profile before reloading makes the overlay
	 * rebuild from the changed route.
	 */
	@Override
	public void onUpdate(TrackableRoute link) {
		this.routeManager.clearProfile();
		this.routeManager.loadItems(null, -1);
	}

	/**
	 * Ignored unless navigating or tracking, so a waypoint set while idle is dropped.
	 */
	public void setWaypointIndex(Waypoint wpt, int index) {
		if (this.navigatingWpt || this.tracking) {
			this.currentWpt = wpt;
			this.wptIndex = index;
			updateWptName();
		}
	}

	/**
	 * Ignored unless navigating to a waypoint. routeLength takes the same value as distance here.
	 */
	public void updateTracking(double instantSpeed, double distance, long timeLeft,
							   long timeDiff, int heading, double vmg) {
		if (this.navigatingWpt) {
			this.speed = instantSpeed;
			this.distance = distance;
			this.elapsedTime = timeLeft;
			this.remainingTime = timeDiff;
			this.heading = heading;
			this.routeLength = distance;
			this.vmg = vmg;
			updateVmg();
			updateAvgSpeed();
			updateInstantSpeed();
			updateDistance();
			updateBearing();
			updateElapsedTime();
			updateEta();
			updateRouteEta();
			updateRemainingTime();
			updateXte();
		}
	}

	/**
	 * Refreshes the strategy's map only during waypoint navigation, then the waypoint box.
	 */
	public void refreshTrackerState() {
		if (this.navigatingWpt) {
			this.trackerState.refreshMap();
		}
		updateWptName();
	}

	/**
	 * With forceReset it only deletes the saved Bundle and does not load settings or register the
	 * service. Otherwise it loads settings before reading the saved state.
	 */
	@Override
	public synchronized void restoreState(boolean forceReset) {
		if (forceReset) {
			StateStore.remove("ESTADO_RutaTracker");
			return;
		}
		loadSettings();
		Bundle savedState = (Bundle) StateStore.load("ESTADO_RutaTracker", null);
		if (savedState != null) {
			List restoredRoutes = RouteStateIO.loadRoutes(savedState);
			if (!restoredRoutes.isEmpty()) {
				boolean tracking = savedState.getBoolean("tracking", false);
				boolean navigatingWpt = savedState.getBoolean("wptNav", false);
				int currentWptIndex = savedState.getInt("currWptNav", -1);
				boolean alertFar = savedState.getBoolean("avisadorAlejamiento", false);
				boolean alertWpt = savedState.getBoolean("avisadorWpt", false);
				boolean geocaching = savedState.getBoolean("geocaching", false);
				// STARTING marks the gap until restoreRoutes runs on the main thread and sets
				// PAUSED.
				this.state = TrackerService.TrackerState.STARTING;
				this.app.runOnMainThread(() -> restoreRoutes(restoredRoutes, tracking, navigatingWpt,
						currentWptIndex, geocaching, alertFar, alertWpt));
			} else {
				// Nothing to restore, so it registers as a paused service straight away.
				this.app.tracker.addService(this);
				this.state = TrackerService.TrackerState.PAUSED;
			}
		} else {
			this.app.tracker.addService(this);
			this.state = TrackerService.TrackerState.PAUSED;
		}
	}

	/**
	 * Loads only the first route with the id, skipping it while it is the route being followed.
	 * The load runs on the worker pool.
	 */
	public void loadRouteById(long id) {
		for (Track route : (List<Track>) this.routes) {
			if (route.dbId == id && (!this.app.settings.followingRoute || route != this.currentRoute)) {
				this.app.getWorkerPool().execute(() -> loadRoute(id, route));
				break;
			}
		}
	}

	@Override
	public TrackerService.TrackerType getType() {
		return TrackerService.TrackerType.RUTATRACKER;
	}

	/**
	 * Removes all routes, keeping only the current one while a navigation is running.
	 */
	public void clearRoutes() {
		// Fresh lists replace both fields. During a mode they hold just the current route and its
		// waypoints; otherwise the current route is dropped.
		List<Track> updatedRoutes = new ArrayList<>();
		List<Waypoint> updatedWaypoints = new ArrayList<>();
		if (!this.navigatingWpt && !this.tracking && !this.geocaching) {
			this.currentRoute = null;
		} else {
			updatedRoutes.add(this.currentRoute);
			if (this.currentRoute != null)
				updatedWaypoints.addAll(this.currentRoute.getWaypoints());
		}
		// Animation tasks stop for every dropped TrackableRoute, but not for the kept current
		// route.
		for (Track route : (List<Track>) this.routes) {
			if (route instanceof TrackableRoute && route != this.currentRoute) {
				TrackableRoute link = (TrackableRoute) route;
				AnimationScheduler.getInstance().removeTask(link);
			}
		}
		this.routes = updatedRoutes;
		this.waypoints = updatedWaypoints;
		updateRouteState();
		this.routeManager.clearProfile();
		this.routeManager.loadItems(null, -1);
		this.app.eventBus.post(new RoutesChangedEvent());
	}

	/**
	 * Removes a route and refreshes the map.
	 *
	 * @param route the route to be removed.
	 * @return {@code true} if the route was removed and {@code false} if otherwise.
	 */
	public boolean removeRouteAndRefresh(Track route) {
		// When removal is refused or the route was not listed, there is no overlay reload and no
		// event.
		boolean removed = removeRoute(route);
		if (removed) {
			this.routeManager.clearProfile();
			this.routeManager.loadItems(null, -1);
			this.app.eventBus.post(new RoutesChangedEvent());
		}
		return removed;
	}

	@Override
	public MapOverlay getOverlay() {
		return this.routeManager;
	}

	/**
	 * Removes the given routes.
	 */
	public boolean removeRoutes(List routesToRemove) {
		boolean result = true;
		for (Track route : (List<Track>) routesToRemove) {
			// The non-short-circuit & tries every route even after a failure. The overlay refresh
			// and event happen only when all removals succeeded.
			result = result & removeRoute(route);
		}
		if (result) {
			this.routeManager.clearProfile();
			this.routeManager.loadItems(null, -1);
			this.app.eventBus.post(new RoutesChangedEvent());
		}
		return result;
	}

	@Override
	public void start(Object... qualifier) {
		super.start(qualifier);
		this.routeManager.setDrawing(true);
	}

	/**
	 * Refuses to remove the active target and shows an error toast. Otherwise it removes the
	 * waypoint from the first listed route holding it and from the combined list; it returns false
	 * if no route holds it.
	 */
	public boolean removeWaypoint(Waypoint waypoint) {
		if (waypoint == this.currentWpt) {
			app.showToastResourceOnMain(R.string.error, Toast.LENGTH_SHORT, 3);
		} else {
			for (Track route : (List<Track>) this.routes) {
				if (route.getWaypoints().contains(waypoint)) {
					List<Waypoint> currentRouteWaypoints = new ArrayList<>(route.getWaypoints());
					currentRouteWaypoints.remove(waypoint);
					route.setWaypoints(currentRouteWaypoints);
					List<Waypoint> allWaypoints = new ArrayList<>(this.waypoints);
					allWaypoints.remove(waypoint);
					this.waypoints = allWaypoints;
					this.routeManager.clearProfile();
					this.routeManager.loadItems(null, -1);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void stop() {
	}

	/**
	 * Resets the strategy without touching mode flags, lists or boxes.
	 */
	public void stopDisplay() {
		if (this.trackerState != null) {
			this.trackerState.reset();
		}
	}

	public final void clearInfoBoxes() {
		this.escalatorSlopeBox.clear();
		this.escalatorAvgSlopeBox.clear();
		this.escalatorDistBox.clear();
		this.escalatorAltSlopeBox.clear();
		this.etaBox.clear();
		this.eteBox.clear();
		this.distanceBox.clear();
		this.xteBox.clear();
		this.etaFinalBox.clear();
		this.eteFinalBox.clear();
		this.finalAccuracyBox.clear();
		this.nextAccuracyBox.clear();
		this.wptBox.clear();
		this.retrasoBox.clear();
		this.bearingTrueBox.clear();
		this.bearingMagBox.clear();
		this.routeBox.clear();
		this.vmgBox.clear();
		this.porcentajeBox.clear();
		this.escalatorSlopeDistBox.clear();
	}

	/**
	 * Updates the map to reflect the current route.
	 */
	public final void updateRouteState() {
		// Resets the overlay track. When pending display is on, status 0 becomes 1 on the current
		// route before that route is handed to the overlay.
		this.routeManager.resetTrack();
		if (this.currentRoute != null) {
			if (this.routeManager.isShowPending()) {
				if (this.currentRoute.status == 0) {
					this.currentRoute.status = 1;
				}
			}
			this.routeManager.removeTracks(this.currentRoute);
		}
	}

	/**
	 * Hands the route to the map overlay.
	 *
	 * @param route the changed route.
	 */
	public void notifyRouteChanged(Track route) {
		this.routeManager.removeTracks(route);
	}

	/**
	 * Called when a reached route was found.
	 *
	 * @param route the route reached.
	 */
	public final void onRouteReached(Track route) {
		// Runs only while following a route. The full reset clears the mode first, so
		// setCurrentRoute makes the reached route current before tracking restarts on it.
		if (route != null && this.app.settings.followingRoute) {
			Track old = this.currentRoute;
			resetState();
			setCurrentRoute(route);
			if (old != null) {
				// A previous route flagged as researched in its extras is removed entirely.
				// Otherwise it stays listed, is taken off the overlay and its status goes back to
				// 0.
				if (old.getExtras() != null && old.getExtras().getBoolean("researched", false)) {
					removeRouteAndRefresh(old);
				} else {
					this.routeManager.removeTracks(old);
					old.status = 0;
				}
			}
			startTracking();
		}
	}

	/**
	 * Resets the current route when no tracking or waypoint navigation is running.
	 */
	public void checkNavigation() {
		// Resets the current route's progress only when neither tracking nor waypoint navigation
		// is running. With no current route it does nothing.
		if (this.currentRoute == null) {
			return;
		}
		if (!this.tracking && !this.navigatingWpt) {
			this.currentRoute.reset();
			updateRouteState();
			this.routeManager.loadItems(null, -1);
		}
	}

	/**
	 * Needs a location fix, slopeRoute and a current route while following. RouteLocator may then
	 * call onRouteReached with another route.
	 */
	public void checkProximity() {
		GpsTracker tracker = GpsTracker.getInstance();
		Location last = tracker.getBestLastLocation(false);
		if (this.app.settings.followingRoute) {
			if (last != null && this.slopeRoute != null && this.currentRoute != null) {
				RouteLocator.locate(this.currentRoute, this.slopeRoute, this.routePercent, last.getLatitude(), last.getLongitude(), this::onRouteReached);
			}
		}
	}

	public float getAccuracy() {
		return this.accuracy;
	}

	/**
	 * Finds the route holding this exact waypoint object, compared by reference. That route is
	 * made current; a waypoint found in no route is added to the current route instead.
	 */
	public void attachWaypoint(Waypoint waypoint) {
		Track currentRoute = null;
		for (Track candidate : (List<Track>) this.routes) {
			for (Waypoint wpt : candidate.getWaypoints()) {
				if (wpt == waypoint) {
					currentRoute = candidate;
					break;
				}
			}
			if (currentRoute != null)
				break;
		}
		if (currentRoute == null) {
			addWaypointToCurrentRoute(waypoint);
		} else {
			setCurrentRoute(currentRoute);
			if (this.trackerState != null)
				this.trackerState.onRouteUpdated(this.currentRoute);
		}
	}

	/**
	 * Creates an empty Track when there is no current route, and links the waypoint to it by
	 * reference and by dbId.
	 */
	public void addWaypointToCurrentRoute(Waypoint waypoint) {
		MapGeometry geometry = this.routeManager.mapGeometry;
		if (geometry != null) {
			int[] pixel = {0, 0};
			waypoint.projectInto(geometry, pixel);
		}
		if (this.currentRoute == null)
			this.currentRoute = new Track();
		waypoint.track = this.currentRoute;
		waypoint.trackId = this.currentRoute.dbId;
		this.currentRoute.addWaypoint(waypoint, false);
		// A route already listed needs the waypoint added to the combined list here, because
		// setCurrentRoute's listed branch does not collect waypoints. An unlisted route gets all
		// of its waypoints, this one included, from setCurrentRoute.
		if (this.routes.contains(this.currentRoute)) {
			List<Waypoint> allWpts = new ArrayList<>(this.waypoints);
			allWpts.add(waypoint);
			this.waypoints = allWpts;
			this.routeManager.clearProfile();
		}
		setCurrentRoute(this.currentRoute);
		if (this.trackerState != null)
			this.trackerState.onRouteUpdated(this.currentRoute);
	}

	/**
	 * Formats the absolute timeDiff as hours and minutes, with the seconds as the unit and a
	 * leading minus for negative input. For example, -3725 gives "-01:02" and ":05".
	 */
	public final void updateTime() {
		if (this.app.settings.timeEnabled && this.infoPanel.hasListeners(retrasoBox.field)) {
			long absTimeDiff = Math.abs(this.timeDiff);
			long hours = absTimeDiff / 3600;
			long remainder = absTimeDiff - (3600 * hours);
			long minutes = remainder / 60;
			String formatted = String.format(Aplicacion.fallbackLocale, "%s%02d:%02d", (this.timeDiff < 0 ? "-" : ""), hours, minutes);
			remainder -= 60 * minutes;
			String units = String.format(Aplicacion.fallbackLocale, ":%02d", remainder);
			retrasoBox.value = formatted;
			retrasoBox.unit = units;
			infoPanel.publish(retrasoBox);
		}
	}

	/**
	 * Appends to the current route, creating one if needed, and returns the index of the first
	 * appended waypoint. For example, a route with 3 waypoints plus 2 new ones returns 3, and the
	 * new waypoints sit at 3 and 4.
	 */
	public int addWaypoints(List waypoints) {
		if (this.currentRoute == null)
			this.currentRoute = new Track();
		for (Iterator iterator = waypoints.iterator(); iterator.hasNext(); ) {
			Waypoint wpt = (Waypoint) iterator.next();
			wpt.track = this.currentRoute;
		}
		List<Waypoint> routeWpts = new ArrayList<>(this.currentRoute.getWaypoints());
		// The same listed or unlisted split as addWaypointToCurrentRoute decides where the
		// combined list gains the new waypoints.
		int oldSize = routeWpts.size();
		routeWpts.addAll(waypoints);
		this.currentRoute.setWaypoints(routeWpts);
		if (this.routes.contains(this.currentRoute)) {
			List<Waypoint> allWpts = new ArrayList<>(this.waypoints);
			allWpts.addAll(waypoints);
			this.waypoints = allWpts;
			this.routeManager.clearProfile();
		}
		setCurrentRoute(this.currentRoute);
		if (this.trackerState != null)
			this.trackerState.onRouteUpdated(this.currentRoute);
		return oldSize;
	}

	/**
	 * Scales the distance into the display unit with two decimals, only when someone listens.
	 */
	public final void updateDistance() {
		if (this.infoPanel.hasListeners(distanceBox.field)) {
			double formattedDistance = this.distance * app.settings.distanceFactor;
			InstrumentFormatter.format(distanceBox, formattedDistance, "%,.2f");
			infoPanel.publish(distanceBox);
		}
	}

	/**
	 * "0" keeps only the current route: it is re-added as a new route, so its waypoints rejoin the
	 * list and trackFlag applies again. "2" clears all routes. Other actions are ignored.
	 */
	public void onMenuAction(String action) {
		switch (action) {
			case "0":
				Track route = this.currentRoute;
				clearRoutes();
				if (route != null) {
					setCurrentRoute(route);
				}
				return;
			case "2":
				clearRoutes();
				return;
		}
	}

	/**
	 * Publishes nothing unless both a current segment and a soon segment are found. Each box is
	 * computed only when it has listeners.
	 */
	public final void updateSlopeFields(float currentAltitude) {
		SlopeSegment currentSegment = findCurrentSegment();
		SlopeSegment soonSegment = findSoonSegment();
		if (currentSegment == null || soonSegment == null)
			return;
		double distanceInUnits;
		double elevationGainInMeters;
		if (this.infoPanel.hasListeners(escalatorDistBox.field)) {
			distanceInUnits = currentSegment.distance * app.settings.distanceFactor;
			InstrumentFormatter.format(escalatorDistBox, distanceInUnits, "%,.2f");
			infoPanel.publish(escalatorDistBox);
		}
		if (this.infoPanel.hasListeners(escalatorSlopeDistBox.field)) {
			// Remaining length in the current segment. For example, a segment starting at 500 with
			// length 200, at 620, leaves 80 before scaling.
			distanceInUnits = (currentSegment.distance + currentSegment.dFromStartPoint - this.distanceFromStart) * app.settings.distanceFactor;
			InstrumentFormatter.format(escalatorSlopeDistBox, distanceInUnits, "%,.2f");
			infoPanel.publish(escalatorSlopeDistBox);
		}
		if (this.infoPanel.hasListeners(escalatorSlopeBox.field)) {
			double slopeValue = (UnitConverter.convert(1, Aplicacion.instance.settings.slopeMode, soonSegment.avgSlope * 100.0));
			// Magnitudes above 9999 show "--". Otherwise the int cast truncates toward zero, so
			// 8.5 shows 8 and -12.7 shows -12.
			escalatorSlopeBox.value = Math.abs(slopeValue) > 9999 ? "--" : String.valueOf((int) slopeValue);
			infoPanel.publish(escalatorSlopeBox);
		}
		if (this.infoPanel.hasListeners(escalatorAvgSlopeBox.field)) {
			double avgSlopeValue = UnitConverter.convert(1, Aplicacion.instance.settings.slopeMode, currentSegment.avgSlope * 100.0);
			escalatorAvgSlopeBox.value = (Math.abs(avgSlopeValue) > 9999 ? "--" : String.valueOf((int) avgSlopeValue));
			infoPanel.publish(escalatorAvgSlopeBox);
		}
		if (this.infoPanel.hasListeners(escalatorAltSlopeBox.field)) {
			elevationGainInMeters = (currentSegment.altEnd - currentAltitude) * app.settings.distanceFactor;
			InstrumentFormatter.format(escalatorAltSlopeBox, elevationGainInMeters, "%,.1f");
			infoPanel.publish(escalatorAltSlopeBox);
		}
	}

	/**
	 * Gives 0 without a current route or with a non-positive percentage. For example, a
	 * totalDistance of 1000 at 75 percent gives 750.
	 */
	public double getTraveledDistance() {
		return this.currentRoute == null || this.routePercent <= 0 ? 0 : this.currentRoute.totalDistance * this.routePercent / 100;
	}

	/**
	 * Same three-character split as the duration boxes, using the time formatter for elapsedTime.
	 */
	public final void updateEta() {
		if (this.elapsedTime > 0 && this.infoPanel.hasListeners(etaBox.field)) {
			String formatted = this.timeFormatter.format(this.elapsedTime);
			String time = formatted.substring(0, formatted.length() - 3);
			String suffix = formatted.substring(formatted.length() - 3);
			etaBox.value = time;
			etaBox.unit = suffix;
			infoPanel.publish(etaBox);
		}
	}

	/**
	 * Rebuilds the overlay and announces a route change without altering any list.
	 */
	public void refreshAndNotify() {
		this.routeManager.clearProfile();
		this.routeManager.loadItems(null, -1);
		this.app.eventBus.post(new RoutesChangedEvent());
	}

	/**
	 * Same as updateEta but fed from remainingTime into etaFinalBox.
	 */
	public final void updateRouteEta() {
		if (this.remainingTime > 0L && this.infoPanel.hasListeners(etaFinalBox.field)) {
			String formatted = this.timeFormatter.format(this.remainingTime);
			String time = formatted.substring(0, formatted.length() - 3);
			String suffix = formatted.substring(formatted.length() - 3);
			etaFinalBox.value = time;
			etaFinalBox.unit = suffix;
			infoPanel.publish(etaFinalBox);
		}
	}

	/**
	 * The instance is built when this holder class is first initialised. The JVM runs that
	 * initialisation once, even under concurrent first calls.
	 */
	public abstract static class InstanceHolder {
		public static final RouteTracker instance = new RouteTracker();

		public static RouteTracker get() {
			return instance;
		}
	}
}
