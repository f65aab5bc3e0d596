/*
 * Keeps a track's waypoints and segments in step with a remote KML or KMZ source. setRegion stores
 * the map area. load then fills the bounding-box and query placeholders into the URL, fetches it
 * with OkHttp, parses the reply and replaces the contents. After that it tells the listeners on
 * the main thread. cancel empties the listener list and makes later loads and notifications return
 * early. The list is guarded by the object's lock.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.Request;

@SuppressWarnings({"WeakerAccess", "unused", "ResultOfMethodCallIgnored"})
public class TrackableRoute extends Track {
	public enum RefreshPolicy {
		onChange, onInterval, onExpire
	}

	public enum RefreshTrigger {
		never, onStop, onRequest, onRegion
	}

	public final String baseUrl;
	public final String template;
	public final String queryParams;
	public final RefreshTrigger trigger;
	public final RefreshPolicy refreshPolicy;
	public final long intervalMs;
	public final long expireMs;
	public final List<UpdateListener> listeners = new ArrayList<>();
	public boolean cancelled;
	// The KMZ behind the current contents: their icons and images are read from it as jar paths.
	private File kmzFile;
	public LatLonBounds region = new LatLonBounds();
	public double centerLat;
	public double centerLon;

	public TrackableRoute(String base, String template, RefreshTrigger trigger, RefreshPolicy rp, String extra, long interval, long expire) {
		this.baseUrl = base;
		this.trigger = trigger;
		this.refreshPolicy = rp;
		this.queryParams = extra;
		// Floors apply here: an interval of 500 becomes 2000 ms, and an expiry of 3000 becomes
		// 10000 ms.
		this.intervalMs = Math.max(2000, interval);
		this.expireMs = Math.max(10000, expire);
		// An onStop trigger with no template gets a default bounding-box query, so load still
		// sends the current region.
		if (trigger == RefreshTrigger.onStop && template == null) {
			this.template = "BBOX=[bboxWest],[bboxSouth],[bboxEast],[bboxNorth]";
		} else {
			this.template = template;
		}
	}

	synchronized public void cancel() {
		listeners.clear();
		cancelled = true;
	}

	public void load() {
		if (cancelled) return;
		String url = baseUrl;
		if (template != null) {
			String sw = String.format(Locale.US, "%.4f", region.getWest());
			String se = String.format(Locale.US, "%.4f", region.getEast());
			String ne = String.format(Locale.US, "%.4f", region.getNorth());
			String nw = String.format(Locale.US, "%.4f", region.getSouth());
			// sw holds the west edge and nw the south edge. Each edge is written with four
			// decimals, so a west of 2.5 fills [bboxWest] with 2.5000.
			String cl = template.replace("[bboxWest]", sw).replace("[bboxSouth]", nw).replace("[bboxEast]", se).replace("[bboxNorth]", ne);
			url = UrlUtils.appendQuery(url, cl);
		}
		if (queryParams != null) {
			// Replacement is literal. Every occurrence of these words anywhere in queryParams is
			// substituted, including inside longer words.
			String parameters = queryParams.replace("clientVersion", Aplicacion.instance.settings.appVersion)
					.replace("kmlVersion", "2.2")
					.replace("clientName", Aplicacion.instance.getString(R.string.app_name))
					.replace("language", Locale.getDefault().getLanguage());
			url = UrlUtils.appendQuery(url, parameters);
		}
		OkHttpClient client = HttpRequests.createClient(url, 10000L, 120000L, null, null);
		Request req;
		try {
			req = HttpRequests.buildGetRequest(url, null, null);
		} catch (Exception ex) {
			Aplicacion.instance.showToastResourceOnMain(R.string.error, 0, 3);
			return;
		}
		Track parsed = null;
		File kmz = null;
		// try-with-resources closes the response on every path, including the early exits and the
		// IOException.
		try (Response r = client.newCall(req).execute()) {
			if (!cancelled && r.isSuccessful()) {
				if (r.body() != null) {
					String contentType = r.header("Content-Type");
					if (contentType == null) {
						contentType = r.header("Content-Disposition");
					}
					// The Content-Type header, or Content-Disposition if that is missing, decides
					// the format. Any value containing "kmz" is saved to a timestamped temp file
					// and parsed from there. Otherwise the body streams straight into the KML
					// parser.
					boolean isKmz = contentType != null && contentType.contains("kmz");
					if (!isKmz) {
						KmlTrackParser parser = new KmlTrackParser();
						parsed = parser.parseFile(null, r.body().byteStream());
					} else {
						File f = kmz = new File(Aplicacion.instance.getTempDir(), "KMZ_" + System.currentTimeMillis() + ".kmz");
						FileUtils.copyStreamToFile(r.body().byteStream(), f.getAbsolutePath(), null, 0L);
						try (InputStream is = new FileInputStream(f)) {
							KmlTrackParser parser = new KmlTrackParser();
							parsed = parser.parseKmz(f.getAbsolutePath(), is);
						} catch (Exception e) {
							// unreadable KMZ: nothing is loaded
						}
					}
					// cancelled is checked again because cancel can run while the download and
					// parse are still in progress.
					if (!cancelled && parsed != null) {
						// Only the KMZ of the contents now shown is kept.
						if (kmzFile != null) kmzFile.delete();
						kmzFile = kmz;
						// Clearing the local keeps the delete after the try from removing the file
						// just adopted.
						kmz = null;
						setWaypoints(parsed.getWaypoints());
						setSegments(parsed.getSegments());
						Aplicacion.instance.runOnMainThread(this::notifyListeners);
					}
				}
			}
		} catch (IOException e) {
			// request failed: nothing is loaded
		}
		// Removes a downloaded KMZ that was not adopted: its parse failed, returned nothing, or
		// the route was cancelled.
		if (kmz != null) kmz.delete();
	}

	public boolean isRefreshOnChange() {
		// onChange counts only when there is a non-empty template, since without one the URL does
		// not depend on the region.
		if (refreshPolicy == RefreshPolicy.onChange && template != null && !template.isEmpty()) {
			return true;
		}
		return false;
	}

	public void notifyListeners() {
		if (cancelled) return;
		synchronized (this) {
			for (UpdateListener l : listeners) {
				l.onUpdate(this);
			}
		}
	}

	synchronized public void addListener(UpdateListener listener) {
		// Duplicates are ignored, so a listener is called once per update.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void setRegion(double centerLat, double centerLon, LatLonBounds framingBounds) {
		// The bounds are stored by reference, so later changes to the passed object show up in the
		// next load.
		this.region = framingBounds;
		this.centerLat = centerLat;
		this.centerLon = centerLon;
	}

	public interface UpdateListener {
		void onUpdate(TrackableRoute t);
	}
}
