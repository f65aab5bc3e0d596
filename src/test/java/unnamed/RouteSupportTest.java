/*
 * Builds a GraphHopper graph from a four-node OSM square with a DOM-based DataReader and routes a
 * car across it through TrackRouteRequest. importGraph writes the XML, imports it with contraction
 * hierarchies for the car encoder only, and returns the graph directory. readProfileOffMain reads
 * that directory's profile on a separate thread. The tests save the profile and set the routing
 * directory, then check the route's length and end point. They also check the code and null
 * results for a directory that does not exist.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.graphhopper.GraphHopper;
import com.graphhopper.reader.DataReader;
import com.graphhopper.reader.ReaderWay;
import com.graphhopper.reader.dem.ElevationProvider;
import com.graphhopper.routing.util.EncodingManager;
import com.graphhopper.storage.GraphHopperStorage;
import com.graphhopper.util.DistanceCalcEarth;
import com.obdera.oruxmaps.Aplicacion;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/** Offline routing: a graph imported from a small OSM file, then routed through TrackRouteRequest. */
@RunWith(RobolectricTestRunner.class)
public class RouteSupportTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Kept in a field so the callback stays reachable for the whole test while the request runs.
     */
    Router.RouteCallback callback;

    // A square of residential streets A-B-C-D-A with a footway A-C across it.
    static final String OSM = "<osm version='0.6'>"
            + "<node id='1' lat='40.000' lon='-3.000'/><node id='2' lat='40.000' lon='-2.990'/>"
            + "<node id='3' lat='40.008' lon='-2.990'/><node id='4' lat='40.008' lon='-3.000'/>"
            + "<way id='10'><nd ref='1'/><nd ref='2'/><nd ref='3'/><nd ref='4'/><nd ref='1'/><tag k='highway' v='residential'/></way>"
            + "<way id='11'><nd ref='1'/><nd ref='3'/><tag k='highway' v='footway'/></way></osm>";

    /** Reads nodes and ways of a plain OSM XML file into the graph. */
    static class OsmXmlReader implements DataReader {
        /**
         * The reader fills g; setFile must be called before readGraph.
         */
        final GraphHopperStorage g; File file;
        OsmXmlReader(GraphHopperStorage g) { this.g = g; }
        public DataReader setFile(File f) { file = f; return this; }
        /**
         * Elevation, threads and simplification are not used by this reader, so these setters only
         * return the reader.
         */
        public DataReader setElevationProvider(ElevationProvider e) { return this; }
        public DataReader setWorkerThreads(int n) { return this; }
        public DataReader setWayPointMaxDistance(double d) { return this; }
        public DataReader setSmoothElevation(boolean b) { return this; }
        public Date getDataDate() { return null; }
        public void readGraph() {
            try {
                // Allocates the storage with a small initial size before any node is set.
                g.create(100);
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
                Map<String, Integer> ids = new HashMap<>();
                List<double[]> coords = new ArrayList<>();
                NodeList nodes = doc.getElementsByTagName("node");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Element n = (Element) nodes.item(i);
                    double lat = Double.parseDouble(n.getAttribute("lat")), lon = Double.parseDouble(n.getAttribute("lon"));
                    // A node's graph index is its position in document order: ids 1 to 4 become 0
                    // to 3.
                    g.getNodeAccess().setNode(i, lat, lon);
                    // Maps each OSM id string to its graph index, so the nd refs of ways can be
                    // resolved.
                    ids.put(n.getAttribute("id"), i);
                    coords.add(new double[]{lat, lon});
                }
                NodeList ways = doc.getElementsByTagName("way");
                EncodingManager em = g.getEncodingManager();
                for (int i = 0; i < ways.getLength(); i++) {
                    Element w = (Element) ways.item(i);
                    ReaderWay way = new ReaderWay(Long.parseLong(w.getAttribute("id")));
                    NodeList tags = w.getElementsByTagName("tag");
                    for (int t = 0; t < tags.getLength(); t++)
                        way.setTag(((Element) tags.item(t)).getAttribute("k"), ((Element) tags.item(t)).getAttribute("v"));
                    // The encoding manager turns the way's tags into edge flags, and only these
                    // flags tell the car encoder whether it may use the way.
                    long flags = em.handleWayTags(way, em.acceptWay(way), 0);
                    NodeList nds = w.getElementsByTagName("nd");
                    // Each pair of consecutive refs becomes one edge: way 10 (1, 2, 3, 4, 1) gives
                    // four edges, and way 11 gives one.
                    for (int k = 1; k < nds.getLength(); k++) {
                        int a = ids.get(((Element) nds.item(k - 1)).getAttribute("ref")), b = ids.get(((Element) nds.item(k)).getAttribute("ref"));
                        // Edge length is the great-circle distance in metres between the two
                        // nodes.
                        double d = new DistanceCalcEarth().calcDist(coords.get(a)[0], coords.get(a)[1], coords.get(b)[0], coords.get(b)[1]);
                        g.edge(a, b).setDistance(d).setFlags(flags).setName("way" + w.getAttribute("id"));
                    }
                }
            } catch (Exception e) {
                // DataReader.readGraph declares no checked exception, so parse errors are rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }
    }

    static File importGraph(TemporaryFolder tmp) throws Exception {
        File osm = tmp.newFile("square.osm");
        Files.write(osm.toPath(), OSM.getBytes("UTF-8"));
        File dir = tmp.newFolder("graph");
        // Overrides only the reader factory; the rest of the import is GraphHopper's own.
        GraphHopper hopper = new GraphHopper() {
            @Override
            protected DataReader createReader(GraphHopperStorage g) {
                // initDataReader passes the hopper's settings through the setters above before
                // reading.
                return initDataReader(new OsmXmlReader(g));
            }
        }.forMobile();
        hopper.setGraphHopperLocation(dir.getAbsolutePath());
        hopper.setDataReaderFile(osm.getAbsolutePath());
        // Only the car encoder is built, which is why the profile reads back "car".
        hopper.setEncodingManager(new EncodingManager("car"));
        hopper.setCHEnabled(true);
        // The directory is new and empty, so this always imports rather than loads; closing
        // afterwards writes the graph out for the tests to load.
        hopper.importOrLoad();
        hopper.close();
        return dir;
    }

    static Waypoint wpt(double lat, double lon) {
        // Waypoint takes longitude before latitude, the reverse of this helper's parameters.
        return new Waypoint(null, 0, 0, lon, lat, 0f, null, 1, "", "");
    }

    @Test
    public void carRouteOnImportedGraphGoesRoundTheSquare() throws Exception {
        File dir = importGraph(tmp);
        // The profile of the graph directory, as the storage settings read it after a download.
        RouteSupport.RouteSettings profile = readProfileOffMain(dir);
        assertEquals("car", profile.vehicles);
        assertEquals("fastest", profile.weightings);
        RouteSupport.saveSettings(profile);
        Aplicacion.instance.settings.routingDir = dir.getAbsolutePath();

        // One-element arrays let the callback lambda write results the test reads afterwards.
        Track[] result = new Track[1];
        String[] error = new String[1];
        boolean[] done = new boolean[1];
        // The request holds its callback weakly, as the planner screen holds it strongly.
        callback = (track, err) -> { result[0] = track; error[0] = err; done[0] = true; };
        new TrackRouteRequest().calculate(Arrays.asList(wpt(40.0001, -2.9999), wpt(40.0079, -2.9901)), callback, false, "car", "fastest");
        // Waits up to 400 rounds of 25 ms, about 10 s, running main-looper tasks so the callback
        // can be delivered.
        for (int i = 0; i < 400 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done[0]);
        assertNull(error[0], error[0]);
        // The footway is closed to cars: the route takes two sides of the square (about 1720 m),
        // not the 1230 m diagonal.
        assertEquals(1722, result[0].totalDistance, 25);
        GeoPoint last = result[0].getLastPoint();
        assertEquals(40.0079, last.latitude, 2e-4);
        assertEquals(-2.99, last.longitude, 2e-4);
    }

    /**
     * Calls readProfile on a fresh thread and joins it, so the read never runs on the test's main
     * thread; join also makes the thread's write to the array visible here.
     */
    static RouteSupport.RouteSettings readProfileOffMain(File dir) throws Exception {
        RouteSupport.RouteSettings[] out = new RouteSupport.RouteSettings[1];
        Thread t = new Thread(() -> out[0] = RouteSupport.readProfile(dir.getAbsolutePath()));
        t.start();
        t.join();
        return out[0];
    }

    @Test
    public void missingGraphDirectoryIsReported() throws Exception {
        Aplicacion.instance.settings.routingDir = new File(tmp.getRoot(), "none").getAbsolutePath();
        Object[] got = new Object[3];
        // The asserts run right after this call, so the callback must already have run by the time
        // computeRoute returns.
        RouteSupport.computeRoute((route, code, msg) -> { got[0] = route; got[1] = code; got[2] = msg; },
                Arrays.asList(wpt(40, -3), wpt(40.008, -2.99)), "car", "fastest");
        assertNull(got[0]);
        // Code 1 comes with a null route when the graph directory is missing.
        assertEquals(1, got[1]);
        // readProfile gives null for a directory that does not exist.
        assertNull(readProfileOffMain(new File(tmp.getRoot(), "none")));
    }
}
