/*
 * Plays a three-stage map flyover of a Track. The camera flies out to frame the whole route, flies
 * back to its center, and then the route is drawn point by point as a yellow line while the camera
 * center follows sampled points. flyOverRoute runs buildRoute on a worker thread alongside the
 * first flight, and each flight's end listener starts the next stage. animateRouteDrawing polls
 * until sampledPoints is published, and an index animator then feeds onRouteUpdate, which grows
 * the segments behind the line source. cancel sets a flag checked there and while polling.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.annotation.NonNull;

import com.mapbox.geojson.MultiLineString;
import com.mapbox.geojson.Point;
import com.mapbox.maps.CameraOptions;
import com.mapbox.maps.CameraState;
import com.mapbox.maps.CoordinateBounds;
import com.mapbox.maps.EdgeInsets;
import com.mapbox.maps.MapView;
import com.mapbox.maps.MapboxStyleException;
import com.mapbox.maps.Style;
import com.mapbox.maps.extension.style.StyleInterface;
import com.mapbox.maps.extension.style.image.ImageUtils;
import com.mapbox.maps.extension.style.layers.Layer;
import com.mapbox.maps.extension.style.layers.LayerUtils;
import com.mapbox.maps.extension.style.layers.generated.LineLayer;
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer;
import com.mapbox.maps.extension.style.layers.properties.generated.IconAnchor;
import com.mapbox.maps.extension.style.layers.properties.generated.LineCap;
import com.mapbox.maps.extension.style.layers.properties.generated.LineJoin;
import com.mapbox.maps.extension.style.layers.properties.generated.Visibility;
import com.mapbox.maps.extension.style.sources.Source;
import com.mapbox.maps.extension.style.sources.SourceUtils;
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource;
import com.mapbox.maps.plugin.animation.CameraAnimationsPlugin;
import com.mapbox.maps.plugin.animation.CameraAnimationsUtils;
import com.mapbox.maps.plugin.animation.CameraAnimatorOptions;
import com.mapbox.maps.plugin.animation.MapAnimationOptions;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RouteFlyOverAnimator {

    /**
     * Filled by buildRoute on the worker thread with every drawn point in order, each track path's
     * points stored back to back.
     */
    public Point[] points; // Todos los puntos acumulados
    /**
     * Null means not ready yet, and an empty array marks a failed build. It is volatile and
     * assigned last in buildRoute, so once the UI thread sees it non-null, the points, segmentEnds
     * and duration written before it are visible too.
     */
    public volatile Point[] sampledPoints; // Muestra de los puntos para la animación de la cámara
    /**
     * Running totals of path sizes: paths of 3 and 4 points give [3, 7]. Index i belongs to the
     * first path whose end exceeds i.
     */
    public Integer[] segmentEnds; // Índice final acumulado de cada segmento
    /**
     * Time of the last line source update, in milliseconds. It starts at zero, so the first frame
     * always pushes the geometry.
     */
    public long lastUpdateTime;
    public int segmentIndex; // Índice del segmento actual
    /**
     * segments starts holding this one empty list. Both lists are copy-on-write, so building
     * geometry iterates a snapshot while onRouteUpdate appends to them.
     */
    public List currentSegment = new CopyOnWriteArrayList(); // Segmento actual
    public final List segments = new CopyOnWriteArrayList(ListUtils.singletonList(currentSegment)); // Lista de segmentos para MultiLineString
    public long duration;
    /**
     * Starts at -1 so that index 0 is never skipped as a repeat.
     */
    public int lastValue = -1;

    /**
     * Set only by cancel(). Each anonymous listener below keeps its own cancelled field, which
     * shadows this one.
     */
    public boolean cancelled;


    public final static String SN1 = "ic-ic";

    /**
     * Registers the route icon bitmap in the style under SN1, the name the symbol layer's
     * iconImage refers to.
     */
    public static void addRouteIcon(StyleInterface style) {
        style.addImage(SN1, BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.aprs1_4_14));

    }

    public void flyOverRoute(final Track route, MapView mapView, final Runnable onRouteDrawColor, final Runnable onCancelled, final String srcRouteId, final String routeId, String[] rotateHide, boolean lock, long duration, boolean showIcon) {
        final Style style = mapView.getMapboxMap().getStyle();
        if (style == null) return;

        // Runs concurrently with the two camera flights below. A RuntimeException leaves an empty
        // sampledPoints, so the drawing stage ends as cancelled instead of polling forever.
        Aplicacion.instance.getWorkerPool().submit(() -> {
            try {
                prepareRoute(route, duration);
            } catch (RuntimeException e) {
                sampledPoints = new Point[0];
            }
        });


        // Captured before any flight, so the second flight can return to this bearing and pitch,
        // and to this zoom when lock is set.
        final double bearing = mapView.getMapboxMap().getCameraState().getBearing();
        final double tilt = mapView.getMapboxMap().getCameraState().getPitch();
        final double zoom = mapView.getMapboxMap().getCameraState().getZoom();

        route.computeBounds(false);
        double[] bounds = route.bounds;
        // Point.fromLngLat takes longitude first, so bounds[2] and bounds[3] serve as longitudes
        // and bounds[0] and bounds[1] as latitudes for the two corners.
        CoordinateBounds boundsx = new CoordinateBounds(
                Point.fromLngLat(bounds[2], bounds[0]),
                Point.fromLngLat(bounds[3], bounds[1])
        );

        // First framing: the whole route with padding of 200 on each side, rotated 45 degrees from
        // the current bearing, with zero pitch.
        CameraOptions cameraPosition = mapView.getMapboxMap().cameraForCoordinateBounds(boundsx,
                new EdgeInsets(200, 200, 200, 200), bearing + 45, 0.0);
        CameraAnimationsUtils.getCamera(mapView).flyTo(cameraPosition,
                new MapAnimationOptions.Builder().duration(5000L)
                        .animatorListener(new AnimatorListenerAdapter() {
                            boolean cancelled;

                            @Override
                            public void onAnimationCancel(@NonNull Animator animation) {
                                cancelled = true;
                                onCancelled.run();
                            }

                            @Override
                            public void onAnimationEnd(@NonNull Animator anim) {
                                if (cancelled) return;

                                // Only a completed first flight hides these layers; after a
                                // cancelled flight they stay visible.
                                if (rotateHide != null)
                                    for (String id : rotateHide) {
                                        Layer l = LayerUtils.getLayer(style, id);
                                        if (l != null) l.visibility(Visibility.NONE);
                                    }

                                flyToBounds(route, mapView, onRouteDrawColor, onCancelled, srcRouteId, routeId, bearing, tilt, zoom, lock, duration, showIcon);
                            }
                        }).build());
    }


    /**
     * Second flight: returns to the captured bearing and pitch, centered on the route. The fitted
     * zoom uses negative padding, so it is computed for an area larger than the view. When lock is
     * set, the zoom from before the flyover is used instead.
     */
    public final void flyToBounds(Track route, MapView mapView, Runnable onRouteDrawColor, Runnable onCancelled, String srcRouteId, String routeId, double bearingi, double tiltof, double zoom, boolean lock, long duration, boolean showIcon) {

        route.computeBounds(false);
        double[] bounds = route.bounds;
        CoordinateBounds boundsx = new CoordinateBounds(
                Point.fromLngLat(bounds[2], bounds[0]),
                Point.fromLngLat(bounds[3], bounds[1])
        );

        CameraOptions cameraPosition = mapView.getMapboxMap().cameraForCoordinateBounds(boundsx,
                new EdgeInsets(-200, -200, -200, -200), bearingi, tiltof);

        // The center is read as [latitude, longitude], hence the swapped order in fromLngLat.
        double[] cc = route.getCenter();

        CameraOptions cameraOptions = new CameraOptions.Builder().
                pitch(tiltof)
                .bearing(bearingi)
                .zoom((lock) ? zoom : cameraPosition.getZoom())
                .center(Point.fromLngLat(cc[1], cc[0]))
                .build();

        CameraAnimationsUtils.getCamera(mapView).flyTo(cameraOptions,

                new MapAnimationOptions.Builder().duration(5000L)
                        .animatorListener(new AnimatorListenerAdapter() {
                            boolean cancelled;

                            @Override
                            public void onAnimationCancel(@NonNull Animator animation) {
                                cancelled = true;
                                onCancelled.run();
                            }

                            @Override
                            public void onAnimationEnd(@NonNull Animator animation) {
                                if (!cancelled)
                                    animateRouteDrawing(mapView, onRouteDrawColor, onCancelled, srcRouteId, routeId, lock, duration, showIcon);
                            }
                        }).build());

    }


    /**
     * Third stage. It re-posts itself on the map view every 50 ms until buildRoute has published
     * sampledPoints, then recreates the route line, builds the camera and index animators, and
     * starts them together.
     */
    public final void animateRouteDrawing(MapView mapView, Runnable onRouteDrawColor, Runnable onCancelled, String srcRouteId, String routeId, boolean lock, long duration, boolean showIcon) {

        // Espera a que prepareRoute termine en segundo plano
        if (sampledPoints == null && !cancelled) {
            mapView.postDelayed(() -> animateRouteDrawing(mapView, onRouteDrawColor, onCancelled, srcRouteId, routeId, lock, duration, showIcon), 50);
            return;
        }
        // An empty result means no path had more than one point or the route could not be built,
        // so it is handled like a cancel.
        if (cancelled || sampledPoints.length == 0) {
            onCancelled.run();
            return;
        }

        final Style style = mapView.getMapboxMap().getStyle();
        if (style == null) return;
        // Any layer or source left under the same ids is removed first, the layer before its
        // source. A source still used by a layer can't be removed, and adding an id already
        // present in the style fails.
        if (LayerUtils.getLayer(style, routeId) != null)
            style.removeStyleLayer(routeId);
        if (SourceUtils.getSource(style, srcRouteId) != null)
            style.removeStyleSource(srcRouteId);


        // The line starts from the segments collected so far, which on a first run is one empty
        // segment.
        MultiLineString multiLineString = MultiLineString.fromLngLats(segments);
        GeoJsonSource routeSource = new GeoJsonSource.Builder(srcRouteId).geometry(multiLineString).build();
        try {
            SourceUtils.addSource(style, routeSource);
        } catch (MapboxStyleException e) {

        }

        LineLayer routeLayer = new LineLayer(routeId, srcRouteId);
        routeLayer.lineJoin(LineJoin.ROUND).lineCap(LineCap.BUTT).lineColor(Color.YELLOW).lineWidth(0.7f * Aplicacion.instance.settings.F2);
        LayerUtils.addLayer(style, routeLayer);

        CameraAnimationsPlugin camera = CameraAnimationsUtils.getCamera(mapView);
        ValueAnimator cameraAnimatorX = null;
        ValueAnimator cameraAnimator = null;
        ValueAnimator cameraAnimatorcuz = null;
        // The camera center walks through the sampled points rather than all points, over the
        // duration that buildRoute computed.
        cameraAnimatorX = camera.createCenterAnimator(new CameraAnimatorOptions.Builder<Point>(sampledPoints).build(), null);
        cameraAnimatorX.setDuration(this.duration);

        CameraState cameraState = mapView.getMapboxMap().getCameraState();
        final double bearing = cameraState.getBearing();
        final double pitch = cameraState.getPitch();

        if (!lock) {
            // Turns the camera 90 degrees, subtracting when the bearing is above 180 so the target
            // stays between 0 and 360: 200 gives 110, and 30 gives 120.
            final double newBearing = (bearing > 180) ? bearing - 90 : bearing + 90;
            CameraAnimatorOptions<Double> optionsB = new CameraAnimatorOptions.Builder<Double>(new Double[]{newBearing})
                    .startValue(bearing)
                    .build();
            cameraAnimator = camera.createBearingAnimator(optionsB, false, null);
            cameraAnimator.setDuration(this.duration);


            // Tilts to 50 degrees when the pitch is already above 20, and otherwise adds 30: 10
            // gives 40, and 35 gives 50.
            final double newPitch = (pitch > 20) ? 50 : pitch + 30;
            CameraAnimatorOptions<Double> optionst = new CameraAnimatorOptions.Builder<Double>(new Double[]{newPitch})
                    .startValue(pitch).build();
            cameraAnimatorcuz = camera.createPitchAnimator(optionst, null);
            cameraAnimatorcuz.setDuration(this.duration);

        }

        GeoJsonSource srcPoint = null;
        ValueAnimator longitudeVisitor;
        // The icon gets its own source and symbol layer, with ids suffixed by "sy". Overlap and
        // placement checks are off, so the icon is drawn even when it collides with other symbols.
        if (showIcon) {
            ImageUtils.addImage(style, RouteFlyOverAnimator::addRouteIcon);
            SymbolLayer descriptionLayer = new SymbolLayer(routeId + "sy", srcRouteId + "sy");
            descriptionLayer.iconImage(SN1).iconAnchor(IconAnchor.CENTER);
            descriptionLayer.iconAllowOverlap(true).iconIgnorePlacement(true);
            srcPoint = new GeoJsonSource.Builder(srcRouteId + "sy").build();
            try {
                SourceUtils.addSource(style, srcPoint);
            } catch (Exception e) {

            }
            LayerUtils.addLayer(style, descriptionLayer);
        }


        // Walks every point index over the same duration as the camera center, so the line and
        // icon advance together with the camera. Each frame hands the current index to
        // onRouteUpdate.
        longitudeVisitor = ValueAnimator.ofInt(0, points.length - 1);
        longitudeVisitor.setDuration(this.duration);
        ValueAnimator finalLongitudeVisitor = longitudeVisitor;
        GeoJsonSource finalSrcPoint = srcPoint;
        ValueAnimator finalLongitudeVisitor1 = longitudeVisitor;
        longitudeVisitor.addUpdateListener(animator -> {
            onRouteUpdate(finalLongitudeVisitor1, routeSource, showIcon, finalSrcPoint, animator);
        });
        ValueAnimator finalCameraAnimator1 = cameraAnimator;
        ValueAnimator finalCameraAnimator2 = cameraAnimatorcuz;
        // The center animator drives the finish. Cancelling it also cancels the index, bearing and
        // pitch animators. On both cancel and end, the icon layer and source are removed while the
        // route line stays for onRouteDrawColor.
        cameraAnimatorX.addListener(new AnimatorListenerAdapter() {
            boolean cancelled;

            @Override
            public void onAnimationCancel(@NonNull Animator animation) {
                cancelled = true;
                finalLongitudeVisitor.cancel();

                if (finalCameraAnimator1 != null) finalCameraAnimator1.cancel();
                if (finalCameraAnimator2 != null) finalCameraAnimator2.cancel();

                removeRouteLayers(mapView, routeId + "sy", srcRouteId + "sy");
                onCancelled.run();
            }

            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                if (cancelled) return;
                removeRouteLayers(mapView, routeId + "sy", srcRouteId + "sy");
                onRouteDrawColor.run();

            }
        });
        longitudeVisitor.start();
        // When lock is set, only the center moves; the bearing and pitch animators are created
        // only when lock is false and are null here.
        if (lock)
            camera.playAnimatorsTogether(cameraAnimatorX);
        else
            camera.playAnimatorsTogether(cameraAnimatorX, cameraAnimator, cameraAnimatorcuz);

    }

    /**
     * Runs on the worker thread. It collects the paths, flattens them into points with cumulative
     * segmentEnds, picks the duration, and publishes sampledPoints last.
     */
    public final void buildRoute(Track route, long ddd) {
        Track route2 = new Track();
        route2.setSegments(route.copy(true).getSegments());


        // Recolectar segmentos
        List<List<TrackPoint2>> segments = collectSegments(route2);

        // Calcular número total de puntos
        int totalPoints = 0;
        for (List<TrackPoint2> segment : segments) {
            totalPoints += segment.size();
        }

        // Crear arrays directamente
        points = new Point[totalPoints];
        List<Integer> segmentEndsList = new ArrayList<>();

        int currentIndex = 0;
        for (List<TrackPoint2> segment : segments) {
            int segmentSize = segment.size();
            if (segmentSize > 0) {
                // Registrar fin del segmento
                int lastEnd = segmentEndsList.size() > 0 ? segmentEndsList.get(segmentEndsList.size() - 1) : 0;
                segmentEndsList.add(lastEnd + segmentSize);

                // Copiar puntos
                for (TrackPoint2 p : segment) {
                    points[currentIndex++] = Point.fromLngLat(p.longitude, p.latitude);
                }
            }
        }

        // A requested duration under 5000 ms is replaced by the size-based default, so 250 points
        // give 15000 ms.
        duration = (ddd < 5000) ? durationFor(points.length) : ddd;
        segmentEnds = segmentEndsList.toArray(new Integer[0]);
        sampledPoints= samplePoints(points);

    }


    /**
     * Cancellation is polled here rather than pushed, so the index animator stops on the first
     * frame after cancel() is called.
     */
    public final boolean shouldContinue(ValueAnimator longitudeVisitor) {
        if (cancelled) {
            longitudeVisitor.cancel();
            return false;
        } else
            return true;
    }


    public final void prepareRoute(Track route, long duration) {
        buildRoute(route, duration);
    }

    /**
     * pointSource is the route line source, and densePointSource is the icon source, used only
     * when dense is true. The animated value can skip indices between frames, and only the index
     * reached on each frame is added, so the drawn line is made of the points the frames land on.
     */
    public final void onRouteUpdate(final ValueAnimator valueAnimator, Source pointSource, boolean dense, Source densePointSource, ValueAnimator animator) {
        int currentIndex = (int) animator.getAnimatedValue();

        if (currentIndex == lastValue) return;
        if (!shouldContinue(valueAnimator)) return;
        lastValue = currentIndex;
        // Verificar si hemos llegado al final del segmento actual
        while (currentIndex >= segmentEnds[segmentIndex]) {
            segmentIndex++;
            // Crear un nuevo segmento y agregarlo a segments
            currentSegment = new CopyOnWriteArrayList();
            segments.add(currentSegment);
        }

        // Agregar el punto actual al segmento actual
        currentSegment.add(points[currentIndex]);

        // Actualiza la fuente de la ruta solo si han pasado más de 100 ms o es el último punto
        long currentTime = System.currentTimeMillis();
        // Updates the line geometry at most about every 100 ms, and always for the last point.
        if (currentTime - lastUpdateTime > 100 || currentIndex == points.length - 1) {
            ((GeoJsonSource) pointSource).geometry(MultiLineString.fromLngLats(segments));
            lastUpdateTime = currentTime;
        }

        // Mueve el icono al punto actual si 'dense' está habilitado
        if (dense) {

            ((GeoJsonSource) densePointSource).geometry(points[currentIndex]);
        }
    }

    /**
     * Only sets the flag. It takes effect on the next index frame or on the next polling pass of
     * animateRouteDrawing.
     */
    public void cancel() {
        cancelled = true;
    }


    // Método auxiliar para recolectar segmentos
    public final List<List<TrackPoint2>> collectSegments(Track route) {
        // Paths with one point or none are dropped, and paths under 1000 points are copied whole.
        // Longer paths keep every step-th point plus the last point: 2000 points use step 3, so
        // indices 0 to 1998 give 667 points and the last adds one more for 668. When the last
        // index is itself a multiple of step, that point appears twice.
        List<List<TrackPoint2>> resultSegments = new ArrayList<>();
        List<TrackPath> trackPaths = route.getSegments();
        for (TrackPath trackPath : trackPaths) {
            int size = trackPath.size();
            if (trackPath.size() > 1) {
                List<TrackPoint2> segment = (size < 1000) ? trackPath.copyPoints() : new ArrayList<>();
                if (size >= 1000) {
                    List<TrackPoint2> listPoint = trackPath.getPoints();
                    int step = (size / 1000) + 1;
                    for (int i = 0; i < size; i += step) {
                        TrackPoint2 p = listPoint.get(i);
                        segment.add(p);
                    }
                    TrackPoint2 p = listPoint.get(size - 1);
                    segment.add(p);
                }
                resultSegments.add(segment);
            }
        }
        return resultSegments;
    }

    /**
     * Keeps every step-th point, with step = n / 100. Up to 100 points pass through unchanged, and
     * at most 199 come back: 250 points use step 2 and give 125. The final point is included only
     * when its index is a multiple of step.
     */
    public final Point[] samplePoints(Point[] allPoints) {
        int n = allPoints.length;
        if (n > 100) {
            List<Point> sampledPoints = new ArrayList<>();
            int step = n / 100;
            for (int i = 0; i < n; i += step) {
                sampledPoints.add(allPoints[i]);
            }
            return sampledPoints.toArray(new Point[0]);
        }
        return allPoints;
    }

    /**
     * Removes the named layer and then its source, and does nothing when the style is gone. Here
     * it is used only for the "sy" icon layer and source.
     */
    public final void removeRouteLayers(MapView mapView, String layerId, String srcRouteId) {
        Style style = mapView.getMapboxMap().getStyle();
        if (style != null) {
            if (LayerUtils.getLayer(style, layerId) != null)
                style.removeStyleLayer(layerId);
            if (SourceUtils.getSource(style, srcRouteId) != null)
                style.removeStyleSource(srcRouteId);
        }
    }

    /**
     * Size tiers for the default duration: under 100 points 10 s, under 300 points 15 s, under
     * 1000 points 20 s, under 1500 points 25 s, and otherwise 30 s.
     */
    public final long durationFor(int points) {
        if (points < 100) return 10000;
        if (points < 300) return 15000;
        if (points < 1000) return 20000;
        if (points < 1500) return 25000;
        return 30000;
    }
}
