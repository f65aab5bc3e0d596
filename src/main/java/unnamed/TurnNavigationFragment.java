/*
 * Shows a navigation panel: the current waypoint's icon, name and description, the next two
 * waypoints of the current route with accumulated distances, and dashboard time and bearing
 * values. getTopOffset inflates the layout and caches every view, so it must run before
 * setCurrentPoint or the event handlers touch them. While resumed, the fragment listens on the
 * event bus for two event types and on the messenger for three dashboard fields, and onPause
 * removes the same listeners. updateVisibility shows the panel only while following a route,
 * navigating waypoints or caching, and otherwise shows a background and a message.
 */
package unnamed;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.List;

public class TurnNavigationFragment extends TripComputerFragment {
    public ViewGroup mainLayout;
    public ImageButton prevButton, nextButton;
    public TextView distanceNextView;
    public TextView distanceNextNextView;
    public TextView bearingView;
    public TextView etaView;
    public TextView nameView;
    public TextView pointNameView;
    public TextView pointInfoView;
    public TextView messageView;
    public ImageView backgroundView;
    public ImageView iconNext;
    public ImageView iconNextNext;
    public ImageView iconNextNextNext;

    /**
     * These hold the waypoints now in each slot. onNavigationEvent reads them to compute
     * distances.
     */
    public Waypoint currentPoint, nextPoint, nextNextPoint;

    @Override
    public void addExtraMenuItems(Menu menu, MenuInflater inflater) {
        addSortMenuItem(menu);
    }

    /**
     * Both handlers are static and ignore the view. Next calls refreshWptInfo and previous calls
     * refreshTrackerState on RouteTracker.
     */
    public static void onNextClicked(View view) {
        RouteTracker.getInstance().refreshWptInfo();
    }

    public static void onPrevClicked(View view) {
        RouteTracker.getInstance().refreshTrackerState();
    }

    @Override
    public int getTopOffset(ViewGroup bot) {
        // The layout is inflated with no parent and then added to bot, so the sizing below works
        // on bot's own LinearLayout params.
        final View portrait_layout = View.inflate(getActivity(), R.layout.tc_nav, null);
        iconNext = (ImageView) portrait_layout.findViewById(R.id.iv_icon0);
        iconNextNext = (ImageView) portrait_layout.findViewById(R.id.iv_icon1);
        iconNextNextNext = (ImageView) portrait_layout.findViewById(R.id.iv_icon2);
        nameView = (TextView) portrait_layout.findViewById(R.id.tv_d0);
        distanceNextView = (TextView) portrait_layout.findViewById(R.id.tv_d1);
        distanceNextNextView = (TextView) portrait_layout.findViewById(R.id.tv_d2);
        etaView = (TextView) portrait_layout.findViewById(R.id.tv_t0);
        bearingView = (TextView) portrait_layout.findViewById(R.id.tv_br0);
        pointNameView = (TextView) portrait_layout.findViewById(R.id.tv_name0);
        pointInfoView = (TextView) portrait_layout.findViewById(R.id.tv_ins0);
        backgroundView = (ImageView) portrait_layout.findViewById(R.id.iv_bg);
        messageView = (TextView) portrait_layout.findViewById(R.id.tv_msg);
        mainLayout = (ViewGroup) portrait_layout.findViewById(R.id.ll_main);

        nextButton = (ImageButton) portrait_layout.findViewById(R.id.iv_next);
        nextButton.setOnClickListener(v -> onNextClicked(v));
        prevButton = (ImageButton) portrait_layout.findViewById(R.id.iv_prev);
        prevButton.setOnClickListener(v -> onPrevClicked(v));

        bot.addView(portrait_layout);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bot.getLayoutParams();
        // In landscape, the width is the screen width minus widthPx and the method returns 0. In
        // portrait, the height is truncated heightScale*280 minus scale*4; with heightScale 1.5
        // and scale 2 that is 420 - 8 = 412, which is returned.
        if (landscape) {
            params.width = getActivity().getResources().getDisplayMetrics().widthPixels - widthPx;
        } else {
            params.height = (int) ((int) (Aplicacion.instance.settings.heightScale * 280.0F) - scale * 4.0F);
        }
        // The params are set again so that the changed size takes effect.
        bot.setLayoutParams(params);
        // This call comes only after every view is cached, because it may call setCurrentPoint.
        updateVisibility();
        return landscape ? 0 : params.height;
    }

