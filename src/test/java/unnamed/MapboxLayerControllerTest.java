package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mapbox.maps.MapView;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.ActivityHeightMapTest;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Vector (Mapbox) maps on the main map: a vector map gets the Mapbox view, which in this edition loads no style (vector
 * maps come with a paid edition or a subscription); any other map takes that view away again.
 */
@RunWith(RobolectricTestRunner.class)
public class MapboxLayerControllerTest {

    @Test
    public void aVectorMapGetsTheMapboxViewWithoutStyleAndARasterMapTakesItAway() throws Exception {
        ActivityMap2 map = ActivityHeightMapTest.openMapWith("streets.mbtiles");
        ViewGroup holder = map.findViewById(R.id.mapViewHolder);
        map.refreshMapSource();
        assertEquals(0, holder.getChildCount());   // the raster map is drawn by the mosaic, nothing covers it
        map.onAction(R.id.nav_add_mb_layer, null);   // layers go over a Mapbox map only
        assertEquals(map.getString(R.string.not_allowed_here), ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        // a featured vector map, as the map selector lists it
        OnlineMapSource vector = (OnlineMapSource) MapSourceFactory.createOnline(new OnlineMapSource(), "Streets", -99901,
                "mapbox://styles/mapbox/streets-v11", "", 4, 20, "MERCATORESFERICA", 512, true);
        vector.setMapType(MapSource.MapType.ONLINE_SUSCRIPTION);
        map.updateNavigation(vector, false);
        assertTrue(map.activeNavigator instanceof MapboxLayerController);
        assertTrue(map.isMbPanelVisible());   // the menu offers the Mapbox layers
        MapView view = (MapView) holder.getChildAt(0);
        assertNull(view.getMapboxMap().getStyle());   // no style without the vector maps edition
        // an online map picked as a layer over it (the layer menu's choice) finds no style to go on
        OnlineMapSource layer = (OnlineMapSource) MapSourceFactory.createOnline(new OnlineMapSource(), "Layer", 7,
                "http://localhost/{z}/{x}/{y}.png", "", 4, 20, "MERCATORESFERICA", 256, true);
        map.addSelectedLayer(new OnlineMapSource[]{layer}, null, 0);
        assertTrue(((MapboxLayerController) map.activeNavigator).getLayers().isEmpty());

        // back on the raster map, the Mapbox view goes and the mosaic shows again
        map.refreshMapSource();
        assertEquals(0, holder.getChildCount());
        assertNull(map.activeNavigator);
        assertFalse(map.isMbPanelVisible());
        assertTrue(map.findViewById(R.id.mapaview).isShown());
    }

    /** The layers saved over a Mapbox map are kept when that map is left before its style could take them. */
    @Test
    public void theSavedLayersStayWhenTheMapboxMapIsLeftWithoutStyle() throws Exception {
        ActivityMap2 map = ActivityHeightMapTest.openMapWith("streets.mbtiles");
        long layer = Aplicacion.instance.logger.getOnlineMaps().get(0).getTimestamp();
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        prefs.edit().putString("mb_mp_ly", layer + ";0.5").apply();

        OnlineMapSource vector = (OnlineMapSource) MapSourceFactory.createOnline(new OnlineMapSource(), "Streets", -99901,
                "mapbox://styles/mapbox/streets-v11", "", 4, 20, "MERCATORESFERICA", 512, true);
        vector.setMapType(MapSource.MapType.ONLINE_SUSCRIPTION);
        map.updateNavigation(vector, false);
        map.refreshMapSource();   // back on the raster map: the Mapbox map saves its layers as it goes
        assertNull(map.activeNavigator);
        assertEquals(layer + ";0.5", prefs.getString("mb_mp_ly", ""));
    }
}
