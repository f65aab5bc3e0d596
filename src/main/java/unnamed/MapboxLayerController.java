/*
 * Runs a Mapbox MapView as a map source. attach creates the view and loads a style chosen by the
 * map URL, and every style-loaded callback ends in setupStyle. setupStyle adds a white background
 * and the relief, aspect, slope and contour layers enabled in settings, then re-adds the user's
 * raster overlays. Overlays live in two index-aligned list pairs: layers/opacities describe what
 * is on the current style, and pendingLayers/pendingOpacities hold what must be added once a style
 * loads. attach and refresh move the active overlays into the pending pair before loading a style.
 * saveLayers writes both pairs to profile preferences, and loadSavedLayers reads them back into
 * the pending pair.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.mapbox.maps.MapInitOptions;
import com.mapbox.maps.MapOptions;
import com.mapbox.maps.MapView;
import com.mapbox.maps.ResourceOptionsManager;
import com.mapbox.maps.Style;
import com.mapbox.maps.extension.observable.eventdata.MapLoadingErrorEventData;
import com.mapbox.maps.extension.style.StyleExtensionImpl;
import com.mapbox.maps.extension.style.expressions.generated.Expression;
import com.mapbox.maps.extension.style.layers.Layer;
import com.mapbox.maps.extension.style.layers.LayerUtils;
import com.mapbox.maps.extension.style.layers.generated.BackgroundLayer;
import com.mapbox.maps.extension.style.layers.generated.HillshadeLayer;
import com.mapbox.maps.extension.style.layers.generated.LineLayer;
import com.mapbox.maps.extension.style.layers.generated.RasterLayer;
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer;
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap;
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin;
import com.mapbox.maps.extension.style.sources.SourceUtils;
import com.mapbox.maps.extension.style.sources.TileSet;
import com.mapbox.maps.extension.style.sources.generated.RasterDemSource;
import com.mapbox.maps.extension.style.sources.generated.RasterSource;
import com.mapbox.maps.extension.style.sources.generated.Scheme;
import com.mapbox.maps.extension.style.sources.generated.VectorSource;
import com.mapbox.maps.plugin.compass.CompassViewPluginKt;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class MapboxLayerController extends BitmapSource implements SliderDialogHelper.ValueChangedListener, SliderDialogHelper.ItemRemovedListener {
    public final MapInitOptions mapInitOptions;
    /**
     * Overlays waiting for the next style load, index-aligned with pendingOpacities. They are
     * drained and cleared at the end of setupStyle.
     */
    public final List<OnlineMapSource> pendingLayers = new ArrayList<>();
    public final List<Double> pendingOpacities = new ArrayList<>();
    /**
     * Overlays currently on the style. Entry i of opacities is the opacity of entry i here, and
     * the order is the order they were added, so the last entry is the topmost one.
     */
    public final List<OnlineMapSource> layers = new ArrayList<>();
    public final List<Double> opacities = new ArrayList<>();
    /**
     * Rebuilt on every setupStyle from the current map and mapHeight, and handed to the listener
     * as its tracking controller.
     */
    public MapboxMotionModel styleHelper;
    /** A quarter of the map view's height, the camera's vertical offset unit. */
    public double mapHeight;
    public MapView mapView;
    /**
     * Map URL with any mapbox_ prefix removed. refresh reloads a style only when this starts with
     * mapbox.
     */
    public String styleUrl;
    public Listener callback;
    /**
     * Local tile server that feeds the aspect and slope overlays. It is stopped before being
     * replaced and on detach.
     */
    public TileServer tileProcessor;

    public MapboxLayerController() {
        // The access key depends on build flags: the stored key when the main flag is set,
        // otherwise the fallback key, otherwise the literal placeholder.
        String apiKey = "no_key";
        if (BuildFlags.mapboxEnabled) {
            apiKey = SubscriptionUtil.getStoredKey();
        } else if (BuildFlags.fallbackEnabled) {
            apiKey = SubscriptionUtil.getFallbackKey();
        }

        MapOptions mapOptions = MapInitOptions.Companion.getDefaultMapOptions(Aplicacion.instance).toBuilder()
                .pixelRatio((float) Aplicacion.instance.settings.pixelRatio).build();
        List plugins = new ArrayList<>();
        mapInitOptions = new MapInitOptions(
                Aplicacion.instance,
                ResourceOptionsManager.Companion.getDefault(Aplicacion.instance, apiKey).getResourceOptions(),
                mapOptions,
                plugins);


        // Saved overlays go into the pending lists, so the first style load adds them.
        loadSavedLayers();
    }

    /**
     * This callback and the two that follow are the error handlers passed to the style loaders in
     * attach; all three ignore the error data.
     */
    public static void onMapLoadError(MapLoadingErrorEventData errorEventData) {
        // empty callback
    }

    public static void onStyleUriError(MapLoadingErrorEventData errorEventData) {
        // empty callback
    }

    public static void onStyleJsonError(MapLoadingErrorEventData errorEventData) {
        // empty callback
    }

    public void addLayer(OnlineMapSource raster) {
        addRasterLayer(raster, 1);
    }

    public void addRasterLayer(OnlineMapSource raster, double opacity) {
        // Nothing can be added before a style exists, and returning here leaves both overlay lists
        // unchanged.
        if (mapView.getMapboxMap().getStyle() == null) {
            return;
        }

        try {
            // The origin offset selects the tile scheme: 0 skips the overlay, 1 means XYZ, and any
            // other value means TMS.
            int scheme = raster.getUrlSource().getOriginOffset();
            if (scheme == 0) {
                return;
            }

            // The source id is the overlay's path and the layer id is that path plus -ly.
            // onValueChanged and onItemRemoved rebuild the same ids to find them.
            String id = raster.getPath();
            Scheme mbglScheme;

            if (scheme == 1) {
                mbglScheme = Scheme.XYZ;
            } else {
                mbglScheme = Scheme.TMS;
            }

            RasterSource rs = new RasterSource.Builder(id)
                    .tileSet(new TileSet.Builder("2.1.0", raster.getUrlSource().getUrls())
                            .scheme(mbglScheme)
                            .build())
                    .build();

            // The source is added before the layer that refers to it by id.
            SourceUtils.addSource(mapView.getMapboxMap().getStyle(), rs);

            RasterLayer layer = new RasterLayer(id + "-ly", id);
            LayerUtils.addLayer(mapView.getMapboxMap().getStyle(), layer);
            layer.rasterOpacity(opacity);
            // An overlay is recorded only after both adds succeed. Any exception shows an error
            // toast and leaves the lists as they were.
            layers.add(raster);
            opacities.add(opacity);
        } catch (Exception ex) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_adding_layer, Toast.LENGTH_SHORT, 3);
        }
    }

    /**
     * Compares by reference rather than equals, and returns -1 when the item is absent.
     */
    public final int indexOfLayer(OnlineMapSource item) {
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i) == item)
                return i;
        }

        return -1;
    }

    public List<? extends Object> getLayers() {
        return layers;
    }

    public List<Double> getOpacities() {
        return opacities;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    }

    /**
     * All five style-loaded callbacks lead to setupStyle. The two without a listener parameter use
     * the callback field set in attach.
     */
    public final void onStyleLoaded(Listener callback, Style style) {
        setupStyle(style, callback);
    }

    public final void onStyleUriLoaded(Listener callback, Style style) {
        setupStyle(style, callback);
    }

    public final void onStyleJsonLoaded(Listener callback, Style style) {
        setupStyle(style, callback);
    }

    public final void onDarkStyleLoaded(Style style) {
        setupStyle(style, callback);
    }

    public final void onDefaultStyleLoaded(Style style) {
        setupStyle(style, callback);
    }

    /**
     * Produces timestamp;opacity, for example "12;0.5" for timestamp 12 at half opacity.
     * loadSavedLayers splits on the semicolon.
     */
    public final String serializeLayer(int layer) {
        OnlineMapSource source = layers.get(layer);
        return source.getTimestamp() + ";" + opacities.get(layer);
    }

    public final void setupStyle(Style style, Listener callback) {
        // A height of 0 (view not yet laid out) keeps the previous mapHeight, so the motion model
        // is built with the last known value.
        if (mapView.getHeight() != 0)
            mapHeight = mapView.getHeight() / 4.0;

        styleHelper = new MapboxMotionModel(mapView.getMapboxMap(), mapHeight);

        // Hides the compass. Any failure to reach the compass plugin is ignored.
        try {
            CompassViewPluginKt.getCompass(mapView).setVisibility(false);
        } catch (Exception ex) {

        }

        callback.setTrackingController(styleHelper);

        BackgroundLayer backgroundLayer = new BackgroundLayer("bacground_orux");
        backgroundLayer.backgroundColor(Color.WHITE);
        try {
            // Inserted at index 0 so the white background sits under every layer of the loaded
            // style.
            LayerUtils.addLayerAt(style, backgroundLayer, 0);
        } catch (Exception ex) {

        }

        SharedPreferences sharedPreferences = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        // Relief exaggeration comes from profile preferences, defaulting to 0.35. Like the other
        // terrain overlays below, it is placed under the named waterway shadow layer when the
        // style has one, and otherwise on top.
        if (Aplicacion.instance.settings.hillshadeEnabled) {
            double exaggeration = sharedPreferences.getFloat("alph_sd", 0.35f);
            RasterDemSource source = new RasterDemSource(new RasterDemSource.Builder("hillshade-source").url("mapbox://mapbox.terrain-rgb"));

            SourceUtils.addSource(style, source);
            HillshadeLayer hillShade = new HillshadeLayer("hillshade-layer", "hillshade-source").hillshadeExaggeration(exaggeration)
                    .hillshadeHighlightColor(Color.parseColor("#008924"))
                    .hillshadeShadowColor(Color.parseColor("#000000"));

            if (LayerUtils.getLayer(style, "waterway-river-canal-shadow") != null) {
                LayerUtils.addLayerBelow(style, hillShade, "waterway-river-canal-shadow");
            } else {
                LayerUtils.addLayer(style, hillShade);
            }

        }

        if (Aplicacion.instance.settings.reliefOver) {
            // The relief opacity is read from preferences, defaulting to 0.65.
            float exaggeration = sharedPreferences.getFloat("alph_rl", 0.65f);
            RasterSource source = new RasterSource(new RasterSource.Builder("relief-source").url("mapbox://mapbox.mapbox-terrain-dem-v1"));

            SourceUtils.addSource(style, source);
            RasterLayer hillShade = new RasterLayer("relief-layer", "relief-source");
            hillShade.rasterOpacity((double)exaggeration);

            if (LayerUtils.getLayer(style, "waterway-river-canal-shadow") != null) {
                LayerUtils.addLayerBelow(style, hillShade, "waterway-river-canal-shadow");
            } else {
                LayerUtils.addLayer(style, hillShade);
            }
        }

        if (Aplicacion.instance.settings.aspectOverlay) {
            float alpha = sharedPreferences.getFloat("alph_ap", 0.65f);
            // Any running server is stopped before a new one starts. The source requests XYZ tiles
            // from it whose file suffix is ASPECT.
            if (this.tileProcessor != null)
                this.tileProcessor.stop();
            this.tileProcessor = new TileServer();
            this.tileProcessor.start();
            RasterSource rs = new RasterSource.Builder("aspect-source")
                    .tileSet(new TileSet.Builder("2.1.0", Collections.singletonList("http://localhost:8778/{z}/{x}/{y}.ASPECT"))
                            .scheme(Scheme.XYZ)
                            .build())
                    .build();

            SourceUtils.addSource(style, rs);

            RasterLayer layer = new RasterLayer("aspect-layer", "aspect-source");
            layer.rasterOpacity((double)alpha);

            if (LayerUtils.getLayer(style, "waterway-river-canal-shadow") != null) {
                LayerUtils.addLayerBelow(style, layer, "waterway-river-canal-shadow");
            } else {
                LayerUtils.addLayer(style, layer);
            }
        }

        if (Aplicacion.instance.settings.slopesOver) {
            float alpha = sharedPreferences.getFloat("alph_sl", 0.65f);
            // The slope overlay uses the same local server. It restarts the server only when the
            // aspect block has not already done so in this call.
            if (!Aplicacion.instance.settings.aspectOverlay) {
                if (this.tileProcessor != null)
                    this.tileProcessor.stop();
                this.tileProcessor = new TileServer();
                this.tileProcessor.start();
            }
            RasterSource rs = new RasterSource.Builder("slopes-source")
                    .tileSet(new TileSet.Builder("2.1.0", Collections.singletonList("http://localhost:8778/{z}/{x}/{y}.SLOPE"))
                            .scheme(Scheme.XYZ)
                            .build())
                    .build();

            SourceUtils.addSource(style, rs);

            RasterLayer layer = new RasterLayer("slopes-layer", "slopes-source");
            layer.rasterOpacity((double)alpha);

            if (LayerUtils.getLayer(style, "waterway-river-canal-shadow") != null) {
                LayerUtils.addLayerBelow(style, layer, "waterway-river-canal-shadow");
            } else {
                LayerUtils.addLayer(style, layer);
            }
        }

        // Adds contour lines from the terrain vector source's contour layer, plus labels that show
        // the ele property with a metre suffix from zoom 12.
        if (Aplicacion.instance.settings.contourEnabled) {
            VectorSource source = new VectorSource(new VectorSource.Builder("om-terrain-data").url("mapbox://mapbox.mapbox-terrain-v2"));

            SourceUtils.addSource(style, source);
            LineLayer layer = new LineLayer("om-terrain-data", "om-terrain-data");
            layer.sourceLayer("contour");
            layer.lineJoin(LineJoin.ROUND);
            layer.lineCap(LineCap.BUTT);
            layer.lineColor(Color.parseColor("#a52a2a"));
            layer.lineWidth(1.0);

            LayerUtils.addLayer(style, layer);

            SymbolLayer dashLayer = new SymbolLayer("terrain-data-labels", "om-terrain-data");
            dashLayer.sourceLayer("contour");
            dashLayer.iconAllowOverlap(true);
            dashLayer.iconIgnorePlacement(true);

            dashLayer.textColor(Color.parseColor("#a52a2a"));
            dashLayer.minZoom(12);
            dashLayer.textHaloWidth(1.0);
            dashLayer.textHaloColor(Color.WHITE);
            dashLayer.symbolPlacement(Expression.literal("line"));
            // Shifts labels sideways by 6 pixels scaled by the device pixel ratio.
            dashLayer.textTranslate(Arrays.asList(6.0 * Aplicacion.instance.settings.pixelRatio, 0.0));
            dashLayer.textField(Expression.concat(Expression.get("ele"), Expression.literal(" m")));
            dashLayer.textPitchAlignment(Expression.literal("viewport"));
            dashLayer.textMaxAngle(25);
            dashLayer.textPadding(5.0);

            // Both interpolation stops (zoom 15 and zoom 20) give 12, so the text size stays 12 at
            // every zoom.
            dashLayer.textSize(Expression.interpolate(Expression.linear(),
                    Expression.zoom(), Expression.literal(15), Expression.literal(12), Expression.literal(20), Expression.literal(12)));

            LayerUtils.addLayer(style, dashLayer);
        }

        // Pending overlays are added last so they sit above the terrain layers, and addRasterLayer
        // moves each successful one into layers. The pending lists are cleared afterwards, so an
        // overlay that fails to add is not kept anywhere.
        if (!pendingLayers.isEmpty()) {
            for (int i = 0; i < pendingLayers.size(); i++) {
                addRasterLayer(pendingLayers.get(i), pendingOpacities.get(i));
            }

            pendingLayers.clear();
            pendingOpacities.clear();
        }
    }

    @Override
    public boolean detach(Listener callback) {
        // The tile server is stopped whether or not the view is detached.
        if (tileProcessor != null)
            tileProcessor.stop();

        // Only an existing, visible view is torn down. Overlays are saved before the view is
        // destroyed, and the return value reports whether teardown happened.
        boolean success = mapView != null && mapView.getVisibility() == View.VISIBLE;
        if (success) {
            saveLayers();
            callback.setTrackingController(null);
            if (mapView != null) {
                ViewGroup parent = (ViewGroup) mapView.getParent();
                mapView.onDestroy();
                parent.removeAllViews();
                mapView = null;
            }
        }

        return success;
    }

    @Override
    public void invalidate() {
        if (mapView != null) {
            mapView.invalidate();
        }
    }

    @Override
    public void attach(Context context, ViewGroup parent, Listener callback, MapSource map, boolean alpha) {
        String url = map.getMapUrl();
        // An existing view is destroyed and removed from its parent before a new one is created.
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
            parent.removeAllViews();
        }

        mapView = new MapView(context, mapInitOptions);
        // The active overlays move to the pending lists so that setupStyle re-adds them on the new
        // style.
        pendingLayers.addAll(this.layers);
        pendingOpacities.addAll(this.opacities);

        this.layers.clear();
        this.opacities.clear();

        this.callback = callback;

        parent.addView(mapView);

        styleUrl = url;
        if (styleUrl.startsWith("mapbox_")) {
            styleUrl = styleUrl.substring("mapbox_".length());
        }

        // The URL picks the loader: a mapbox prefix uses the style extension, http uses a style
        // URI, and a .json suffix reads that file as style JSON. With none of these, or neither
        // build flag set, no style is loaded.
        if ((BuildFlags.mapboxEnabled || BuildFlags.offlineEnabled)) {
            if (styleUrl.startsWith("mapbox")) {
                StyleExtensionImpl.Builder styleBuilder = new StyleExtensionImpl.Builder(styleUrl);
                mapView.getMapboxMap().loadStyle(styleBuilder.build(), (style) -> MapboxLayerController.this.onStyleLoaded(callback, style), MapboxLayerController::onMapLoadError);
            } else if (styleUrl.startsWith("http")) {
                mapView.getMapboxMap().loadStyleUri(styleUrl, (style) -> MapboxLayerController.this.onStyleUriLoaded(callback, style), MapboxLayerController::onStyleUriError);
            } else if (styleUrl.endsWith(".json")) {
                try {
                    String mapboxJson = new String(FileUtils.readFileBytes(new File(styleUrl)));
                    mapView.getMapboxMap().loadStyleJson(mapboxJson, (style) -> MapboxLayerController.this.onStyleJsonLoaded(callback, style), MapboxLayerController::onStyleJsonError);
                } catch (IOException ex) {
                    Aplicacion.instance.postErrorMessage("Error loading mapbox style!", Toast.LENGTH_SHORT, 3);
                }
            }

            mapView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void destroy() {
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void saveState() {
        saveLayers();
    }

    @Override
    public void onResize() {
        if (mapView != null && styleHelper != null) {
            // Keeps the motion model's height at a quarter of the current view height, matching
            // setupStyle.
            styleHelper.setViewHeight(mapView.getHeight() / 4.0);
        }
    }

    @Override
    public void start() {
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void stop() {
        if (mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    public void refresh() {
        // Only mapbox styles are reloaded. Overlays move to the pending lists first, and the
        // chosen style callback re-adds them; the dark setting swaps in the dark style instead of
        // styleUrl.
        if (styleUrl != null && styleUrl.startsWith("mapbox")) {
            pendingLayers.addAll(this.layers);
            pendingOpacities.addAll(this.opacities);
            this.layers.clear();
            this.opacities.clear();
            if (Aplicacion.instance.settings.darkStyleEnabled) {
                StyleExtensionImpl.Builder styleBuilder = new StyleExtensionImpl.Builder("mapbox://styles/mapbox/dark-v10");
                mapView.getMapboxMap().loadStyle(styleBuilder.build(), this::onDarkStyleLoaded);
            } else {
                StyleExtensionImpl.Builder styleBuilder = new StyleExtensionImpl.Builder(styleUrl);
                mapView.getMapboxMap().loadStyle(styleBuilder.build(), this::onDefaultStyleLoaded);
            }
        }
    }

    @Override
    public void resume() {
        refresh();
    }

    @Override
    public void setPanelHeight(double scaleFactor) {
        super.setPanelHeight(scaleFactor);
        // The scale factor is passed to the motion model as its view height.
        if (mapView != null && styleHelper != null) {
            styleHelper.setViewHeight(scaleFactor);
        }
    }

    @Override
    public void takeSnapshot(final SnapshotCallback callback) {
        mapView.snapshot(bitmap ->
                callback.onSnapshot(bitmap));
    }

    @Override
    public void onValueChanged(OnlineMapSource source, double value) {
        // Ignored while no style is loaded. The layer opacity is updated when the layer exists,
        // and the value is stored at the source's index so saveLayers persists it.
        if (mapView.getMapboxMap().getStyle() == null) {
            return;
        }

        String uid = source.getPath() + "-ly";
        Layer ly = LayerUtils.getLayer(mapView.getMapboxMap().getStyle(), uid);
        if (ly != null) {
            RasterLayer rasterLayer = (RasterLayer) ly;
            rasterLayer.rasterOpacity(value);
        }

        opacities.set(indexOfLayer(source), value);
    }

    public void removeTopLayer() {
        if (!layers.isEmpty()) {
            // Removes the last entry of layers, which was added most recently and so sits on top.
            onItemRemoved(layers.get(layers.size() - 1));
        }
    }

    @Override
    public void onItemRemoved(OnlineMapSource item) {
        if (!layers.isEmpty()) {
            Style style = mapView.getMapboxMap().getStyle();
            if (style == null) {
                return;
            }

            // The list entries are removed first, then the -ly layer, then the source it reads
            // from. Each style removal happens only if the style still has that id.
            int index = indexOfLayer(item);
            OnlineMapSource layer = layers.remove(index);
            opacities.remove(index);
            String id = layer.getPath();
            if (LayerUtils.getLayer(style, id + "-ly") != null) {
                style.removeStyleLayer(id + "-ly");
            }

            if (SourceUtils.getSource(style, id) != null) {
                style.removeStyleSource(id);
            }
        }
    }

    /**
     * Entries are comma-separated and each has the form timestamp;opacity. The first field is
     * looked up as an id, and entries whose source is not found are dropped together with their
     * opacity. For example, "12;0.5,40;1.0" yields two pending overlays when both ids resolve.
     */
    public final void loadSavedLayers() {
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        String saved = prefs.getString("mb_mp_ly", "");
        if (saved.isEmpty()) {
            return;
        }

        List<OnlineMapSource> layers = new ArrayList<>();
        List<Double> opacities = new ArrayList<>();

        for (String layer : saved.split(",")) {
            String[] layer_data = layer.split(";");
            OnlineMapSource map = (OnlineMapSource) Aplicacion.instance.logger.findById(Long.parseLong(layer_data[0]));
            if (map != null) {
                layers.add(map);
                opacities.add(Double.parseDouble(layer_data[1]));
            }
        }

        this.pendingLayers.addAll(layers);
        this.pendingOpacities.addAll(opacities);
    }

    public final void saveLayers() {
        // Active overlays are written first, then those still pending. Overlays not yet re-added
        // to a style are therefore kept when saving happens before a style loads.
        String saved = Stream.concat(
                IntStream.range(0, layers.size()).mapToObj(i -> serializeLayer(i)),
                IntStream.range(0, pendingLayers.size())
                        .mapToObj(i -> pendingLayers.get(i).getTimestamp() + ";" + pendingOpacities.get(i)))
                .collect(Collectors.joining(","));

        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        prefs.edit().putString("mb_mp_ly", saved).apply();
    }
}
