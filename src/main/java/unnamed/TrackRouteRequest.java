/*
 * Computes a route through RouteSupport, online or local, converts the result into a Track with
 * turn waypoints, and delivers it either as a Handler message or through a Router.RouteCallback on
 * the main thread. startRequest wires a RouteSupport callback to notifyResult, which calls
 * toTrack. The handler and callback are held weakly, so a result is silently dropped once its
 * receiver has been collected. cancel sets a flag that suppresses delivery of any result not yet
 * sent.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrackRouteRequest implements Router {

    /**
     * Checked in notifyResult; once set, results are no longer delivered.
     */
    public boolean isCancelled;

    public static void deliverResult(Router.RouteCallback callback, Track track, String error){
        callback.onRouteResult(track,error);
    }

    @Override
    public void calculate(List points, Router.RouteCallback callback, boolean online, String... param) {
        startRequest(points, null, callback, online, param);
    }

    @Override
    public void calculateAsync(List points, Handler handler, boolean online, String... param) {
        startRequest(points, handler, null, online, param);
    }

    @Override
    public void cancel() {
        isCancelled = true;
    }

    /**
     * The Handler path takes priority: when trackCallbackRef is non-null, the callback reference
     * is ignored. The message uses what 6749 and sets arg1 to the error code. Its obj is a closed
     * Track on success, otherwise an error string that falls back to a localized message when
     * error_msg is null. The callback path builds an unclosed Track, or null, and posts
     * deliverResult to the main thread.
     */
    public final void notifyResult(final WeakReference<Handler> trackCallbackRef, final boolean online,
                                   final WeakReference<Router.RouteCallback> callbackReference,
                                   final RouteSupport.Route2 route, final int error_code, final String error_msg) {
        if (!isCancelled) {
            if (trackCallbackRef != null) {
                Handler h = trackCallbackRef.get();
                if (h == null) return;
                Message msg = h.obtainMessage(6749);
                msg.arg1 = error_code;
                if (route != null) {
                    msg.obj = toTrack(route, online, true);
                } else {
                    msg.obj = error_msg == null ? Aplicacion.instance.getString(R.string.err_mapquest) : error_msg;
                }
                // Checked again because cancel may have been called while toTrack was running.
                if(!isCancelled)h.sendMessage(msg);
            } else if(callbackReference != null){
                Router.RouteCallback callback = callbackReference.get();
                if(callback == null) return;
                final Track track = route != null
                        ? toTrack(route, online, false)
                        : null;
                final String error = error_msg;
                Aplicacion.instance.runOnMainThread(() -> deliverResult(callback,track,error));
            }
        }
    }

    /**
     * param must hold at least two entries; param[0] and param[1] are passed to RouteSupport
     * unchanged. calculate passes only a callback and calculateAsync only a handler, so exactly
     * one of the two is non-null.
     */
    public final void startRequest(List points, Handler handler, Router.RouteCallback callback, boolean online, String... param) {
        WeakReference<Handler> trackCallbackRef = handler == null ? null : new WeakReference<>(handler);
        WeakReference<Router.RouteCallback> callbackRef = callback != null ? new WeakReference<>(callback) : null;
        RouteSupport.RouteCallback routeCallback = (route, error_code, error_msg) ->
                notifyResult(trackCallbackRef, online, callbackRef, route, error_code, error_msg);
        if (online) {
            new RouteSupport().queueOnlineRoute(points, param[0], param[1], routeCallback);
        } else {
            new RouteSupport().queueLocalRoute(points, param[0], param[1], routeCallback);
        }
    }

    /**
     * Builds a Track whose current segment holds the route points, each chained to the previous
     * one through prevPoint with time 0, and adds one waypoint per instruction. A negative route
     * time is clamped to 0 and becomes both totalTime and the segment duration. With autoclose,
     * TrackImport.closeTrack runs after accumulateSegments.
     */
    public final Track toTrack(RouteSupport.Route2 route, boolean online, boolean autoclose) {
        Track mTrack = new Track();
        mTrack.totalDistance = route.distance;
        long totalSteps = route.time > 0 ? route.time : 0;
        int totalWpt = route.points.size();
        final ArrayList<TrackPoint2> points = new ArrayList<>();
        TrackPoint2 prevPoint = null;
        for (int i = 0; i < totalWpt; i++) {
            RouteSupport.Route2.RoutePoint wpt = route.points.get(i);
            prevPoint = new TrackPoint2(wpt.longitude, wpt.latitude, wpt.elevation, 0, prevPoint);
            points.add(prevPoint);
        }
        mTrack.getCurrent().distance = route.distance;
        mTrack.getCurrent().setPoints(points);
        totalWpt = route.instructions.size();
        for (int i = 0; i < totalWpt; i++) {
            RouteSupport.Route2.RouteInstruction wpt = route.instructions.get(i);
            int icon;
            // Maps the instruction sign to a waypoint icon id. Sign 6 picks one of five ids from
            // exitNumber 1 to 5; unlisted signs and other exit numbers give 0.
            switch (wpt.sign) {
                case -3:
                    icon = 1019;
                    break;
                case -2:
                    icon = 1000;
                    break;
                case -1:
                    icon = 1017;
                    break;
                case 0:
                    icon = 1002;
                    break;
                case 1:
                    icon = 1016;
                    break;
                case 2:
                    icon = 1001;
                    break;
                case 3:
                    icon = 1018;
                    break;
                case -7:
                    icon = 1015;
                    break;
                case -8:
                    icon = 1003;
                    break;
                case -98:
                    icon = 1003;
                    break;
                case 4:
                    icon = 15;
                    break;
                case 5:
                    icon = 15;
                    break;
                case 6:
                    switch (wpt.exitNumber) {
                        case 1:
                            icon = 1009;
                            break;
                        case 2:
                            icon = 1010;
                            break;
                        case 3:
                            icon = 1011;
                            break;
                        case 4:
                            icon = 1012;
                            break;
                        case 5:
                            icon = 1013;
                            break;
                        default:
                            icon = 0;
                            break;
                    }
                    break;
                case 7:
                    icon = 1014;
                    break;
                default:
                    icon = 0;
                    break;
            }
            GeoPhoto ph;
            // Online instructions keep their name; local ones are prefixed with the registered
            // icon's label when it has one, e.g. label L and name N give "L, N".
            if (online) {
                ph = new GeoPhoto(mTrack, 0, 0, wpt.longitude, wpt.latitude, wpt.elevation, new Date(), icon, "", "", wpt.name);
            } else {
                WaypointIcon ico = Waypoint.getTypeRegistry().getTypeById(icon);
                ph = new GeoPhoto(mTrack, 0, 0, wpt.longitude, wpt.latitude, wpt.elevation, new Date(), icon, "", "", ico.label == null ? wpt.name : ico.label + ", " + wpt.name);
            }
            // The instruction's annotation is stored in imagePath.
            ph.imagePath = wpt.annotation;
            ph.track = mTrack;
            mTrack.getWaypoints().add(ph);
        }
        mTrack.accumulateSegments();
        if (autoclose) {
            TrackImport.closeTrack(mTrack);
        }
        mTrack.totalTime = totalSteps;
        mTrack.getCurrent().duration = totalSteps;
        // Files the track under the folder that WptFolders.validFolder returns for "--&".
        mTrack.setFolder(WptFolders.validFolder("--&"));
        return mTrack;
    }

}
