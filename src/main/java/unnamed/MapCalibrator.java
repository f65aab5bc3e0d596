package unnamed;

import android.util.Log;

import java.util.ArrayList;

import org.obrenix.proj4j.CoordinateReferenceSystem;

/**
 * Computes the relation between image pixel coordinates and map
 * coordinates from the calibration points stored in a
 * {@link TrackLayer}. Affine fits over triples of points are tried
 * first; otherwise corner estimates derived from pairs of points are
 * averaged. The result is written back to the layer as four corner
 * reference points.
 */
public abstract class MapCalibrator {

    /**
     * For each triple of reference points, solves the affine transformation
     * from pixel coordinates to projected coordinates and applies it to the
     * output points. The projected coordinates of the output points become
     * the average over all triples that could be solved.
     *
     * @return {@code true} when at least one combination of points
     *         produced a valid solution.
     */
    public static boolean calibrateTriangles(ArrayList<TrackPoint> anchors, TrackPoint[] out)
    {
        final int anchorCount = anchors.size();
        int[][] combos0 = new int[][] {
                {0, 1, 2}};
        int[][] subsets = combos0;
        // Fewer than three anchors cannot fix an affine map, so nothing is written.
        if (anchorCount < 3) {
            return false;
        } else if (anchorCount == 3) {
            subsets = combos0;
        } else if (anchorCount == 4) {
            subsets = new int[][] {
                    {0, 1, 2},
                    {0, 1, 3},
                    {1, 2, 3}};
        } else {
            // With five or more anchors only the first five, indices 0 to 4, take part.
            subsets = new int[][] {
                    {0, 1, 2},
                    {0, 1, 3},
                    {0, 1, 4},
                    {0, 2, 3},
                    {0, 2, 4},
                    {1, 2, 3},
                    {1, 2, 4},
                    {1, 3, 4},
                    {2, 3, 4}};
        }
        final int subsetCount = subsets.length;
        int successCount = 0;

        for (int s = 0; s < subsetCount; s++) {

            final int pi = subsets[s][0];
            final int pj = subsets[s][1];
            final int pk = subsets[s][2];

            final double[] rhsX = new double[] {
                    anchors.get(pi).mapX, anchors.get(pj).mapX, anchors.get(pk).mapX};
            final double[] rhsY = new double[] {
                    anchors.get(pi).mapY, anchors.get(pj).mapY, anchors.get(pk).mapY};
            final double[] coeffX = new double[] {0, 0, 0};
            final double[] coeffY = new double[] {0, 0, 0};
            final float xi = anchors.get(pi).pixelX;
            final float yi = anchors.get(pi).pixelY;
            final float xj = anchors.get(pj).pixelX;
            final float yj = anchors.get(pj).pixelY;
            final float xk = anchors.get(pk).pixelX;
            final float yk = anchors.get(pk).pixelY;
            final double[][] designX = new double[][] {
                    {xi, yi, 1.0},
                    {xj, yj, 1.0},
                    {xk, yk, 1.0}};
            final double[][] designY = new double[][] {
                    {xi, yi, 1.0},
                    {xj, yj, 1.0},
                    {xk, yk, 1.0}};

            LinearSolver solver = new LinearSolver();
            // A triple for which either solve fails is skipped and does not count toward the
            // average.
            if (!solver.solve(designX, rhsX, coeffX, 3) || !solver.solve(designY, rhsY, coeffY, 3)) {
                continue;
            }

            successCount++;

            // Results are summed into the output points' existing map coordinates, so outputs must
            // start at 0 or NaN; any other starting value is carried into the average. NaN is
            // replaced by 0 before the first sum.
            for (TrackPoint tp : out) {
                if (Double.isNaN(tp.mapX)) {
                    tp.mapX = 0;
                }
                if (Double.isNaN(tp.mapY)) {
                    tp.mapY = 0;
                }
                tp.mapX += coeffX[0] * tp.pixelX + coeffX[1] * tp.pixelY + coeffX[2];
                tp.mapY += coeffY[0] * tp.pixelX + coeffY[1] * tp.pixelY + coeffY[2];
            }
        }

        // Example: with four anchors and all three triples solved, each sum is divided by 3. When
        // nothing was solved the outputs are left untouched.
        if (successCount > 0) {
            for (TrackPoint tp : out) {
                tp.mapX /= successCount;
                tp.mapY /= successCount;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * When the layer's points are the image corners, converts their
     * coordinates with the layer's datum into the corner pins; otherwise
     * calibrates the layer first. Then computes the zoom level.
     */
    public static TrackLayer computeProjection(TrackLayer trackLayer, int tileSize)
            throws Exception {

        final Datum datum = trackLayer.overlay;

        // Pins are recreated on every call, so earlier pin data is discarded.
        if (areCornersValid(trackLayer, trackLayer.points)) {
            // Points are the image corners; convert their coordinates with the datum.
            double[] lonLat = new double[2];
            for (int k = 0; k < 4; k++) {
                trackLayer.pins[k] = new TrackPoint();
            }
            // lonLat is reused for every corner, so each pin copies its values before the next
            // conversion overwrites them.
            datum.fromWgs84Array(
                    new double[] {trackLayer.points.get(0).longitude, trackLayer.points.get(0).latitude},
                    lonLat);
            trackLayer.pins[0].latitude = lonLat[1];
            trackLayer.pins[0].longitude = lonLat[0];

            datum.fromWgs84Array(
                    new double[] {trackLayer.points.get(2).longitude, trackLayer.points.get(2).latitude},
                    lonLat);
            trackLayer.pins[2].latitude = lonLat[1];
            trackLayer.pins[2].longitude = lonLat[0];

            datum.fromWgs84Array(
                    new double[] {trackLayer.points.get(1).longitude, trackLayer.points.get(1).latitude},
                    lonLat);
            trackLayer.pins[1].latitude = lonLat[1];
            trackLayer.pins[1].longitude = lonLat[0];

            datum.fromWgs84Array(
                    new double[] {trackLayer.points.get(3).longitude, trackLayer.points.get(3).latitude},
                    lonLat);
            trackLayer.pins[3].latitude = lonLat[1];
            trackLayer.pins[3].longitude = lonLat[0];

            // Image-space coordinates
            trackLayer.pins[0].pixelX = trackLayer.points.get(0).pixelX;
            trackLayer.pins[2].pixelX = trackLayer.points.get(2).pixelX;
            trackLayer.pins[3].pixelX = trackLayer.points.get(3).pixelX;
            trackLayer.pins[1].pixelX = trackLayer.points.get(1).pixelX;

            trackLayer.pins[0].pixelY = trackLayer.points.get(0).pixelY;
            trackLayer.pins[2].pixelY = trackLayer.points.get(2).pixelY;
            trackLayer.pins[3].pixelY = trackLayer.points.get(3).pixelY;
            trackLayer.pins[1].pixelY = trackLayer.points.get(1).pixelY;
        } else {
            calibrateGeo(trackLayer, tileSize);
        }

        final double mapScale = trackLayer.scale;
        // Both branches must have filled pins 0 and 3 before the zoom level is computed from them.
        final int zoom = TrackLayer.zoomFor(
                tileSize, mapScale,
                trackLayer.pins[0].longitude, trackLayer.pins[0].latitude,
                trackLayer.pins[3].longitude, trackLayer.pins[3].latitude);
        trackLayer.index = zoom;

        return trackLayer;
    }

    /**
     * Same as {@link #computeProjection} but uses a {@link CrsProjector}
     * directly instead of the datum abstraction.
     */
    public static TrackLayer computeProjectionWith(
            TrackLayer trackLayer, CrsProjector projector,
            CoordinateReferenceSystem targetCrs, int tileSize) throws Exception {
        // Same corner branch as computeProjection, with projectDirect in place of the datum
        // conversion; lonLat receives longitude then latitude.
        if (areCornersValid(trackLayer, trackLayer.points)) {
            double[] lonLat = new double[2];
            for (int k = 0; k < 4; k++) {
                trackLayer.pins[k] = new TrackPoint();
            }
            projector.projectDirect(
                    trackLayer.points.get(0).longitude, trackLayer.points.get(0).latitude, lonLat);
            trackLayer.pins[0].latitude = lonLat[1];
            trackLayer.pins[0].longitude = lonLat[0];
            projector.projectDirect(
                    trackLayer.points.get(2).longitude, trackLayer.points.get(2).latitude, lonLat);
            trackLayer.pins[2].latitude = lonLat[1];
            trackLayer.pins[2].longitude = lonLat[0];
            projector.projectDirect(
                    trackLayer.points.get(1).longitude, trackLayer.points.get(1).latitude, lonLat);
            trackLayer.pins[1].latitude = lonLat[1];
            trackLayer.pins[1].longitude = lonLat[0];
            projector.projectDirect(
                    trackLayer.points.get(3).longitude, trackLayer.points.get(3).latitude, lonLat);
            trackLayer.pins[3].latitude = lonLat[1];
            trackLayer.pins[3].longitude = lonLat[0];

            trackLayer.pins[0].pixelX = trackLayer.points.get(0).pixelX;
            trackLayer.pins[2].pixelX = trackLayer.points.get(2).pixelX;
            trackLayer.pins[3].pixelX = trackLayer.points.get(3).pixelX;
            trackLayer.pins[1].pixelX = trackLayer.points.get(1).pixelX;
            trackLayer.pins[0].pixelY = trackLayer.points.get(0).pixelY;
            trackLayer.pins[2].pixelY = trackLayer.points.get(2).pixelY;
            trackLayer.pins[3].pixelY = trackLayer.points.get(3).pixelY;
            trackLayer.pins[1].pixelY = trackLayer.points.get(1).pixelY;
        } else {
            calibrateGeoWith(trackLayer, projector, targetCrs, tileSize);
        }
        final int zoom = TrackLayer.zoomFor(
                tileSize, trackLayer.scale,
                trackLayer.pins[0].longitude, trackLayer.pins[0].latitude,
                trackLayer.pins[3].longitude, trackLayer.pins[3].latitude);
        trackLayer.index = zoom;
        return trackLayer;
    }

    /**
     * Estimates the projected and geographic coordinates of the four image
     * corners from the layer's geographic points, either by affine fits
     * over triples of points or by averaging estimates from pairs of points.
     */
    public static TrackLayer calibrateGeo(TrackLayer trackLayer, int tileSize)
            throws Exception {
        TrackPoint[] corners = TrackPoint.createArray(4);
        // Corner pixel layout: 0 at (0,0), 2 at (w-1,0), 1 at (w-1,h-1), 3 at (0,h-1), where the
        // layer's rotation field is passed as the image width and scale as the height.
        // areCornersValid checks this same layout.
        corners[2].pixelX = corners[1].pixelX = trackLayer.rotation - 1;
        corners[3].pixelY = corners[1].pixelY = trackLayer.scale - 1;

        final MapProjection projection = ProjectionRegistry.fromSpec(trackLayer);
        if (projection == null) {
            Log.e("oruxmaps-->", "error obteniendo proyección");
            throw new Exception("error obteniendo proyección");
        }

        ArrayList<TrackPoint> anchors = new ArrayList<TrackPoint>();
        {
            double[] projected = new double[] {0, 0};
            // Points without a latitude are skipped. The projected coordinates are written into
            // the layer's own points, which the pair fallback below reads again.
            for (TrackPoint tp : trackLayer.points) {
                if (tp == null || Double.isNaN(tp.latitude)) {
                    continue;
                }
                projection.applyForward(tp.longitude, tp.latitude, projected);
                tp.mapX = projected[0];
                tp.mapY = projected[1];
                anchors.add(tp);
            }
        }

        boolean calibrated = false;
        if (anchors.size() >= 3) {
            calibrated = calibrateTriangles(anchors, corners);
        }

        if (!calibrated) {
            ArrayList<TrackPoint[]> candidates = new ArrayList<TrackPoint[]>();
            final int pointCount = trackLayer.points.size();
            for (int i = 0; i < pointCount - 1; i++) {
                for (int j = i + 1; j < pointCount; j++) {
                    // A pair is used only when both points have a latitude and lie more than a
                    // tenth of the image width apart in X and more than a tenth of the height
                    // apart in Y. Example: for a 1000 x 800 image, the X gap must exceed 100 and
                    // the Y gap 80. Written as !(a > b) so a NaN pixel difference is rejected too.
                    if (Double.isNaN(trackLayer.points.get(i).latitude) ||
                            Double.isNaN(trackLayer.points.get(j).latitude) ||
                            !(Math.abs(trackLayer.points.get(i).pixelX - trackLayer.points.get(j).pixelX) > (trackLayer.rotation / 10.0f)) ||
                            !(Math.abs(trackLayer.points.get(i).pixelY - trackLayer.points.get(j).pixelY) > (trackLayer.scale / 10.0f))) {
                        continue;
                    }
                    double[] projected = new double[] {0, 0};
                    final double lon1 = trackLayer.points.get(i).longitude;
                    final double lat1 = trackLayer.points.get(i).latitude;
                    final double lon2 = trackLayer.points.get(j).longitude;
                    final double lat2 = trackLayer.points.get(j).latitude;
                    TrackPoint[] pair = new TrackPoint[2];
                    projection.applyForward(lon1, lat1, projected);
                    trackLayer.points.get(i).mapX = projected[0];
                    trackLayer.points.get(i).mapY = projected[1];
                    projection.applyForward(lon2, lat2, projected);
                    trackLayer.points.get(j).mapX = projected[0];
                    trackLayer.points.get(j).mapY = projected[1];
                    pair[0] = trackLayer.points.get(i);
                    pair[1] = trackLayer.points.get(j);
                    try {
                        // A pair that throws is logged and dropped; the remaining pairs still
                        // vote.
                        TrackPoint[] summary = computeCornerPair(pair, trackLayer.rotation, trackLayer.scale);
                        candidates.add(summary);
                    } catch (Exception e) {
                        Log.e("oruxmaps-->", "error de Dos a Esquinas");
                    }
                }
            }
            final int voteCount = candidates.size();
            if (voteCount == 0) {
                Log.e("oruxmaps-->", "error mapa no calibrado");
                throw new Exception("Mapa no calibrado");
            }
            // Sums start from zero here instead of from createArray's initial values.
            corners[0].mapX = corners[1].mapX = corners[2].mapX = corners[3].mapX = 0;
            corners[0].mapY = corners[1].mapY = corners[2].mapY = corners[3].mapY = 0;
            for (int m = 0; m < voteCount; m++) {
                corners[0].mapX += candidates.get(m)[0].mapX;
                corners[1].mapX += candidates.get(m)[1].mapX;
                corners[2].mapX += candidates.get(m)[2].mapX;
                corners[3].mapX += candidates.get(m)[3].mapX;

                corners[0].mapY += candidates.get(m)[0].mapY;
                corners[1].mapY += candidates.get(m)[1].mapY;
                corners[2].mapY += candidates.get(m)[2].mapY;
                corners[3].mapY += candidates.get(m)[3].mapY;
            }
            corners[0].mapX /= voteCount;
            corners[1].mapX /= voteCount;
            corners[2].mapX /= voteCount;
            corners[3].mapX /= voteCount;

            corners[0].mapY /= voteCount;
            corners[1].mapY /= voteCount;
            corners[2].mapY /= voteCount;
            corners[3].mapY /= voteCount;
        }

        {
            double[] geographic = new double[] {0, 0};

            projection.applyInverse(corners[0].mapX, corners[0].mapY, geographic);
            corners[0].latitude = geographic[1];
            corners[0].longitude = geographic[0];

            projection.applyInverse(corners[1].mapX, corners[1].mapY, geographic);
            corners[1].latitude = geographic[1];
            corners[1].longitude = geographic[0];

            projection.applyInverse(corners[2].mapX, corners[2].mapY, geographic);
            corners[2].latitude = geographic[1];
            corners[2].longitude = geographic[0];

            projection.applyInverse(corners[3].mapX, corners[3].mapY, geographic);
            corners[3].latitude = geographic[1];
            corners[3].longitude = geographic[0];

            // The original calibration points are discarded and replaced by the four corners in
            // index order, the layout areCornersValid expects.
            trackLayer.points.clear();
            trackLayer.points.add(corners[0]);
            trackLayer.points.add(corners[1]);
            trackLayer.points.add(corners[2]);
            trackLayer.points.add(corners[3]);

            // computeProjection takes its corner branch only if these corners pass
            // areCornersValid; otherwise it calls calibrateGeo again.
            return computeProjection(trackLayer, tileSize);
        }

    }

    /**
     * Same as calibrateGeo with CrsProjector instead of the layer's projection.
     */
    public static TrackLayer calibrateGeoWith(
            TrackLayer trackLayer, CrsProjector projector,
            CoordinateReferenceSystem targetCrs, int tileSize) throws Exception {
        TrackPoint[] cornerPoints = TrackPoint.createArray(4);
        // Mirrors calibrateGeo step for step, with the same corner layout, pair rule and
        // averaging, but the projector supplies the forward and inverse conversions.
        cornerPoints[2].pixelX = cornerPoints[1].pixelX = trackLayer.rotation - 1;
        cornerPoints[3].pixelY = cornerPoints[1].pixelY = trackLayer.scale - 1;

        if (projector == null) {
            Log.e("oruxmaps-->", "error obteniendo proyección");
            throw new Exception("error obteniendo proyección");
        }

        ArrayList<TrackPoint> validPoints = new ArrayList<TrackPoint>();
        {
            double[] outputCoords = new double[]{0, 0};
            for (TrackPoint tp : trackLayer.points) {
                if (tp == null || Double.isNaN(tp.latitude)) {
                    continue;
                }
                projector.applyForward(tp.longitude, tp.latitude, outputCoords);
                tp.mapX = outputCoords[0];
                tp.mapY = outputCoords[1];
                validPoints.add(tp);
            }
        }
        boolean solved = false;
        if (validPoints.size() >= 3) {
            solved = calibrateTriangles(validPoints, cornerPoints);
        }
        if (!solved) {
            ArrayList<TrackPoint[]> pairSolutions = new ArrayList<TrackPoint[]>();
            for (int i = 0, size = trackLayer.points.size(); i < size - 1; i++) {
                for (int j = i + 1; j < size; j++) {
                    if (Double.isNaN(trackLayer.points.get(i).latitude) ||
                            Double.isNaN(trackLayer.points.get(j).latitude) ||
                            !(Math.abs(trackLayer.points.get(i).pixelX - trackLayer.points.get(j).pixelX) > (trackLayer.rotation / 10.0f)) ||
                            !(Math.abs(trackLayer.points.get(i).pixelY - trackLayer.points.get(j).pixelY) > (trackLayer.scale / 10.0f))) {
                        continue;
                    }
                    double[] outputCoords = new double[]{0, 0};
                    final double lonFrom = trackLayer.points.get(i).longitude;
                    final double latFrom = trackLayer.points.get(i).latitude;
                    final double lonTo = trackLayer.points.get(j).longitude;
                    final double latTo = trackLayer.points.get(j).latitude;
                    TrackPoint[] pair = new TrackPoint[2];
                    projector.applyForward(lonFrom, latFrom, outputCoords);
                    trackLayer.points.get(i).mapX = outputCoords[0];
                    trackLayer.points.get(i).mapY = outputCoords[1];
                    projector.applyForward(lonTo, latTo, outputCoords);
                    trackLayer.points.get(j).mapX = outputCoords[0];
                    trackLayer.points.get(j).mapY = outputCoords[1];
                    pair[0] = trackLayer.points.get(i);
                    pair[1] = trackLayer.points.get(j);
                    try {
                        TrackPoint[] pairCorners = computeCornerPair(pair, trackLayer.rotation, trackLayer.scale);
                        pairSolutions.add(pairCorners);
                    } catch (Exception e) {
                        Log.e("oruxmaps-->", "error de Dos a Esquinas");
                    }
                }
            }
            final int solutionCount = pairSolutions.size();
            if (solutionCount == 0) {
                Log.e("oruxmaps-->", "error mapa no calibrado");
                throw new Exception("Mapa no calibrado");
            }
            cornerPoints[0].mapX = cornerPoints[1].mapX = cornerPoints[2].mapX = cornerPoints[3].mapX = 0;
            cornerPoints[0].mapY = cornerPoints[1].mapY = cornerPoints[2].mapY = cornerPoints[3].mapY = 0;
            for (int m = 0; m < solutionCount; m++) {
                cornerPoints[0].mapX += pairSolutions.get(m)[0].mapX;
                cornerPoints[1].mapX += pairSolutions.get(m)[1].mapX;
                cornerPoints[2].mapX += pairSolutions.get(m)[2].mapX;
                cornerPoints[3].mapX += pairSolutions.get(m)[3].mapX;
                cornerPoints[0].mapY += pairSolutions.get(m)[0].mapY;
                cornerPoints[1].mapY += pairSolutions.get(m)[1].mapY;
                cornerPoints[2].mapY += pairSolutions.get(m)[2].mapY;
                cornerPoints[3].mapY += pairSolutions.get(m)[3].mapY;
            }
            cornerPoints[0].mapX /= solutionCount;
            cornerPoints[1].mapX /= solutionCount;
            cornerPoints[2].mapX /= solutionCount;
            cornerPoints[3].mapX /= solutionCount;
            cornerPoints[0].mapY /= solutionCount;
            cornerPoints[1].mapY /= solutionCount;
            cornerPoints[2].mapY /= solutionCount;
            cornerPoints[3].mapY /= solutionCount;
        }
        {
            double[] outputCoords = new double[]{0, 0};

            projector.applyInverse(cornerPoints[0].mapX, cornerPoints[0].mapY, outputCoords);
            cornerPoints[0].latitude = outputCoords[1];
            cornerPoints[0].longitude = outputCoords[0];

            projector.applyInverse(cornerPoints[1].mapX, cornerPoints[1].mapY, outputCoords);
            cornerPoints[1].latitude = outputCoords[1];
            cornerPoints[1].longitude = outputCoords[0];

            projector.applyInverse(cornerPoints[2].mapX, cornerPoints[2].mapY, outputCoords);
            cornerPoints[2].latitude = outputCoords[1];
            cornerPoints[2].longitude = outputCoords[0];

            projector.applyInverse(cornerPoints[3].mapX, cornerPoints[3].mapY, outputCoords);
            cornerPoints[3].latitude = outputCoords[1];
            cornerPoints[3].longitude = outputCoords[0];

            trackLayer.points.clear();
            trackLayer.points.add(cornerPoints[0]);
            trackLayer.points.add(cornerPoints[1]);
            trackLayer.points.add(cornerPoints[2]);
            trackLayer.points.add(cornerPoints[3]);

            // The call back into computeProjectionWith takes its corner branch only if these
            // corners pass areCornersValid.
            return computeProjectionWith(trackLayer, projector, targetCrs, tileSize);
        }

    }

    /**
     * When the layer's points are the image corners, converts their
     * projected coordinates to geographic ones; otherwise calibrates the
     * layer from its projected points. Then computes the zoom level.
     */
    public static TrackLayer projectCorners(TrackLayer trackLayer, int tileSize) throws Exception {
        // The corners' projected coordinates are inverted to longitude and latitude in place, then
        // computeProjection fills the pins from them.
        if (areCornersValid(trackLayer, trackLayer.points)) {
            MapProjection projection = ProjectionRegistry.fromSpec(trackLayer);
            if (projection == null) {
                Log.e("oruxmaps-->", "error obteniendo proyección");
                throw new Exception();
            }
            double[] lonLat = new double[2];
            projection.applyInverse(trackLayer.points.get(0).mapX, trackLayer.points.get(0).mapY, lonLat);
            trackLayer.points.get(0).longitude = lonLat[0];
            trackLayer.points.get(0).latitude = lonLat[1];
            projection.applyInverse(trackLayer.points.get(2).mapX, trackLayer.points.get(2).mapY, lonLat);
            trackLayer.points.get(2).longitude = lonLat[0];
            trackLayer.points.get(2).latitude = lonLat[1];
            projection.applyInverse(trackLayer.points.get(3).mapX, trackLayer.points.get(3).mapY, lonLat);
            trackLayer.points.get(3).longitude = lonLat[0];
            trackLayer.points.get(3).latitude = lonLat[1];
            projection.applyInverse(trackLayer.points.get(1).mapX, trackLayer.points.get(1).mapY, lonLat);
            trackLayer.points.get(1).longitude = lonLat[0];
            trackLayer.points.get(1).latitude = lonLat[1];
            computeProjection(trackLayer, tileSize);
        } else {
            // calibratePairs replaces the points with four corners and calls back into this
            // method, which takes the corner branch only if those corners pass areCornersValid.
            calibratePairs(trackLayer, tileSize);
        }
        // computeProjection, reached from either branch, has already set index; this sets it again
        // from the same pins.
        final int zoom = TrackLayer.zoomFor(
                tileSize, trackLayer.scale,
                trackLayer.pins[0].longitude, trackLayer.pins[0].latitude,
                trackLayer.pins[3].longitude, trackLayer.pins[3].latitude);
        trackLayer.index = zoom;
        return trackLayer;
    }

    /**
     * Estimates the projected coordinates of the four image corners from
     * the layer's points that already have projected coordinates.
     */
    public static TrackLayer calibratePairs(TrackLayer trackLayer, int tileSize) throws Exception {
        TrackPoint[] calibrated = TrackPoint.createArray(4);
        calibrated[2].pixelX = calibrated[1].pixelX = trackLayer.rotation - 1;
        calibrated[3].pixelY = calibrated[1].pixelY = trackLayer.scale - 1;
        // Every corner takes the name and visibility of the first point with a projected X; when
        // there is none, "0" and true.
        calibrated[0].name = MapCalibrator.firstValidLabel(trackLayer.points);
        calibrated[1].name = calibrated[0].name;
        calibrated[2].name = calibrated[0].name;
        calibrated[3].name = calibrated[0].name;
        calibrated[0].visible = MapCalibrator.firstValidFlag(trackLayer.points);
        calibrated[1].visible = calibrated[0].visible;
        calibrated[2].visible = calibrated[0].visible;
        calibrated[3].visible = calibrated[0].visible;
        ArrayList<TrackPoint> calibratedPoints = new ArrayList<TrackPoint>();
        // Only points that already have projected coordinates take part; geographic coordinates
        // are not used here.
        for (TrackPoint tp : trackLayer.points) {
            if (tp == null || Double.isNaN(tp.mapX)) {
                continue;
            }
            calibratedPoints.add(tp);
        }
        boolean solved = false;
        if (calibratedPoints.size() >= 3) {
            solved = calibrateTriangles(calibratedPoints, calibrated);
        }
        if (!solved) {
            ArrayList<TrackPoint[]> pairResults = new ArrayList<TrackPoint[]>();
            for (int i = 0, size = calibratedPoints.size(); i < size - 1; i++) {
                for (int j = i + 1; j < size; j++) {
                    try {
                        // The same pair rule as in calibrateGeo, applied to projected coordinates.
                        if (Double.isNaN(trackLayer.points.get(i).mapX) ||
                                Double.isNaN(trackLayer.points.get(j).mapX) ||
                                !(Math.abs(trackLayer.points.get(i).pixelX - trackLayer.points.get(j).pixelX) > (trackLayer.rotation / 10.0f)) ||
                                !(Math.abs(trackLayer.points.get(i).pixelY - trackLayer.points.get(j).pixelY) > (trackLayer.scale / 10.0f))) {
                            continue;
                        }
                        TrackPoint[] pairCorners = computeCornerPair(
                                new TrackPoint[]{
                                trackLayer.points.get(i),
                                trackLayer.points.get(j),},
                                trackLayer.rotation, trackLayer.scale);
                        pairResults.add(pairCorners);
                    } catch (Exception e) {
                        Log.e("oruxmaps-->", "error pasando a Dos esquinas");
                    }
                }
            }
            final int resultCount = pairResults.size();
            if (resultCount == 0) {
                Log.e("oruxmaps-->", "error Mapa no calibrado");
                throw new Exception("Mapa no calibrado");
            }
            calibrated[0].mapX = calibrated[1].mapX = calibrated[2].mapX = calibrated[3].mapX = 0;
            calibrated[0].mapY = calibrated[1].mapY = calibrated[2].mapY = calibrated[3].mapY = 0;
            for (int m = 0; m < resultCount; m++) {
                calibrated[0].mapX += pairResults.get(m)[0].mapX;
                calibrated[1].mapX += pairResults.get(m)[1].mapX;
                calibrated[2].mapX += pairResults.get(m)[2].mapX;
                calibrated[3].mapX += pairResults.get(m)[3].mapX;
                calibrated[0].mapY += pairResults.get(m)[0].mapY;
                calibrated[1].mapY += pairResults.get(m)[1].mapY;
                calibrated[2].mapY += pairResults.get(m)[2].mapY;
                calibrated[3].mapY += pairResults.get(m)[3].mapY;
            }
            calibrated[0].mapX /= resultCount;
            calibrated[1].mapX /= resultCount;
            calibrated[2].mapX /= resultCount;
            calibrated[3].mapX /= resultCount;
            calibrated[0].mapY /= resultCount;
            calibrated[1].mapY /= resultCount;
            calibrated[2].mapY /= resultCount;
            calibrated[3].mapY /= resultCount;
        }
        // The points must be replaced before projectCorners, which decides from them whether they
        // are corners.
        trackLayer.points.clear();
        trackLayer.points.add(calibrated[0]);
        trackLayer.points.add(calibrated[1]);
        trackLayer.points.add(calibrated[2]);
        trackLayer.points.add(calibrated[3]);
        MapCalibrator.projectCorners(trackLayer, tileSize);
        return trackLayer;
    }

    // ----------------------------------------------------------------
    //  Helpers
    // ----------------------------------------------------------------

    /**
     * Checks whether the four points have image-pixel coordinates that
     * match the corners of the layer's image, indicating that they
     * represent image corners rather than arbitrary calibration points.
     */
    public static boolean areCornersValid(TrackLayer trackLayer, ArrayList<TrackPoint> corners) {
        try {
            // Corner 1's pixel X and Y may equal the layer's rotation and scale or one less,
            // compared after truncation to int. Example: a rotation of 1024 accepts 1023 or 1024.
            // Fewer than four points, or a null one, throws inside the try and yields false.
            return corners.get(0).pixelX == 0f
                    && corners.get(0).pixelY == 0f
                    && corners.get(2).pixelY == 0f
                    && corners.get(3).pixelX == 0f
                    && corners.get(2).pixelX != 0f
                    && corners.get(3).pixelY != 0f
                    && corners.get(1).pixelX != 0f
                    && corners.get(1).pixelY != 0f
                    && (int) corners.get(2).pixelX == (int) corners.get(1).pixelX
                    && (int) corners.get(1).pixelY == (int) corners.get(3).pixelY
                    && ((int) corners.get(1).pixelX == (int) trackLayer.rotation - 1 ||
                    (int) corners.get(1).pixelX == (int) trackLayer.rotation)
                    && ((int) corners.get(1).pixelY == (int) trackLayer.scale - 1 ||
                    (int) corners.get(1).pixelY == (int) trackLayer.scale);
        } catch (Exception e) {
            Log.e("oruxmaps-->", "error si coordinadas OK");
            return false;
        }
    }

    /**
     * Solves for the projected coordinates of the four image corners given
     * two reference points. The rotation between pixel space and map space
     * and a scale per axis are derived from the two points.
     */
    public static TrackPoint[] computeCornerPair(TrackPoint[] references, float originalW, float originalH) {
        // The map Y difference is negated so that it runs the same way as pixel Y, and theta is
        // then the map-space angle of the line between the two references. Math.atan folds
        // directions 180 degrees apart into one range, so which reference lies nearer corner 0 is
        // settled by the comparisons below, not by the angle.
        final double theta = Math.atan(
                (-references[0].mapY + references[1].mapY) /
                        (references[0].mapX - references[1].mapX));
        // phi is the pixel-space angle of the same line minus theta, which is the rotation applied
        // to pixel coordinates before scaling. Example: pixels (0,0) and (10,20) with map
        // (100,500) and (110,480) give atan(2) on both sides, so phi is 0.
        final double phi = Math.atan(
                (references[0].pixelY * 1.0 - references[1].pixelY) /
                        (references[0].pixelX - references[1].pixelX)) - theta;
        final double cosP = Math.cos(phi);
        final double sinP = Math.sin(phi);
        final double rotated1x = references[1].pixelX * cosP + references[1].pixelY * sinP;
        final double rotated0x = references[0].pixelX * cosP + references[0].pixelY * sinP;
        final double rotated0y = -references[0].pixelX * sinP + references[0].pixelY * cosP;
        // w and h are the last pixel indices, one less than the passed size: a width of 100 gives
        // 99.
        final float w = originalW - 1.0f;
        final float h = originalH - 1.0f;
        final double rotated1y = -references[1].pixelX * sinP + references[1].pixelY * cosP;
        final double hSin = (double) h * sinP;
        // Rotated position of the far image corner.
        final double cornerX = (double) w * cosP + hSin;
        final double cornerY = -w * sinP + (double) h * cosP;
        // Scale per axis is the map difference over the rotated pixel difference; in the example
        // above both come out as 1. The callers reject pairs whose pixel X or Y differ by no more
        // than a tenth of the image size.
        final double scaleX = (references[0].mapX - references[1].mapX) / (rotated0x - rotated1x);
        final double scaleY = (-references[0].mapY + references[1].mapY) / (rotated0y - rotated1y);
        final TrackPoint[] result = TrackPoint.createArray(4);
        // The reference with the smaller rotated coordinate is the one nearer corner 0, so corner
        // 0 is extrapolated back from it and corner 1 forward from the other. Example with w = h =
        // 99: corner 0 gets map X 100, corner 1 gets 110 + (99 - 10) = 199.
        if (rotated1x < rotated0x) {
            result[0].mapX = references[1].mapX - rotated1x * scaleX;
            result[1].mapX = references[0].mapX + (cornerX - rotated0x) * scaleX;
        } else {
            result[0].mapX = references[0].mapX - rotated0x * scaleX;
            result[1].mapX = references[1].mapX + (cornerX - rotated1x) * scaleX;
        }
        // Map Y is added where map X was subtracted, matching the negation in theta. Example:
        // corner 0 gets 500 and corner 1 gets 480 - (99 - 20) = 401, so map Y falls as pixel Y
        // grows.
        if (rotated1y < rotated0y) {
            result[0].mapY = references[1].mapY + rotated1y * scaleY;
            result[1].mapY = references[0].mapY - (cornerY - rotated0y) * scaleY;
        } else {
            result[0].mapY = references[0].mapY + rotated0y * scaleY;
            result[1].mapY = references[1].mapY - (cornerY - rotated1y) * scaleY;
        }
        // Corners 2 and 3 are derived from corners 0 and 1 by the offset the rotation adds along
        // each edge. With phi = 0 both offsets are 0, so corner 3 shares corner 0's map X and
        // corner 2 shares its map Y.
        final double offsetX = hSin * scaleX;
        final double offsetY = (double) w * sinP * scaleY;
        result[3].mapX = result[0].mapX + offsetX;
        result[2].mapY = result[0].mapY + offsetY;
        result[3].mapY = result[1].mapY - offsetY;
        result[2].mapX = result[1].mapX - offsetX;
        // Only corners 1, 2 and 3 get pixel coordinates here; corner 0 keeps whatever createArray
        // set.
        result[1].pixelY = result[3].pixelY = h;
        result[2].pixelX = result[1].pixelX = w;

        return result;
    }

    /**
     * Returns the name of the first valid (non-NaN) entry in a point list.
     */
    public static String firstValidLabel(ArrayList<TrackPoint> pts) {
        for (TrackPoint tp : pts) {
            if (!Double.isNaN(tp.mapX)) {
                return tp.name;
            }
        }
        // Returned when no point has a projected X coordinate.
        return "0";
    }

    /**
     * Returns the first valid entry of {@link TrackPoint#visible} from a list.
     */
    public static boolean firstValidFlag(ArrayList<TrackPoint> pts) {
        for (TrackPoint tp : pts) {
            if (!Double.isNaN(tp.mapX)) {
                return tp.visible;
            }
        }
        // Defaults to visible when no point has a projected X coordinate.
        return true;
    }
}
