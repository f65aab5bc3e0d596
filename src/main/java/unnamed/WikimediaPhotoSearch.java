/*
 * Searches Wikimedia Commons for geotagged files within 500 m of a fixed centre and turns them
 * into photo waypoints on this track. load builds the geosearch URL, fetches the JSON with OkHttp
 * and parses each page with GPS metadata into a PhotoEntry with its distance to the centre. It
 * sorts the entries by that distance and skips pages already shown on other overlay tracks,
 * matched by page id. It keeps at most 10 of them as GeoPhoto waypoints and notifies listeners on
 * the main thread. If nothing is found, publishResults removes the track from the overlay instead,
 * and the cancelled flag is checked before the request, after the response and before the
 * waypoints are built.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.Request;

public class WikimediaPhotoSearch extends TrackableRoute {

    /**
     * One geolocated Commons file from the response. Latitude, longitude and distance are set
     * after construction, and distance is the sort key.
     */
    public static class PhotoEntry {
        public String title;
        public String imageUrl;
        public String thumbUrl;
        public long pageId;
        public double longitude;
        public double latitude;
        public double distance;

        /**
         * The thumbnail URL is the fourth argument, after the full image URL.
         */
        public PhotoEntry(long pageId,String title, String imageUrl, String thmbUrl) {
            this.title = title;
            this.imageUrl = imageUrl;
            this.thumbUrl = thmbUrl;
            this.pageId = pageId;
        }
    }

    /**
     * The search centre is taken only from these coordinates, because setRegion ignores map region
     * updates.
     */
    public WikimediaPhotoSearch(String name, String username, RefreshTrigger refreshTrigger, RefreshPolicy refreshPolicy, String serverUrl, long refreshTime, long retryTime, double dLat, double dLon) {
        super(name, username, refreshTrigger, refreshPolicy, serverUrl, refreshTime, retryTime);
        centerLat = dLat;
        centerLon = dLon;
    }

    @Override
    public void setRegion(double lat, double lon, LatLonBounds bounds) {
    }

    @Override
    public void load() {
        // A track cancelled before loading makes no request and publishes nothing.
        if (cancelled) {
            return;
        }
        // Coordinates are formatted with Locale.US and four decimals so the separator is a dot on
        // any device locale; for example 40.416775 becomes 40.4168. Namespace 6 limits results to
        // files, and the result count comes from the photoLimit setting.
        String urlString = "https://commons.wikimedia.org/w/api.php?format=json&action=query&generator=geosearch&ggsprimary=all&ggsnamespace=6&ggsradius=500&ggscoord={lat}|{lon}&ggslimit={limit}&prop=imageinfo&iilimit=1&iiprop=url|extmetadata&iiurlwidth=200&iiurlheight=200".replace("{lat}", String.format(Locale.US, "%.4f", centerLat)).replace("{lon}", String.format(Locale.US, "%.4f", centerLon)).replace("{limit}", Aplicacion.instance.settings.photoLimit);
        List<PhotoEntry> photos = new ArrayList<>();
        OkHttpClient client = HttpRequests.createClient(urlString, 10000L, 120000L, null, null);

        Request request;
        // If the request cannot be built, the no-photo toast is shown and load returns without
        // publishing or notifying.
        try {
            request = HttpRequests.buildGetRequest(urlString, null, null);
        } catch (Exception e) {
            Aplicacion.instance.showToastResourceOnMain(R.string.no_pic_place, 0, 3);
            return;
        }
        // Try-with-resources closes the response even when reading or parsing throws.
        try (Response response = client.newCall(request).execute()) {
            // A cancel arriving during the request leaves the body unread and the list empty.
            if (!cancelled && response.isSuccessful() && response.body() != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream()));
                StringBuilder jsonStringBuilder = new StringBuilder();
                String line;
                // Lines are joined without separators, which JSON tolerates because newlines
                // inside its strings are escaped.
                while ((line = reader.readLine()) != null) {
                    jsonStringBuilder.append(line);
                }

                JSONObject jsonObject = new JSONObject(jsonStringBuilder.toString());
                JSONObject queryObject = jsonObject.optJSONObject("query");
                if (queryObject != null) {
                    JSONObject pagesObject = queryObject.optJSONObject("pages");
                    if (pagesObject != null) {
                        // Keys are page ids. A key that is not numeric makes parseLong throw, and
                        // the inner catch drops that entry.
                        Iterator<String> keys = pagesObject.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            JSONObject pageObject = pagesObject.optJSONObject(key);
                            if (pageObject == null) continue;

                            String title = pageObject.optString("title");
                            JSONArray imageInfoArray = pageObject.optJSONArray("imageinfo");
                            if (imageInfoArray != null && imageInfoArray.length() > 0) {
                                JSONObject imageInfoObject = imageInfoArray.getJSONObject(0);
                                if (imageInfoObject != null) {
                                    // getString throws when thumburl or url is missing. The outer
                                    // catch takes that exception and ends parsing, so only entries
                                    // added before it are kept.
                                    String thumbUrl = imageInfoObject.getString("thumburl");
                                    String imageUrl = imageInfoObject.getString("url");
                                    JSONObject extMetadata = imageInfoObject.optJSONObject("extmetadata");
                                    if (extMetadata != null) {
                                        // Only pages whose extmetadata has both GPSLatitude and
                                        // GPSLongitude objects become entries, with their value
                                        // strings parsed as doubles.
                                        JSONObject latObject = extMetadata.optJSONObject("GPSLatitude");
                                        JSONObject lonObject = extMetadata.optJSONObject("GPSLongitude");
                                        if (latObject != null && lonObject != null) {
                                            try {
                                                double lat = Double.parseDouble(latObject.getString("value"));
                                                double lon = Double.parseDouble(lonObject.getString("value"));
                                                PhotoEntry photo = new PhotoEntry(Long.parseLong(key),title, imageUrl, thumbUrl);
                                                photo.latitude = lat;
                                                photo.longitude = lon;
                                                photo.distance = GeoMath.haversineDistance(lat, lon, centerLat, centerLon);
                                                photos.add(photo);
                                            } catch (Exception e2) {
                                                // Ignora coordenadas inválidas
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Ignora errores de red/parseo, mostrará "no hay fotos"
        }

        // A cancel during parsing drops all results without a toast or publish.
        if (cancelled) {
            return;
        }

        // With no photos, publishResults is posted with no delay, so the track is removed from the
        // overlay rather than left empty.
        if (photos.isEmpty()) {
            Aplicacion.instance.showToastResourceOnMain(R.string.no_pic_place, 0, 3);
            Aplicacion.instance.postDelayed(this::publishResults, 0L);
            return;
        }

        // Ascending distance, nearest first.
        Collections.sort(photos, (a, b) -> compareByDistance(a, b));
        List<Waypoint> geoPhotos = new ArrayList<>();
        List<Track> existingTracks = OverlayLayer.getInstance().getTracks();
        int added = 0;

        for (PhotoEntry photo : photos) {
            // A coordinate of exactly 0.0 on either axis excludes the entry, including real points
            // on the equator or prime meridian.
            if (photo.latitude == 0.0 || photo.longitude == 0.0) {
                continue;
            }

            // Skip photos already shown on any other loaded track
            boolean duplicate = false;
            // The tag set below holds the PhotoEntry, so pageId matches photos already on any
            // other track the overlay holds.
            for (Track existingTrack : existingTracks) {
                // This track is skipped because its own waypoints are about to be replaced, so its
                // old photos must not block reloading them.
                if (existingTrack == this) {
                    continue;
                }
                for (Waypoint existingWaypoint : existingTrack.getWaypoints()) {
                    if (existingWaypoint instanceof GeoPhoto) {
                        Object anchor = ((GeoPhoto) existingWaypoint).tag;
                        if (anchor instanceof PhotoEntry && ((PhotoEntry) anchor).pageId == photo.pageId) {
                            duplicate = true;
                            break;
                        }
                    }
                }
                if (duplicate) {
                    break;
                }
            }

            if (duplicate) {
                continue;
            }

            GeoPhoto geoPhoto = new GeoPhoto(this, 0, 0, photo.longitude, photo.latitude, 0.0f, null, 3, photo.title, "");
            // Two MediaOpener overlays are attached, the thumbnail first and the full image
            // second.
            geoPhoto.addOverlay(new MediaOpener(MediaOpener.MediaType.IMAGEN, photo.thumbUrl, 0));
            geoPhoto.tag = photo;
            geoPhoto.addOverlay(new MediaOpener(MediaOpener.MediaType.IMAGEN, photo.imageUrl, 0));
            // Inserting at index 0 reverses the sorted order. Distances 50, 120 and 300 end up as
            // 300, 120, 50, with the nearest last.
            geoPhotos.add(0, geoPhoto);
            added++;
            // Stops after 10 waypoints whatever limit the URL asked for. Duplicates and
            // zero-coordinate entries do not count toward it.
            if (added == 10) {
                break;
            }
        }

        // Waypoints are replaced on the loading thread, while listeners are notified on the main
        // thread.
        setWaypoints(geoPhotos);
        Aplicacion.instance.runOnMainThread(this::notifyListeners);
    }

    /**
     * Removes this track from the overlay layer and posts a SERVICIO message on the event bus.
     * Within load it runs only when no photo was found.
     */
    public final void publishResults() {
        List<Track> tracks = new ArrayList<>();
        tracks.add(this);
        OverlayLayer.getInstance().removeTracks(tracks);
        Aplicacion.instance.eventBus.post(new TypedMessage(TypedMessage.MessageType.SERVICIO));
    }

    /**
     * Orders entries by ascending distance to the search centre.
     */
    public static int compareByDistance(PhotoEntry a, PhotoEntry b) {
        return Double.compare(a.distance, b.distance);
    }
}
