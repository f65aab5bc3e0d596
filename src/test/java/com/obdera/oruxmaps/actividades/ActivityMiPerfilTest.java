/*
 * Tests the account profile screen against a MockWebServer that stands in for the account API.
 * setUp points OruxMapsApi.SERVER_URL at the mock server and installs an active session, so each
 * screen opens on a known account. The tests edit the weight and check the form the screen posts
 * when it is left, the login prompt shown when there is no account, and the toolbar logout, which
 * must not contact the server. fromTheMap and listOf open the profile from the map's menu and open
 * a field's choice dialog; the last two tests use them for the gender and activity-level lists.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.Uploads;
import com.obdera.oruxmapsIGN.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import unnamed.AlertBuilder;
import unnamed.OruxMapsApi;
import unnamed.RideSummary;

/** The account profile: an edited field is sent to a local server and kept in the session. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMiPerfilTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own server, started in
     * setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // Every API call of the screen goes to this server; requests are read back with
        // takeRequest and counted with getRequestCount.
        OruxMapsApi.SERVER_URL = server.url("/v4/").toString();
        // born 1980: gender 1, 70 kg, 175 m of height
        RideSummary session = new RideSummary(12, "ana@mail.test", "pw", "Ana", null, new Date(315_576_000_000L), 1, 70f, 175f, false, 0);
        session.setActive(true);
        Aplicacion.instance.setSession(session);
        Uploads.started();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void anEditedWeightIsSentAndKept() throws Exception {
        // One queued reply with error 0, which the screen treats as accepted; it answers the only
        // request this test expects.
        server.enqueue(new MockResponse().setBody("{\"error\":0}"));
        ActivityMiPerfil screen = Robolectric.buildActivity(ActivityMiPerfil.class).setup().get();
        // Entry 1 of entries_list_sexo is shown, matching the session's gender value of 1.
        assertEquals(screen.getResources().getStringArray(R.array.entries_list_sexo)[1],
                ((TextView) screen.findViewById(R.id.Tv_sexo)).getText().toString());
        assertEquals("70 kg", ((TextView) screen.findViewById(R.id.Tv_peso)).getText().toString());

        // Pressing the weight row posts its dialog, so the main looper is idled before the dialog
        // is read.
        screen.findViewById(R.id.ll_peso).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog weight = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) weight.findViewById(R.id.peso)).setText("80");
        weight.findViewById(R.id.confirm_button).performClick();
        // Confirming only updates the screen; nothing is sent until the screen is left.
        assertEquals("80 kg", ((TextView) screen.findViewById(R.id.Tv_peso)).getText().toString());
        // back saves the change on the server first
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        HttpUrl form = HttpUrl.parse("http://x/?" + server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8());
        assertEquals("change_profile", form.queryParameter("do"));
        assertEquals("ana@mail.test", form.queryParameter("email"));
        // The float weight 80 is sent in its Java string form, "80.0".
        assertEquals("80.0", form.queryParameter("weight"));
        assertEquals("1", form.queryParameter("sex"));
        assertEquals("1980-01-01", form.queryParameter("birthday"));
        // Waits until the session's distance field holds 80; the session's weight field then reads
        // 1.
        Uploads.await(() -> Aplicacion.instance.getSession().distance == 80f);
        assertEquals(1, Aplicacion.instance.getSession().weight);
        assertTrue(Uploads.toasted(screen.getString(R.string.om_aviso_user_updated_ok)));
    }

    @Test
    public void withoutAnAccountItAsksToLogIn() {
        // A session with -1 as its first argument and an empty email counts as having no account.
        Aplicacion.instance.setSession(new RideSummary(-1, "", "", "", null, new Date(0), 0, 0, 0, false, 0));
        ActivityMiPerfil screen = Robolectric.buildActivity(ActivityMiPerfil.class).setup().get();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // Confirming the prompt starts the login screen and finishes the profile, and no request
        // reaches the server.
        ask.findViewById(R.id.confirm_button).performClick();
        assertEquals(ActivityLogin.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void theToolbarMenuLogsOut() {
        ActivityMiPerfil screen = Robolectric.buildActivity(ActivityMiPerfil.class).setup().get();
        // the theme has no action bar: the layout's toolbar carries the options menu
        assertNotNull(screen.getSupportActionBar());
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // Item id 1 is on the toolbar's own menu and is visible, not hidden in an overflow.
        assertTrue(toolbar.getMenu().findItem(1).isVisible());

        // Item 1 opens a list dialog whose first entry is logout; each dialog is posted, so the
        // looper is idled after every click.
        assertTrue(shadowOf(screen).clickMenuItem(1));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.logout), options.getListView().getAdapter().getItem(0).toString());
        shadowOf(options.getListView()).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the account stays on the server: only this device forgets it
        ((AlertBuilder) ShadowDialog.getLatestDialog()).negativeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After logout the session's startTime is -1 and no credentials remain, without any server
        // request.
        assertEquals(-1, Aplicacion.instance.getSession().startTime);
        assertTrue(!Aplicacion.instance.hasCredentials());
        assertTrue(screen.isFinishing());
        assertEquals(0, server.getRequestCount());
    }

    /** The map's account item opens the profile of the account signed in. */
    static ActivityMiPerfil fromTheMap() throws Exception {
        ActivityMap2 map = ActivityMap2Test.open();
        map.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.nav_user));
        Intent opened = shadowOf(map).getNextStartedActivity();
        assertEquals(ActivityMiPerfil.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityMiPerfil.class, opened).setup().get();
    }

    /** The list of a profile field's dialog, opened by pressing that field. */
    static Spinner listOf(ActivityMiPerfil screen, int field) {
        screen.findViewById(field).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(R.id.sexo);
    }

    @Test
    public void theGenderChosenFromItsListIsShown() throws Exception {
        ActivityMiPerfil screen = fromTheMap();
        Spinner genders = listOf(screen, R.id.ll_sexo);
        assertEquals(1, genders.getSelectedItemPosition()); // the session's
        // Position 2 is chosen and confirmed, so entry 2 of entries_list_sexo must be shown.
        genders.setSelection(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        assertEquals(screen.getResources().getStringArray(R.array.entries_list_sexo)[2],
                ((TextView) screen.findViewById(R.id.Tv_sexo)).getText().toString());
    }

    @Test
    public void theActivityListOpensOnTheLevelShownAndKeepsItOnOk() throws Exception {
        // The peak power is set before the screen is built, because the shown level is read when
        // the screen opens.
        Aplicacion.instance.getSession().setPeakPower(201.2f); // level 2 of the list
        ActivityMiPerfil screen = fromTheMap();
        String shown = ((TextView) screen.findViewById(R.id.Tv_actividad)).getText().toString();
        Spinner levels = listOf(screen, R.id.ll_actividad);
        assertEquals(shown, levels.getSelectedItem().toString());
        // Confirming without changing the selection must leave the same level text shown.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        assertEquals(shown, ((TextView) screen.findViewById(R.id.Tv_actividad)).getText().toString());
    }
}