    /**
     * A null p clears the texts and shows placeholder icons. Following points are looked up only
     * for a non-null p, a current route and navigation to a single point (cachingActive) off; otherwise np and nnp stay
     * null.
     */
    public final void setCurrentPoint(Waypoint p) {
        currentPoint = p;
        if (p != null) {
            WaypointIconLoader.loadWaypointIcon(iconNext, p);
            pointNameView.setText(p.getName());
            // A null description shows as empty text.
            pointInfoView.setText(p.description == null ? "" : p.description);
        } else {
            // With no point, the name and ETA texts are cleared as well as the point's own texts,
            // and a placeholder icon is shown.
            iconNext.setImageResource(R.drawable.aprs0_1_0);
            pointNameView.setText("");
            pointInfoView.setText("");
            nameView.setText("");
            etaView.setText("");
        }
        Track r = RouteTracker.getInstance().getCurrentRoute();
        Waypoint np = null;
        Waypoint nnp = null;
        // Matching uses identity (==), not equals. For example, with five waypoints and p at index
        // 3, np is index 4 and nnp stays null, since 3 < 3 is false.
        if (p != null && r != null) {
            // While caching is active the search is skipped, so both following slots show
            // placeholders.
            if (!Aplicacion.instance.settings.cachingActive) {
                List<Waypoint> lst = r.getWaypoints();
                //iterar
                int sz = lst.size();
                for (int i = 0; i < sz; i++) {
                    if (lst.get(i) == p) {
                        if (i < sz - 1) {
                            np = lst.get(i + 1);
                            if (i < sz - 2) {
                                nnp = lst.get(i + 2);
                            }
                        }
                        // The search stops at the first occurrence of p.
                        break;
                    }
                }
            }
        }
        if (np != null) {
            WaypointIconLoader.loadWaypointIcon(iconNextNext, np);
        } else {
            iconNextNext.setImageResource(R.drawable.aprs0_1_1);
            distanceNextView.setText("");
        }
        if (nnp != null) {
            WaypointIconLoader.loadWaypointIcon(iconNextNextNext, nnp);
        } else {
            iconNextNextNext.setImageResource(R.drawable.aprs0_1_2);
            distanceNextNextView.setText("");
        }
        // The fields are set after the views are updated. Later dashboard events use them to
        // decide which distances to show.
        currentPoint = p;
        nextPoint = np;
        nextNextPoint = nnp;
    }

    /**
     * Keeping each listener in a final field means onResume and onPause pass the same instance, so
     * removal matches what was added.
     */
    public final HeadingCallback trackListener = (ev) -> onTrackEvent(ev);
    public final SelectedWaypointListener locationListener = (sel) -> onLocationEvent(sel);
    public final InfoPanel.DashboardListener navListener = (ev) -> onNavigationEvent(ev);

    public final void onTrackEvent(VisitableNode ev) {
        // Events that arrive while the fragment is not resumed are ignored.
        if (isResumed())
            updateVisibility();
    }

    public final void onLocationEvent(VisitorNode ev) {
        // A null owner clears the panel, through the null branch of setCurrentPoint.
        setCurrentPoint(ev.owner);
    }

    public final void onNavigationEvent(InfoPanel.DashboardValue value) {
        // Fields without a case are ignored. Note that the distance value is written into
        // nameView.
        switch (value.field) {
            case ETE_NEXTPOI:
                etaView.setText(value.toString());
                break;
            case DISTANCIA_NEXTPOI:
                nameView.setText(value.toString());
                // The first distance needs a next point and a position on the current point. The
                // second also needs a following point and a position on the next one.
                if (nextPoint != null && currentPoint.position != null) {
                    // Distances accumulate: route length plus the current leg, then plus the next
                    // leg. The leg is taken from scale while following a route, else from centerX.
                    // For example, 1200 + 300 = 1500 for the next point, and 1500 + 450 = 1950 for
                    // the one after.
                    double distance = RouteTracker.getInstance().getRouteLength() +
                            (Aplicacion.instance.settings.followingRoute ? currentPoint.position.scale : currentPoint.position.centerX
                            );

                    distanceNextView.setText(FormatUtils.formatDistancePrecise(distance));
                    if (nextNextPoint != null && nextPoint.position != null) {
                        // Adds the next leg onto the running total, so the second figure is
                        // cumulative.
                        distance += Aplicacion.instance.settings.followingRoute ? nextPoint.position.scale : nextPoint.position.centerX;
                        distanceNextNextView.setText(FormatUtils.formatDistancePrecise(distance));
                    }
                }
                break;
            case RUMBO_NEXTPOINORTEVERDADERO:
                bearingView.setText(value.toString());
                break;
        }
    }

    private void updateVisibility() {
        if (backgroundView != null) {
            // When the panel is hidden it becomes INVISIBLE, not GONE, so it keeps its space in
            // the layout.
            boolean show = Aplicacion.instance.settings.followingRoute || Aplicacion.instance.settings.navigatingWaypoints || Aplicacion.instance.settings.cachingActive;
            backgroundView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
            messageView.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
            mainLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            // Each time the panel is shown it reloads the current waypoint from RouteTracker.
            if (show)
                setCurrentPoint(RouteTracker.getInstance().getCurrentWpt());
            // The step buttons take no space unless waypoint navigation is on.
            nextButton.setVisibility(Aplicacion.instance.settings.navigatingWaypoints ? View.VISIBLE : View.GONE);
            prevButton.setVisibility(Aplicacion.instance.settings.navigatingWaypoints ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Aplicacion.instance.eventBus.removeListener(VisitableNode.DEFAULT_TYPE, trackListener);
        Aplicacion.instance.eventBus.removeListener(VisitorNode.visitorType, locationListener);
        Aplicacion.instance.messenger.removeListenersAsync(navListener, InfoPanel.DashboardField.ETE_NEXTPOI.titleRes, InfoPanel.DashboardField.RUMBO_NEXTPOINORTEVERDADERO.titleRes, InfoPanel.DashboardField.DISTANCIA_NEXTPOI.titleRes);
    }

    @Override
    public void onResume() {
        super.onResume();
        Aplicacion.instance.eventBus.addListener(VisitableNode.DEFAULT_TYPE, trackListener);
        Aplicacion.instance.eventBus.addListener(VisitorNode.visitorType, locationListener);
        Aplicacion.instance.messenger.addListenersAsync(navListener, InfoPanel.DashboardField.ETE_NEXTPOI.titleRes, InfoPanel.DashboardField.RUMBO_NEXTPOINORTEVERDADERO.titleRes, InfoPanel.DashboardField.DISTANCIA_NEXTPOI.titleRes);
        // Refreshes the panel for any setting changes made while the fragment was paused.
        updateVisibility();
    }
}
