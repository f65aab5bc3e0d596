/*
 * Tests the multitracking friend lists against a MockWebServer that stands in for the account API.
 * setUp points OruxMapsApi.SERVER_URL at the mock server and installs an active session whose
 * email identifies the sender. addSharedFriend adds one friend through the screen's dialog and
 * leaves the change unsent. Leaving with back asks to send the lists, and the positive button
 * posts them. An accepted reply clears the dirty flag and keeps the friend in MultitrackPrefs,
 * while a refused reply keeps nothing and keeps the screen open.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.Uploads;
import com.obdera.oruxmapsIGN.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import unnamed.AlertBuilder;
import unnamed.MultitrackPrefs;
import unnamed.OruxMapsApi;
import unnamed.RideSummary;
import unnamed.ShareableItem;

/** The multitracking friend lists: a friend added on the screen is sent to a local server and kept. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMultitrackTest {
    /**
     * A new server per test instance, started in setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        OruxMapsApi.SERVER_URL = server.url("/v4/").toString();
        // Only the email of this session is checked in the posted form, so the other values are
        // left empty or zero.
        RideSummary session = new RideSummary(12, "ana@mail.test", "pw", "Ana", null, null, 0, 0, 0, false, 0);
        session.setActive(true);
        Aplicacion.instance.setSession(session);
        Uploads.started();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Runs the tasks posted to the main looper, which is what shows each dialog opened by a click.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a fresh screen, fills nick and email in the add dialog and confirms it; the returned
     * screen still holds the unsent change.
     */
    private static ActivityMultitrack addSharedFriend(String nick, String email) {
        ActivityMultitrack screen = Robolectric.buildActivity(ActivityMultitrack.class).setup().get();
        screen.findViewById(R.id.Iv_add_compartido).performClick();
        idle();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.Et_nick)).setText(nick);
        ((EditText) add.findViewById(R.id.Et_email)).setText(email);
        add.findViewById(R.id.confirm_button).performClick();
        idle();
        return screen;
    }

    @Test
    public void anAddedFriendIsSentAndKeptAfterTheServerAccepts() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"error\":0}"));
        ActivityMultitrack screen = addSharedFriend("Bea", "Bea@Mail.test");
        // One added friend appears in both lists, and the form below carries it in both "allow"
        // and "request".
        assertEquals(1, ((ListView) screen.findViewById(R.id.Lv_compartidos)).getAdapter().getCount());
        assertEquals(1, ((ListView) screen.findViewById(R.id.Lv_deseados)).getAdapter().getCount());

        // leaving with changes asks to send them
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();

        HttpUrl form = HttpUrl.parse("http://x/?" + server.takeRequest(10, TimeUnit.SECONDS).getBody().readUtf8());
        assertEquals("share", form.queryParameter("do"));
        assertEquals("ana@mail.test", form.queryParameter("email"));
        assertEquals("bea@mail.test|Bea|1", form.queryParameter("allow"));
        assertEquals("bea@mail.test|Bea|1", form.queryParameter("request"));
        // The dirty flag is cleared only after the reply is handled, so waiting on it orders the
        // checks after the server's answer.
        Uploads.await(() -> !screen.dirty);
        assertTrue(Uploads.toasted(screen.getString(R.string.updated_friends)));
        // The kept list is read back from preferences, not from the screen.
        ShareableItem kept = MultitrackPrefs.loadShared(false, null).get(0);
        assertEquals("bea@mail.test", kept.key);
    }

    @Test
    public void aRefusedListIsNotKept() throws Exception {
        // A reply with error 1 refuses the lists.
        server.enqueue(new MockResponse().setBody("{\"error\":1}"));
        ActivityMultitrack screen = addSharedFriend("Bea", "bea@mail.test");
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();

        // Waits until the request was made and the sync state is back to NONE, so the checks below
        // see the state after the refusal was handled.
        Uploads.await(() -> server.getRequestCount() > 0 && screen.syncState == ActivityMultitrack.SyncState.NONE);
        // After the refusal the change is still unsent, nothing is kept and the screen stays open.
        assertTrue(screen.dirty);
        assertTrue(MultitrackPrefs.loadShared(false, null).isEmpty());
        assertFalse(screen.isFinishing());
    }
}
