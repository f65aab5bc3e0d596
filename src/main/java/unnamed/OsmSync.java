/*
 * Moves point data between waypoints and OpenStreetMap. downloadNodes fetches an XML response,
 * often an Overpass query built with OverpassQuery, and turns each node into a TrackRecord through
 * buildNode. syncWithOsm, deleteFromOsm and uploadToOsm each load a stored token, build an
 * OsmClient and fetch the server copies of waypoints with positive ids. They then refresh, delete
 * or upload, keeping OSM id, version, edit date and chunks on each TrackRecord. Changed waypoints
 * are saved with TrackRepository. Every waypoint passed in must be a TrackRecord, and every
 * outcome is reported as a user message.
 */
package unnamed;

import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.TokenStore;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OsmSync {
    /** OSM API address; tests point it at a local server. */
    public static String API_URL = "https://api.openstreetmap.org/api/0.6/";
    /** Default of the "overpass_url" setting, the Overpass API address (ends with "?data="). */
    public static final String OVERPASS_URL = "https://overpass-api.de/api/interpreter?data=";


    /**
     * Selects the token tag and API address in the sync, delete and upload methods; returning
     * false picks the regular tag and API_URL.
     */
    public final boolean isTestMode() {
        return false;
    }

    /**
     * On a request build failure the user sees an error toast and gets an empty list. An
     * unsuccessful or bodyless response gives an empty list with no message.
     */
    public List<Waypoint> downloadNodes(String url, long n, boolean debug, Waypoint.OVERLAY markerType) {
        List<Waypoint> nodes = new ArrayList<>();
        File temp = null;
        final okhttp3.OkHttpClient client = HttpRequests.createClient(url, n, 120000, null, null);

        final okhttp3.Request request;
        try {
            request = HttpRequests.buildGetRequest(url, null, null);
        } catch (Exception e) {
            Aplicacion.instance.showToastResourceOnMain(R.string.error, Toast.LENGTH_SHORT, 3);
            return nodes;
        }
        InputStream is = null;
        try (okhttp3.Response response = client.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                is = response.body().byteStream();
                if (debug) {
                    // In debug mode the body is first copied to a file in the data directory, and
                    // parsing then reads that copy, because the copy consumes the body stream.
                    temp = new File(Aplicacion.instance.settings.dataDir, "OSM_" + System.currentTimeMillis() + ".osm");
                    StreamUtils.copyStreamToFile(is, temp.getAbsolutePath(), null, 0);
                    Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.new_file, temp.getName()), Toast.LENGTH_SHORT, 4);
                    is = new FileInputStream(temp);
                }

                // Only nodes are acted on; bounds, ways and relations are parsed and ignored.
                new OsmXmlParser(new MapDataSink() {

                    @Override
                    public void onBound(OsmBounds bounds) {

                    }

                    @Override
                    public void onNode(PositionHolder node) {
                        addReceivedNode(OsmSync.this, nodes, node, markerType);

                    }

                    @Override
                    public void onRelation(OsmRelation track) {

                    }

                    @Override
                    public void onWay(NodeContainer routes) {

                    }
                }, new ModelFactoryImpl()).parse(is);
            }
        } catch (Exception e) {
            // a failed download or parse returns the nodes read so far
        } finally {
            // Closes the stream actually parsed, which is the file copy in debug mode. The
            // response itself is closed by try-with-resources.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return nodes;
    }

    /**
     * Lets the anonymous sink reach buildNode on the enclosing instance.
     */
    public static void addReceivedNode(OsmSync osmSync, List<Waypoint> nodes, PositionHolder node, Waypoint.OVERLAY markerType) {
        osmSync.buildNode(nodes, node, markerType);
    }

    /**
     * Handles one upload response by finding the first waypoint whose id equals oldId. It writes
     * newId, or 0 when absent, and newVersion, or 1 when absent, stamps the edit date with now,
     * and queues the waypoint for saving. Example: a new waypoint with temporary id -55 and a
     * response of oldId -55, newId 123 ends with id 123.
     */
    public static void updateNode(List<Waypoint> nodes, List<Waypoint> cacheNodes, OsmResponse response) {
        for (Waypoint node : nodes) {
            if (response.oldId == ((TrackRecord) node).getId()) {
                ((TrackRecord) node).setId(response.newId != null ? response.newId : 0);
                ((TrackRecord) node).setVersion(response.newVersion != null ? response.newVersion : 1);
                ((TrackRecord) node).setEditDate( new Date().getTime());
                cacheNodes.add(node);
                break;
            }
        }
    }

    public void syncWithOsm(List<Waypoint> nodes) {
        // Chooses which stored token the OSM login was saved under.
        String osmTag = isTestMode() ? "OSM_TEST_STATS_PREFERENCES" : "OSM_STATS_PREFERENCES";

        try {
            TokenStore.StoredToken oauth = TokenStore.loadToken(Aplicacion.instance, osmTag);

            if (oauth != null) {
                // Same configuration in all three OSM methods: API address, a client name string,
                // and a bearer value built from the stored access token.
                final OsmApiConfig config = new OsmApiConfig(isTestMode() ? "https://master.apis.dev.openstreetmap.org/api/0.6/" : API_URL, "OruxMaps", new BearerToken(oauth.accessToken).toString());

                OsmClient osmClient = new OsmClient(config);

                List<Waypoint> updatedNodes = new ArrayList<>();
                List<Long> ids = new ArrayList<>();

                // Only positive ids are sent to the server; zero or negative ids belong to
                // waypoints never uploaded.
                for (Waypoint node : nodes) {
                    long id = ((TrackRecord) node).getId();
                    if (id > 0) {
                        ids.add(id);
                    }
                }

                if (!ids.isEmpty()) {
                    // One request fetches every known id, and each local waypoint is then matched
                    // against that list.
                    List<PositionHolder> remoteNodes = osmClient.fetchNodes(ids);
                    for (Waypoint localNode : nodes) {
                        boolean found = false;
                        long id = ((TrackRecord) localNode).getId();
                        for (PositionHolder remoteNode : remoteNodes) {
                            if (remoteNode.getId() == id) {
                                // A match overwrites local data with the server copy, replacing
                                // version, edit time, user id in chunks, all tags and position.
                                found = true;
                                ((TrackRecord) localNode).setVersion(remoteNode.getVersion());
                                ((TrackRecord) localNode).setEditDate(remoteNode.getTimestamp().toEpochMilli());
                                ((TrackRecord) localNode).setChunks(remoteNode.getUser().id);
                                ((TrackRecord) localNode).clearTags();
                                ((TrackRecord) localNode).addTagsFromMap(remoteNode.getTags());
                                localNode.latitude = remoteNode.getPosition().getLatitude();
                                localNode.longitude = remoteNode.getPosition().getLongitude();
                                updatedNodes.add(localNode);
                                break;
                            }
                        }
                        // A waypoint the server no longer returns loses all OSM metadata and is
                        // saved as local-only. Waypoints already at all zeros are not saved again.
                        if (!found && (((TrackRecord) localNode).getEditDate() != 0 || ((TrackRecord) localNode).getId() != 0 || ((TrackRecord) localNode).getChunks() != 0 || ((TrackRecord) localNode).getVersion() != 0)) {
                            ((TrackRecord) localNode).setEditDate( 0);
                            ((TrackRecord) localNode).setVersion( 0);
                            ((TrackRecord) localNode).setChunks(  0);
                            ((TrackRecord) localNode).setId( 0);
                            updatedNodes.add(localNode);
                        }
                    }
                }
                // Only changed waypoints are saved. A missing token gives the not_osm toast, and
                // any exception gives err_osm with the exception message or an empty string.
                TrackRepository.saveAll(updatedNodes);
                Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.sync_ok), Toast.LENGTH_LONG, 4);
            } else {
                Aplicacion.instance.showToastResourceOnMain(R.string.not_osm, Toast.LENGTH_LONG, 2);
            }
        } catch (Exception e) {
            Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.err_osm, e.getMessage() != null ? e.getMessage() : ""), Toast.LENGTH_LONG, 3);
        }
    }

    public void deleteFromOsm(List<Waypoint> nodes, String comment) {
        String osmTag = isTestMode() ? "OSM_TEST_STATS_PREFERENCES" : "OSM_STATS_PREFERENCES";

        try {
            TokenStore.StoredToken oauth = TokenStore.loadToken(Aplicacion.instance, osmTag);

            if (oauth != null) {
                final OsmApiConfig config = new OsmApiConfig(isTestMode() ? "https://master.apis.dev.openstreetmap.org/api/0.6/" : API_URL, "OruxMaps", new BearerToken(oauth.accessToken).toString());

                OsmClient osmClient = new OsmClient(config);

                List<CacheEntry> osmNodes = new ArrayList<>();
                List<Long> ids = new ArrayList<>();
                List<Waypoint> updatedNodes = new ArrayList<>();

                for (Waypoint node : nodes) {
                    // Ids that are not positive become -33 and are then dropped by the check
                    // below, so only waypoints known on the server are queried.
                    long id = ((TrackRecord) node).getId() > 0 ? ((TrackRecord) node).getId() : -33L;
                    if (id > 0) {
                        ids.add(id);
                    }
                }

                if (!ids.isEmpty()) {
                    List<PositionHolder> remoteNodes = osmClient.fetchNodes(ids);
                    // Builds a read-only delete entry for each server node that has a local match.
                    // The entry carries the server's current version and the local position,
                    // without tags.
                    for (PositionHolder remoteNode : remoteNodes) {
                        for (Waypoint localNode : nodes) {
                            long id = ((TrackRecord) localNode).getId();
                            if (remoteNode.getId() == id) {
                                OsmPosition pos = new OsmPosition(localNode.latitude, localNode.longitude);
                                int ver = remoteNode.getVersion();
                                CacheEntry cacheEntry = new PositionedNode(id, ver, pos, null);
                                cacheEntry.setReadOnly(true);
                                osmNodes.add(cacheEntry);
                                break;
                            }
                        }
                    }
                    if (!osmNodes.isEmpty()) {
                        osmClient.uploadChanges(comment, null, osmNodes, null);
                    }
                }
                //Clean all osm data
                for (Waypoint n : nodes) {
                    // Runs after any upload, even when no id matched. Every waypoint still
                    // carrying metadata is reset and saved, but a thrown exception skips this step
                    // through the catch.
                    if (((TrackRecord) n).getId() > 0 || ((TrackRecord) n).getVersion() > 0 || ((TrackRecord) n).getChunks() > 0 || ((TrackRecord) n).getEditDate() > 0) {
                        ((TrackRecord) n).setId(0);
                        ((TrackRecord) n).setVersion(0);
                        ((TrackRecord) n).setEditDate(0);
                        ((TrackRecord) n).setChunks(0);
                        updatedNodes.add(n);
                    }
                }
                TrackRepository.saveAll(updatedNodes);
                Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.delete_ok), Toast.LENGTH_LONG, 4);
            } else {
                Aplicacion.instance.showToastResourceOnMain(R.string.not_osm, Toast.LENGTH_LONG, 2);
            }
        } catch (Exception e) {
            Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.err_osm, e.getMessage() != null ? e.getMessage() : ""), Toast.LENGTH_LONG, 3);
        }
    }

    public void uploadToOsm(List<Waypoint> nodes, String comment) {
        String osmTag = isTestMode() ? "OSM_TEST_STATS_PREFERENCES" : "OSM_STATS_PREFERENCES";

        try {
            TokenStore.StoredToken oauth = TokenStore.loadToken(Aplicacion.instance, osmTag);

            if (oauth != null) {
                final OsmApiConfig config = new OsmApiConfig(isTestMode() ? "https://master.apis.dev.openstreetmap.org/api/0.6/" : API_URL, "OruxMaps", new BearerToken(oauth.accessToken).toString());

                OsmClient osmClient = new OsmClient(config);

                List<CacheEntry> osmNodes = new ArrayList<>();
                List<Long> ids = new ArrayList<>();
                int count = 0;
                int countMod = 0;
                // New waypoints get distinct negative ids counting down from -55, and these are
                // written onto the waypoints. updateNode can then match the server's reply to them
                // by oldId.
                long tempNodeId = -55;
                //If node is already uploaded, request the version.
                for (Waypoint node : nodes) {
                    // tempNodeId-- only runs in the chosen branch. Ids [10, 0, -3] give a query
                    // list of [10] and temporary ids -55 and -56 for the other two.
                    long id = ((TrackRecord) node).getId() > 0 ? ((TrackRecord) node).getId() : tempNodeId--;
                    if (id > 0) {
                        ids.add(id);
                    } else {
                        ((TrackRecord) node).setId(id);
                    }
                }

                if (!ids.isEmpty()) {
                    List<PositionHolder> remoteNodes = osmClient.fetchNodes(ids);
                    for (Waypoint localNode : nodes) {
                        boolean found = false;
                        for (PositionHolder remoteNode : remoteNodes) {
                            long id = ((TrackRecord) localNode).getId();
                            if (remoteNode.getId() == id) {
                                ((TrackRecord) localNode).setVersion(remoteNode.getVersion());
                                found = true;
                                break;
                            }
                        }
                        // A positive id the server did not return gets a fresh temporary id, so
                        // the waypoint is sent as a new node. Found ones take the server's
                        // version.
                        if (!found && ((TrackRecord) localNode).getId() > 0) {
                            ((TrackRecord) localNode).setId(tempNodeId--);
                        }
                    }
                }

                for (Waypoint localNode : nodes) {
                    long id = ((TrackRecord) localNode).getId();
                    //Existing nodes keep their version, new ones start at 1
                    int ver = id > 0 ? (int) ((TrackRecord) localNode).getVersion() : 1;
                    OsmPosition pos = new OsmPosition(localNode.latitude, localNode.longitude);
                    CacheEntry cacheEntry = new PositionedNode(id, ver, pos, ((TrackRecord) localNode).getTagMap());
                    osmNodes.add(cacheEntry);
                    // Positive ids count as modifications and are marked with setSkipValidation.
                    // Temporary ids count as creations and are marked with setForceInvalid.
                    if (id > 0) {
                        countMod++;
                        cacheEntry.setSkipValidation(true);
                    } else {
                        count++;
                        cacheEntry.setForceInvalid(true);
                    }
                }

                if (!osmNodes.isEmpty()) {
                    List<Waypoint> cacheNodes = new ArrayList<>(); // New nodes to cache
                    // The callback runs updateNode for each server response, so cacheNodes holds
                    // only waypoints the server reported back. Only those are saved, while
                    // unconfirmed ones keep their temporary ids in memory.
                    long osmId = osmClient.uploadChanges(comment, null, osmNodes, response -> updateNode(nodes, cacheNodes, (OsmResponse) response));

                    //store the changeset id on the uploaded waypoints
                    for (Waypoint n : cacheNodes) {
                        ((TrackRecord) n).setChunks( osmId);
                    }
                    TrackRepository.saveAll(cacheNodes);

                }
                // count and countMod give the entries sent as new and as modified, not the ones
                // the server confirmed.
                Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.stats_osm, count, countMod), Toast.LENGTH_LONG, 4);
            } else {
                Aplicacion.instance.showToastResourceOnMain(R.string.not_osm, Toast.LENGTH_LONG, 2);
            }
        } catch (Exception e) {
            Aplicacion.instance.postErrorMessage(Aplicacion.instance.getString(R.string.err_osm, e.getMessage() != null ? e.getMessage() : ""), Toast.LENGTH_LONG, 3);
        }
    }


    public final void buildNode(List<Waypoint> nodes, PositionHolder node, Waypoint.OVERLAY markerType) {

        // Altitude starts at 0 and is filled from the default elevation provider below, not from
        // the OSM node.
        TrackRecord p = new TrackRecord(null, 0, 0, node.getPosition().getLongitude(), node.getPosition().getLatitude(), 0, new Date(), 91, "", "");
        float alt = CompositeElevationProvider.getDefault().getElevation(p.latitude, p.longitude);
        // Only a positive elevation is kept. It is stored in the altitude field.
        if (alt > 0) p.altitude = alt;
        p.markerType = markerType;
        p.setId(node.getId());
        p.setVersion( node.getVersion());
        // A missing timestamp or user is stored as 0, the same value the other methods use for "no
        // OSM data".
        p.setEditDate( node.getTimestamp() != null ? node.getTimestamp().toEpochMilli() : 0);
        p.setChunks( node.getUser() != null ? node.getUser().id : 0);// store osm user
        if (node.getTags() != null)
            p.addTagsFromMap(node.getTags());
        nodes.add(p);
    }

    /**
     * Builds an Overpass node query from three parts: header settings, a filter chain, and an
     * output footer. toQueryString returns an empty string until a filter method has set
     * hasFilter. inArea and inBbox insert their clause at the front of filters, while byIds,
     * withTags and byUsers append. Example: inBbox(1,2,3,4) then withTags(["k=v"]) yields
     * "node(1.00000,2.00000,3.00000,4.00000)[k=v];out meta;" after the header.
     */
    public static class OverpassQuery {
        public final StringBuilder header = new StringBuilder();
        public final StringBuilder filters = new StringBuilder();
        public final StringBuilder footer = new StringBuilder();
        public boolean recurseWays;
        public String bbox;

        public boolean hasTags;
        public boolean hasUser;
        public boolean hasIds;
        public boolean hasBbox;
        public boolean hasArea;
        public boolean hasFilter;

        // timeout 180 secs, maxsize 20MB
        public OverpassQuery() {
            this(180, 20971520);
        }

        public OverpassQuery(int timeout, long maxsize) {
            // The address comes first, from the overpass_url setting defaulting to OVERPASS_URL,
            // so the query text follows its "?data=" as the request data.
            header.append(ProfileUtils.getDefaultPrefs().getString("overpass_url", OVERPASS_URL))
                    .append("[timeout:")
                    .append(timeout).append("]")
                    .append("[maxsize:")
                    .append(maxsize).append("]")
                    .append("[out:xml];");
            footer
                    .append(";out meta;");
        }

        public String toQueryString() {
            if (!hasFilter) return "";
            // With recursion and a spatial filter, the node result is named .nodes. Ways in the
            // same area or bbox are selected and their nodes stored as .waynodes, and the two sets
            // are combined in the "-" difference form.
            if (recurseWays && (hasBbox || hasArea))
                filters
                        .append("->.nodes;")
                        .append("way")
                        .append(hasArea ? "(area)" : "")
                        .append(hasBbox ? bbox : "")
                        .append(";node(w)->.waynodes;")
                        .append("(  .nodes->.nodes;  - .waynodes->.waynodes; )");

            return header + "node" + filters + footer;
        }

        public OverpassQuery recurse(boolean isRecurse) {
            recurseWays = isRecurse;
            return this;
        }

        public OverpassQuery inArea(String area) {
            if (area != null && area.length() != 0) {
                hasArea = true;
                hasFilter = true;
                // The area is looked up by exact name in the header, so the "(area)" filter below
                // can refer to it.
                header.append("area[name=\"").append(area).append("\"];");
                filters.insert(0, "(area)");
            }
            return this;
        }

        public OverpassQuery inBbox(double x1, double y1, double x2, double y2) {
            hasBbox = true;
            hasFilter = true;
            // Locale.US keeps a dot as the decimal separator on any device locale; values are
            // rounded to five decimals.
            bbox = String.format(Locale.US, "(%.5f,%.5f,%.5f,%.5f)", x1, y1, x2, y2);
            filters.insert(0, bbox);
            return this;
        }

        public OverpassQuery byIds(Long ids[]) {
            // Example: ids [1, 2] give "(id:1,2)".
            String array = Stream.of(ids).map(String::valueOf).collect(Collectors.joining(",", "(id:", ")"));
            filters.append(array);
            hasFilter = true;
            hasIds = true;
            return this;
        }

        public OverpassQuery withTags(List<String> tags) {
            // Example: ["a=b", "c"] gives "[a=b][c]"; an empty list gives "[]".
            String filtersClause = tags.stream().collect(Collectors.joining("][", "[", "]"));
            filters.append(filtersClause);
            hasTags = true;
            hasFilter = true;
            return this;
        }

        public OverpassQuery byUsers(String[] users) {
            // Names are trimmed before joining: [" u1", "u2 "] gives "(user:u1,u2)".
            String array = Stream.of(users).map(String::trim).collect(Collectors.joining(",", "(user:", ")"));
            filters.append(array);
            hasFilter = true;
            hasUser = true;
            return this;
        }

    }

}
