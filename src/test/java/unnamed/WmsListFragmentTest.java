/*
 * Takes a WMS layer through its full life with a local HttpServer. Every /wms request gets a
 * capabilities document rewritten so that GetMap points at the server itself. The creation screen
 * saves a layer from it, and the map selector's WMS page lists it. One test deletes the layer from
 * its row's options and confirms; the other edits it under a new name and checks that the old name
 * is gone. The server field is shared between wmsPage, which starts it, and the @After hook, which
 * stops it.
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
import com.obdera.oruxmaps.actividades.ActivityWmsCreation2;
import com.obdera.oruxmaps.actividades.ActivityWmsCreation2Test;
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
public class WmsListFragmentTest {

    private HttpServer server;

    @After
    public void stop() {
        // Null when a test failed before the server was created; a delay of 0 stops it at once.
        if (server != null) server.stop(0);
    }

    /**
     * Matches by substring on each WMS source's name and stops at the first hit.
     */
    private static boolean listed(Aplicacion app, String name) {
        for (Object m : app.logger.getWmsSources()) if (((MapSource) m).getName().contains(name)) return true;
        return false;
    }

    /** Saves a layer of the local server's WMS under that name through the creation screen. */
    private ActivityWmsCreation2 create(Aplicacion app, Intent intent, String name) throws Exception {
        ActivityWmsCreation2 create = Robolectric.buildActivity(ActivityWmsCreation2.class, intent).setup().get();
        // An intent with no idWms (default -1) is a new layer, so the URL is typed and confirmed;
        // an intent with a non-negative idWms skips that step.
        if (intent.getLongExtra("idWms", -1) < 0) {
            ((EditText) create.findViewById(R.id.Et_url)).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/wms");
            create.findViewById(R.id.Bt_ok_url).performClick();
        }
        // Polls up to 100 idle rounds for the capabilities to be read; if layerNames is still
        // null, the next line throws.
        for (int i = 0; i < 100 && create.layerNames == null; i++) idle();
        boolean[] roads = new boolean[create.layerNames.length];
        // Selects only the second-to-last layer; with four layers that is index 2.
        roads[roads.length - 2] = true;
        create.onLayersSelected(null, roads);
        ((EditText) create.findViewById(R.id.Et_name)).setText(name);
        ((EditText) create.findViewById(R.id.Et_minz)).setText("1");
        ((EditText) create.findViewById(R.id.Et_maxz)).setText("15");
        // Chooses the menu item with id 2; the loop below then waits up to 50 idle rounds for the
        // screen to finish.
        create.onOptionsItemSelected(new RoboMenuItem(2));
        for (int i = 0; i < 50 && !create.isFinishing(); i++) idle();
        return create;
    }

    private ActivityMapSelector3 wmsPage(Aplicacion app) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress() wherever a
        // URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // the layer's GetMap address is this server's
        byte[] body = ActivityWmsCreation2Test.CAPABILITIES.replace("http://127.0.0.1/wms?",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/wms?").getBytes(StandardCharsets.UTF_8);
        // Every request gets the same body with its exact length, whatever the query string.
        server.createContext("/wms", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        create(app, new Intent(app, ActivityWmsCreation2.class), "Local roads");
        assertTrue(listed(app, "Local roads"));
        // the selector's WMS page
        ProfileUtils.getProfilePrefs(app.settings.profileName).edit().putInt("__l_m_sel", 3).commit();
        // visible() attaches the window, so the rows exist for mapRow and the view search later
        // on.
        ActivityMapSelector3 screen = Robolectric.buildActivity(ActivityMapSelector3.class, new Intent(app, ActivityMapSelector3.class)).setup().visible().get();
        assertNotNull(MapsScreens.mapRow(screen, "Local roads"));
        return screen;
    }

    @Test
    public void aWmsLayerSavedByTheCreationScreenIsListedAndDeletedFromItsOptions() throws Exception {
        Aplicacion app = MapsScreens.started();
        ActivityMapSelector3 screen = wmsPage(app);
        // Option 1 on the row opens a dialog; clicking its positive button confirms the deletion.
        MapsScreens.mapOption(screen, "Local roads", 1);
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        // Polls until the layer leaves the source list; the extra idle lets the screen refresh its
        // rows afterwards.
        for (int i = 0; i < 50 && listed(app, "Local roads"); i++) idle();
        idle();

        assertFalse(listed(app, "Local roads"));
        // The name must be gone from the view tree too, not only from the list of sources.
        assertNull(ActivityMapSelector3Test.find(screen.getWindow().getDecorView(), "Local roads"));
    }

    @Test
    public void aWmsLayerEditedFromItsOptionsIsSavedInItsPlace() throws Exception {
        Aplicacion app = MapsScreens.started();
        ActivityMapSelector3 screen = wmsPage(app);
        // Option 2 starts another screen; next() returns the intent it was started with.
        MapsScreens.mapOption(screen, "Local roads", 2);
        Intent edit = MapsScreens.next(screen);
        assertTrue(edit.getBooleanExtra("modo", false));

        // Reuses the creation flow on the edit intent, saving the same layer under a new name.
        ActivityWmsCreation2 editor = create(app, edit, "Local streets");
        assertTrue(editor.isFinishing());
        assertTrue(listed(app, "Local streets"));
        // The old name must be gone, so the edit replaced the layer instead of adding a second
        // one.
        assertFalse(listed(app, "Local roads"));
    }
}
