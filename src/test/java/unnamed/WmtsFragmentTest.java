/*
 * Saves a WMTS layer through ActivityWmtsCreation2 from capabilities served by a local HttpServer
 * at /wmts. It then opens the map selector on its WMTS page, deletes the layer from the row's
 * options, and checks that it is gone from both the source list and the screen. The server field
 * is shared with the @After hook, which stops it.
 */
package unnamed;

import static com.obdera.oruxmaps.actividades.MapsScreens.idle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMapSelector3;
import com.obdera.oruxmaps.actividades.ActivityMapSelector3Test;
import com.obdera.oruxmaps.actividades.ActivityWmtsCreation2;
import com.obdera.oruxmaps.actividades.ActivityWmtsCreation2Test;
import com.obdera.oruxmaps.actividades.MapsScreens;
import com.obdera.oruxmapsIGN.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WmtsFragmentTest {

    private HttpServer server;

    @After
    public void stop() {
        // Null when the test failed before the server was created.
        if (server != null) server.stop(0);
    }

    private static boolean listed(Aplicacion app, String name) {
        // Matches by substring on each WMTS source's name and stops at the first hit.
        for (Object m : app.logger.getWmtsSources()) if (((MapSource) m).getName().contains(name)) return true;
        return false;
    }

    @Test
    public void aWmtsLayerSavedByTheCreationScreenIsListedAndDeletedFromItsOptions() throws Exception {
        Aplicacion app = MapsScreens.started();
        // Served unchanged, unlike the WMS document, which needs its GetMap address rewritten.
        byte[] body = ActivityWmtsCreation2Test.CAPABILITIES.getBytes(StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/wmts", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        ActivityWmtsCreation2 create = Robolectric.buildActivity(ActivityWmtsCreation2.class, new Intent(app, ActivityWmtsCreation2.class)).setup().get();
        ((EditText) create.findViewById(R.id.Et_url)).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/wmts");
        create.findViewById(R.id.Bt_ok_url).performClick();
        // Polls up to 100 idle rounds until the capabilities have been read into wmtsSource.
        for (int i = 0; i < 100 && create.wmtsSource == null; i++) idle();
        // Chooses the first layer of the document.
        create.onLayerSelected(null, 0);
        ((EditText) create.findViewById(R.id.Et_name)).setText("Local ortho");
        // Chooses menu item id 2, then waits up to 50 idle rounds for the screen to finish.
        create.onOptionsItemSelected(new RoboMenuItem(2));
        for (int i = 0; i < 50 && !create.isFinishing(); i++) idle();
        // Confirms the layer was saved before the selector is opened.
        assertTrue(listed(app, "Local ortho"));

        // the selector's WMTS page
        ProfileUtils.getProfilePrefs(app.settings.profileName).edit().putInt("__l_m_sel", 4).commit();
        // visible() attaches the window, so mapRow and the later view search see the rows.
        ActivityMapSelector3 screen = Robolectric.buildActivity(ActivityMapSelector3.class, new Intent(app, ActivityMapSelector3.class)).setup().visible().get();
        assertNotNull(MapsScreens.mapRow(screen, "Local ortho"));
        // On this page, option 0 opens the dialog whose positive button removes the layer.
        MapsScreens.mapOption(screen, "Local ortho", 0);
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        // Polls until the layer leaves the list; one more idle lets the screen redraw.
        for (int i = 0; i < 50 && listed(app, "Local ortho"); i++) idle();
        idle();

        assertFalse(listed(app, "Local ortho"));
        // The row must be gone from the view tree as well as from the sources.
        assertNull(ActivityMapSelector3Test.find(screen.getWindow().getDecorView(), "Local ortho"));
    }
}
