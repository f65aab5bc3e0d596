/*
 * Turns the map source's WMS GetMap path into a GetFeatureInfo request, fetches it off the main
 * thread and hands the text to a callback on the main thread. Call prepareRequestUrl first,
 * because it sets infoUrlTemplate and swapLatLon. requestFeatureInfo then fills that template with
 * a box around the tapped point and queues fetchFeatureInfo on the background pool.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Locale;

import okhttp3.Response;

public class MapInfoDialog extends OnlineMapSource {

	public interface FeatureInfoCallback {
		void onFeatureInfo(String data, String url);
	}

		public String infoUrlTemplate;
		public boolean swapLatLon;

		public boolean enabled;
		public WmsLayerConfig listener;
		public static void notifyResult(FeatureInfoCallback callback, String str,String url) {
			callback.onFeatureInfo(str,url);
		}
		/**
		 * A null URL or any exception yields the localized error string. The callback still runs,
		 * with the URL as given, including null.
		 */
		public static void fetchFeatureInfo(String infoUrl, FeatureInfoCallback callBack) {
		String result = Aplicacion.instance.getString(R.string.error);
		if (infoUrl != null)
		{
			final StringBuilder sb = new StringBuilder();
			Response response = null;
			try {
					boolean secureConenction = infoUrl.startsWith("https");
				response = HttpRequests
						.buildClient(secureConenction, 12000L, 60000L, null, null)
						.newCall(HttpRequests.buildGetRequest(infoUrl, null, null))
						.execute();
				// An unsuccessful response skips the read but still reaches the assignment below,
				// so the callback gets an empty string, not the error text.
				if (response.isSuccessful() && response.body() != null) {
					try (BufferedReader buffread = new BufferedReader (new InputStreamReader(response.body().byteStream()))) {
						String line;
						while((line=buffread.readLine()) !=null){
							sb.append(line);
						}
					}
				}
				result = sb.toString();
			} catch ( Exception e )	{
				// the error message is reported instead
			} finally {
				if (null != response ) try { response.close(); } catch(Exception e) {}
			}

		}
		final String finalResult = result;
		final String finalUrl = infoUrl;
		Runnable run = new Runnable() {
			@Override
			public void run() {
				notifyResult(callBack, finalResult, finalUrl);
			}
		};
		Aplicacion.instance.runOnMainThread(run);
	}

	/**
	 * Example: with a tile size of 256, halfSize is 128, so the box spans 256 pixels centred on
	 * the point. x=128 and y=128 then name its centre pixel.
	 */
	public void requestFeatureInfo(FeatureInfoCallback callback,double lat, double lon, int calZoom ){
		int[] result = new int[2];
		double[] pan1 = new double[2];
		double[] pan2 = new double[2];

		int halfSize  = getTileSize()/2;
		MapGeometry scc = tiles[calZoom].getProjection();
		scc.latLonToPixel(lat,lon,result);
		String url = null;
		if (swapLatLon){
			// bounding box corners in projected coordinates
			scc.pixelToMeters(result[0]-halfSize,result[1]-halfSize,pan1);
			scc.pixelToMeters(result[0]+halfSize,result[1]+halfSize,pan2);
			try {
				// The last two arguments fill the x and y placeholders. If the format throws, url
				// stays null and the fetch reports the error message.
				url = String.format(Locale.ENGLISH,infoUrlTemplate,pan1[0], pan2[1],pan2[0],pan1[1],halfSize,halfSize);
			} catch (Exception e) {
				url = null;
			}
		} else {
			// bounding box corners in latitude/longitude
			scc.pixelToLatLon(result[0]-halfSize,result[1]-halfSize,pan1);
			scc.pixelToLatLon(result[0]+halfSize,result[1]+halfSize,pan2);
			try {
				// The four corner values are ordered differently from the projected branch because
				// pixelToLatLon writes its pair into a different array layout.
				url = String.format(Locale.ENGLISH,infoUrlTemplate,pan1[1],pan2[0],pan2[1],pan1[0],halfSize,halfSize);
			} catch (Exception e) {
				url = null;
			}
		}
				final String myUrl = url;
				Aplicacion.instance.getBackgroundPool().execute(() -> fetchFeatureInfo(myUrl,callback));

	}
	public WmsLayerConfig getListener() {
			return listener;
		}

	public void prepareRequestUrl() {
		// only the first layer list is queried
		int layerStart = path.toLowerCase(Locale.ROOT).indexOf("&layers=") + 8;
		int layerEnd = path.indexOf("&",layerStart);
		if (layerEnd < 0) layerEnd = path.length();

		infoUrlTemplate = path.replace("request=GetMap", "request=GetFeatureInfo") +
				"&query_layers=" + path.substring(layerStart,layerEnd) +
				"&x=%d&y=%d&info_format=text/html";
		// A projection starting with Proj4 or UTM selects box corners in metres; any other
		// projection uses latitude and longitude.
		swapLatLon = projection.startsWith("Proj4") || projection.startsWith("UTM");
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
	public void setListener( WmsLayerConfig listener) {
			this.listener = listener;
	}
}
