package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;

import com.mapbox.common.OfflineSwitch;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import unnamed.AlertBuilder;
import unnamed.AppSettings;
import unnamed.DatumRegistry;
import unnamed.OnlineMapSource;
import unnamed.OverlayLayer;
import unnamed.ProfileUtils;
import unnamed.RouteCreatorLayer;
import unnamed.RoutePlannerActivityFragment;
import unnamed.TweakRoutesDialog;

/** Map ids that show a dialog, a panel or a refusal, and the switches of what the map shows. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMap2ToolActionsTest {

    /** The texts of a view tree, one after the other. */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The first view of that class in a view tree. */
    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The dialog a press puts on screen. */
    static Dialog dialog(ActivityMap2 screen, int action) throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        screen.onAction(action, null);
        ActivityMap2Test.idle(300);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertNotSame(before, shown);
        assertTrue(shown.isShowing());
        return shown;
    }

    /** The toast a press shows. */
    static String toast(ActivityMap2 screen, int action) throws InterruptedException {
        screen.onAction(action, null);
        ActivityMap2Test.idle(300);
        return Activity3DMapboxTest.toastText();
    }

    @Test
    public void dialogsPanelsAndRefusals() throws Exception {
        ActivityMap2Test.addMap();
        ActivityMap2 screen = ActivityMap2Test.open();
        Aplicacion app = screen.aplicacion;

        // nothing recorded or loaded: no area, nothing to clean
        assertEquals(app.getString(R.string.no_tracks_area), toast(screen, R.id.areas));
        assertEquals(app.getString(R.string.no_track_oaded), toast(screen, R.id.nav_track_del));
        // an offline raster map: no address search, no POI database, no map themes; no GPS position
        assertEquals(app.getString(R.string.not_allowed_here), toast(screen, R.id.button_search_wms));
        assertEquals(app.getString(R.string.err_no_loc2), toast(screen, R.id.button_search_wms2));
        assertEquals(app.getString(R.string.not_allowed_here), toast(screen, R.id.mapsforge_tema));
        assertTrue(texts(dialog(screen, R.id.button_search_mf).getWindow().getDecorView()).contains(app.getString(R.string.err_no_poidb)));
        // no SOS set up; the mock GPS and the friends' live tracking are for the paid editions
        assertEquals(app.getString(R.string.err_sos3), toast(screen, R.id.nav_start_sos));
        assertEquals(app.getString(R.string.soon), toast(screen, R.id.mockgps));
        assertEquals(app.getString(R.string.only_donate2), toast(screen, R.id.nav_user_lt));

        // the search in the loaded overlays asks for the words
        assertNotNull(find(dialog(screen, R.id.button_search_overlay).getWindow().getDecorView(), EditText.class));
        dialog(screen, R.id.button_search_osm);
        // the datum list holds every known datum
        AlertDialog datums = (AlertDialog) dialog(screen, R.id.nav_map_datum);
        assertEquals(DatumRegistry.getDatums().length, datums.getListView().getAdapter().getCount());
        // the transparency of overlays and tracks
        dialog(screen, R.id.nav_tweak_over);

        // the live-tracking status is typed in and kept in the profile
        AlertDialog status = (AlertDialog) dialog(screen, R.id.nav_mtt_status);
        ((EditText) status.findViewById(R.id.et_value)).setText(" on the summit ");
        status.findViewById(R.id.confirm_button).performClick();
        ActivityMap2Test.idle(200);
        assertEquals("on the summit", app.settings.mttStatus);
        assertEquals("on the summit", ProfileUtils.getProfilePrefs(app.settings.profileName).getString("mtt_status", null));

        // the tracks' sheet (not the routes'), the overlays' sheet
        screen.onAction(R.id.nav_tweak_track, null);
        ActivityMap2Test.idle(300);
        TweakRoutesDialog sheet = (TweakRoutesDialog) screen.getSupportFragmentManager().findFragmentByTag("tweak_routes");
        assertFalse(sheet.requireArguments().getBoolean("routes", true));
        screen.onAction(R.id.nav_overlay_tweak, null);
        ActivityMap2Test.idle(300);
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("tweak_overlays"));

        // the planners open in the bottom sheet: the route builder, the route search
        screen.onAction(R.id.nav_overlay_create, null);
        assertTrue(screen.activeTool instanceof RoutePlannerActivityFragment);
        screen.hideMapPanels();
        screen.onAction(R.id.nav_search_route, null);
        assertTrue(screen.activeTool instanceof RouteCreatorLayer);
        screen.hideMapPanels();

        // the guided tour puts its first step over the screen
        screen.onAction(R.id.nav_help, null);
        ActivityMap2Test.idle(300);
        assertNotNull(find(screen.getWindow().getDecorView(), MaterialShowcaseView.class));
    }

    @Test
    public void routeSearchTakesPointsAgainAfterTheCleanQuestionIsDeclined() throws Exception {
        ActivityMap2Test.addMap();
        ActivityMap2 screen = ActivityMap2Test.open();
        screen.onAction(R.id.nav_search_route, null);
        RouteCreatorLayer creator = (RouteCreatorLayer) screen.activeTool;
        creator.onMapUpdate(null, 40.0, -3.0, 0f, new int[]{0, 0});
        // Cancel asks before dropping the points; the user says no and goes on adding points
        creator.view.findViewById(R.id.Bt_cancel).performClick();
        ActivityMap2Test.idle(300);
        ((AlertBuilder) ShadowDialog.getLatestDialog()).negativeButton.performClick();
        creator.onMapUpdate(null, 40.001, -3.0, 0f, new int[]{0, 0});
        assertEquals(2, creator.getRoute().getWaypoints().size());
    }

    @Test
    public void switchesChangeWhatTheMapShows() throws Exception {
        ActivityMap2Test.addMap();
        ActivityMap2 screen = ActivityMap2Test.open();
        AppSettings settings = screen.aplicacion.settings;
        boolean circle = settings.circleCenter, circles = settings.drawCircles, wptCircle = settings.showWaypointCircle;
        screen.onAction(R.id.nav_circ_cur, null);
        screen.onAction(R.id.nav_circ_gps, null);
        screen.onAction(R.id.nav_circ_tgt, null);
        assertEquals(!circle, settings.circleCenter);
        assertEquals(!circles, settings.drawCircles);
        assertEquals(!wptCircle, settings.showWaypointCircle);
        assertEquals(!wptCircle, ProfileUtils.getProfilePrefs(settings.profileName).getBoolean("circle_wpt", wptCircle));

        screen.onAction(R.id.button_hide_route, null);
        screen.onAction(R.id.nav_hide_wpt, null);
        screen.onAction(R.id.nav_hide_wpt_ov, null);
        assertTrue(screen.routeHidden && screen.routeWptsHidden && screen.overlayWptsHidden);
        assertEquals(screen.getString(R.string.overlays_hidden), toast(screen, R.id.button_hide_overs));
        assertTrue(screen.overlaysHidden);
        assertEquals(screen.getString(R.string.overlays_shown), toast(screen, R.id.button_hide_overs));
        assertEquals(screen.getString(R.string.ovelay_deleted), toast(screen, R.id.nav_overlay_remove));
        assertTrue(OverlayLayer.getInstance().getTracks().isEmpty());

        // the map stops following the GPS, the online maps go offline, the Mapbox maps too
        assertEquals(screen.getString(R.string.qa_no_move_gps), toast(screen, R.id.button_scroll));
        assertFalse(screen.autoFollow);
        boolean offline = OnlineMapSource.isOfflineMode();
        screen.onAction(R.id.nav_twk_lock, null);
        assertEquals(!offline, OnlineMapSource.isOfflineMode());
        screen.onAction(R.id.nav_twk_lock, null);
        assertEquals(offline, OnlineMapSource.isOfflineMode());
        boolean connected = OfflineSwitch.getInstance().isMapboxStackConnected();
        screen.onAction(R.id.button_mb_off, null);
        assertEquals(!connected, OfflineSwitch.getInstance().isMapboxStackConnected());
        screen.onAction(R.id.button_mb_off, null);

        // the altitude chart is asked for (and kept), though there is no route to draw yet
        assertEquals(screen.getString(R.string.not_allowed_here), toast(screen, R.id.nav_ver_perfil));
        assertTrue(ProfileUtils.getProfilePrefs(settings.profileName).getBoolean("graph_alt", false));

        // the side panel, the map centred on given coordinates, the zoom back to the map's own scale
        screen.onAction(R.id.nav_side_pan, null);
        // the drawer slides in as the screen draws its frames
        for (int i = 0; i < 8; i++) {
            screen.drawerLayout.computeScroll();
            ActivityMap2Test.idle(100);
        }
        assertTrue(screen.drawerLayout.isDrawerOpen(GravityCompat.END));
        screen.onAction(R.id.nav_map, new double[]{1.5, 2.5});
        assertEquals(1.5, screen.mapController.getLocation().getLatitude(), 1e-6);
        assertEquals(2.5, screen.mapController.getLocation().getLongitude(), 1e-6);
        screen.onAction(R.id.zoom_mas_button, null);
        ActivityMap2Test.idle(1500);
        screen.onAction(R.id.zoom_eq_button, null);
        ActivityMap2Test.idle(1500);
        assertEquals(1.0, screen.mapController.getZoom(), 1e-4);

        // the map themes are read again and the map redrawn
        screen.onAction(R.id.mapsforge_theme_refresh, null);
        ActivityMap2Test.idle(1000);
        assertNotNull(screen.mapController.getProvider());
    }
}
