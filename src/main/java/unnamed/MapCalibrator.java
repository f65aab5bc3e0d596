/*
 * Fits image pixel positions to map coordinates for a TrackLayer and rewrites the layer's points
 * as four image corners. Points carry pixel coordinates in speed and bearing, geographic
 * coordinates in minLongitude and maxLongitude, and projected coordinates in minLatitude and
 * maxLatitude. calibrateGeo, calibrateGeoWith and calibratePairs first try affine fits over point
 * triples through calibrateTriangles, and otherwise average corner estimates from
 * computeCornerPair over well-separated pairs. Each then replaces the layer's points with the
 * corners and hands off to computeProjection, computeProjectionWith or projectCorners, which test
 * them with areCornersValid, fill the layer's pins and set its index from TrackLayer.zoomFor.
 */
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
        // The single triple used when exactly three anchors exist; subsets starts from it and is
        // replaced below depending on the count.
        int[][] combos0 = new int[][] {
                {0, 1, 2}};
        int[][] subsets = combos0;
        // Fewer than three anchors cannot fix the three unknowns per axis, so nothing is solved
        // and out is left untouched.
        if (anchorCount < 3) {
            return false;
        } else if (anchorCount == 3) {
            subsets = combos0;
        } else if (anchorCount == 4) {
            // With four anchors three triples are tried, each giving an independent fit that is
            // later averaged.
            subsets = new int[][] {
                    {0, 1, 2},
                    {0, 1, 3},
                    {1, 2, 3}};
        } else {
            // With five or more anchors only indices 0 to 4 appear in these nine triples, so
            // anchors beyond the fifth never influence the result.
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

            // pi, pj and pk index into anchors; each triple yields two 3x3 systems, one for
            // projected x and one for projected y.
            final int pi = subsets[s][0];
            final int pj = subsets[s][1];
            final int pk = subsets[s][2];

            // Right-hand sides are the anchors' projected x values in minLatitude and projected y
            // values in maxLatitude, as filled by the callers before this call.
            final double[] rhsX = new double[] {
                    anchors.get(pi).minLatitude, anchors.get(pj).minLatitude, anchors.get(pk).minLatitude};
            final double[] rhsY = new double[] {
                    anchors.get(pi).maxLatitude, anchors.get(pj).maxLatitude, anchors.get(pk).maxLatitude};
            final double[] coeffX = new double[] {0, 0, 0};
            final double[] coeffY = new double[] {0, 0, 0};
            // Pixel x comes from speed and pixel y from bearing; the floats are widened to double
            // when placed in the matrices.
            final float xi = anchors.get(pi).speed;
            final float yi = anchors.get(pi).bearing;
            final float xj = anchors.get(pj).speed;
            final float yj = anchors.get(pj).bearing;
            final float xk = anchors.get(pk).speed;
            final float yk = anchors.get(pk).bearing;
            // Each row is (x, y, 1), so the solution a, b, c satisfies a*x + b*y + c = projected
            // value for all three anchors.
            final double[][] designX = new double[][] {
                    {xi, yi, 1.0},
                    {xj, yj, 1.0},
                    {xk, yk, 1.0}};
            // A second, separate matrix with the same rows is handed to the y solve rather than
            // reusing designX.
            final double[][] designY = new double[][] {
                    {xi, yi, 1.0},
                    {xj, yj, 1.0},
                    {xk, yk, 1.0}};

            LinearSolver solver = new LinearSolver();
            // solve fills the coefficient array and returns a boolean; a false result from either
            // axis skips the whole triple, so a triple counts only when both axes solve.
            if (!solver.solve(designX, rhsX, coeffX, 3) || !solver.solve(designY, rhsY, coeffY, 3)) {
                continue;
            }

            // successCount is the divisor of the final average, so it must count only triples
            // whose fit was added to out.
            successCount++;

            // Every output point receives this triple's prediction at its own pixel position,
            // accumulated as a running sum.
            for (TrackPoint tp : out) {
                // A NaN in the sum would make every later addition NaN, so NaN coordinates are
                // turned into zero before the first prediction is added; coordinates that already
                // hold numbers are kept and summed onto.
                if (Double.isNaN(tp.minLatitude)) {
                    tp.minLatitude = 0;
                }
                if (Double.isNaN(tp.maxLatitude)) {
                    tp.maxLatitude = 0;
                }
                // Example: coefficients (2, 0, 500) map pixel x 100 to projected x 2*100 + 0*y +
                // 500 = 700, which is added to the running sum.
                tp.minLatitude += coeffX[0] * tp.speed + coeffX[1] * tp.bearing + coeffX[2];
                tp.maxLatitude += coeffY[0] * tp.speed + coeffY[1] * tp.bearing + coeffY[2];
            }
        }

        // Averaging: if two triples predicted 700 and 710, the sum 1410 divided by successCount 2
        // gives 705.
        if (successCount > 0) {
            for (TrackPoint tp : out) {
                tp.minLatitude /= successCount;
                tp.maxLatitude /= successCount;
            }
            return true;
        } else {
            // No triple solved, so out received no predictions and the callers fall back to pair
            // estimates.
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

        // The datum converts each corner's geographic coordinates; it is read once and used for
        // all four corners.
        final Datum datum = trackLayer.overlay;

        // The corner branch needs the points list to already hold the four corners in the layout
        // areCornersValid checks; otherwise the layer is calibrated first, and that calibration
        // calls back into this method with corner points.
        if (areCornersValid(trackLayer, trackLayer.points)) {
            // Points are the image corners; convert their coordinates with the datum.
            double[] lonLat = new double[2];
            // Fresh pins replace any from an earlier run, so values from a previous calibration do
            // not carry over into the new corners.
            for (int k = 0; k < 4; k++) {
                trackLayer.pins[k] = new TrackPoint();
            }
            // The same lonLat buffer is reused for every corner, so each result is copied into its
            // pin before the next conversion overwrites it; the order 0, 2, 1, 3 has no effect
            // because the corners are independent.
            datum.fromWgs84Array(
                    new double[] {trackLayer.points.get(0).minLongitude, trackLayer.points.get(0).maxLongitude},
                    lonLat);
            trackLayer.pins[0].maxLongitude = lonLat[1];
            trackLayer.pins[0].minLongitude = lonLat[0];

            datum.fromWgs84Array(
                    new double[] {trackLayer.points.get(2).minLongitude, trackLayer.points.get(2).maxLongitude},
                    lonLat);
            trackLayer.pins[2].maxLongitude = lonLat[1];
            trackLayer.pins[2].minLongitude = lonLat[0];

            datum.fromWgs84Array(
                    new double[] {trackLayer.points.get(1).minLongitude, trackLayer.points.get(1).maxLongitude},
                    lonLat);
            trackLayer.pins[1].maxLongitude = lonLat[1];
            trackLayer.pins[1].minLongitude = lonLat[0];

            datum.fromWgs84Array(
                    new double[] {trackLayer.points.get(3).minLongitude, trackLayer.points.get(3).maxLongitude},
                    lonLat);
            trackLayer.pins[3].maxLongitude = lonLat[1];
            trackLayer.pins[3].minLongitude = lonLat[0];

            // Image-space coordinates
            trackLayer.pins[0].speed = trackLayer.points.get(0).speed;
            trackLayer.pins[2].speed = trackLayer.points.get(2).speed;
            trackLayer.pins[3].speed = trackLayer.points.get(3).speed;
            trackLayer.pins[1].speed = trackLayer.points.get(1).speed;

            trackLayer.pins[0].bearing = trackLayer.points.get(0).bearing;
            trackLayer.pins[2].bearing = trackLayer.points.get(2).bearing;
            trackLayer.pins[3].bearing = trackLayer.points.get(3).bearing;
            trackLayer.pins[1].bearing = trackLayer.points.get(1).bearing;
        } else {
            // calibrateGeo replaces the points with four corners and re-enters computeProjection,
            // so the pins are filled by the time control returns here.
            calibrateGeo(trackLayer, tileSize);
        }

        final double mapScale = trackLayer.scale;
        // The zoom is derived from the layer's scale and the converted coordinates of pins 0 and
        // 3, which must therefore be filled by either branch before this call.
        final int zoom = TrackLayer.zoomFor(
                tileSize, mapScale,
                trackLayer.pins[0].minLongitude, trackLayer.pins[0].maxLongitude,
                trackLayer.pins[3].minLongitude, trackLayer.pins[3].maxLongitude);
        // The zoom is stored in index; on the calibration path the nested call has already stored
        // it, and this repeats the same computation.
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
        // Mirrors computeProjection, but each corner's geographic coordinates go through
        // projector.projectDirect instead of the layer's datum.
        if (areCornersValid(trackLayer, trackLayer.points)) {
            double[] lonLat = new double[2];
            for (int k = 0; k < 4; k++) {
                trackLayer.pins[k] = new TrackPoint();
            }
            // lonLat is reused across the four calls, so each pair is copied out immediately.
            projector.projectDirect(
                    trackLayer.points.get(0).minLongitude, trackLayer.points.get(0).maxLongitude, lonLat);
            trackLayer.pins[0].maxLongitude = lonLat[1];
            trackLayer.pins[0].minLongitude = lonLat[0];
            projector.projectDirect(
                    trackLayer.points.get(2).minLongitude, trackLayer.points.get(2).maxLongitude, lonLat);
            trackLayer.pins[2].maxLongitude = lonLat[1];
            trackLayer.pins[2].minLongitude = lonLat[0];
            projector.projectDirect(
                    trackLayer.points.get(1).minLongitude, trackLayer.points.get(1).maxLongitude, lonLat);
            trackLayer.pins[1].maxLongitude = lonLat[1];
            trackLayer.pins[1].minLongitude = lonLat[0];
            projector.projectDirect(
                    trackLayer.points.get(3).minLongitude, trackLayer.points.get(3).maxLongitude, lonLat);
            trackLayer.pins[3].maxLongitude = lonLat[1];
            trackLayer.pins[3].minLongitude = lonLat[0];

            // Pixel coordinates are copied unchanged, so each pin keeps its corner position in the
            // image.
            trackLayer.pins[0].speed = trackLayer.points.get(0).speed;
            trackLayer.pins[2].speed = trackLayer.points.get(2).speed;
            trackLayer.pins[3].speed = trackLayer.points.get(3).speed;
            trackLayer.pins[1].speed = trackLayer.points.get(1).speed;
            trackLayer.pins[0].bearing = trackLayer.points.get(0).bearing;
            trackLayer.pins[2].bearing = trackLayer.points.get(2).bearing;
            trackLayer.pins[3].bearing = trackLayer.points.get(3).bearing;
            trackLayer.pins[1].bearing = trackLayer.points.get(1).bearing;
        } else {
            // targetCrs is only passed along; calibrateGeoWith returns through this method again
            // with the corner points in place.
            calibrateGeoWith(trackLayer, projector, targetCrs, tileSize);
        }
        // Same zoom computation as computeProjection, using pins 0 and 3.
        final int zoom = TrackLayer.zoomFor(
                tileSize, trackLayer.scale,
                trackLayer.pins[0].minLongitude, trackLayer.pins[0].maxLongitude,
                trackLayer.pins[3].minLongitude, trackLayer.pins[3].maxLongitude);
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
        // Corners 1 and 2 get pixel x rotation - 1 and corners 1 and 3 get pixel y scale - 1; for
        // example rotation 1024 gives x 1023, a value areCornersValid accepts.
        corners[2].speed = corners[1].speed = trackLayer.rotation - 1;
        corners[3].bearing = corners[1].bearing = trackLayer.scale - 1;

        // The projection is built from the layer; without one no point can be converted, so the
        // method fails before touching any point.
        final MapProjection projection = ProjectionRegistry.fromSpec(trackLayer);
        if (projection == null) {
            Log.e("oruxmaps-->", "error obteniendo proyección");
            throw new Exception("error obteniendo proyección");
        }

        // anchors holds references to the layer's own points, so the projected coordinates written
        // below stay on those points after this method.
        ArrayList<TrackPoint> anchors = new ArrayList<TrackPoint>();
        {
            double[] projected = new double[] {0, 0};
            for (TrackPoint tp : trackLayer.points) {
                // Points that are null or whose maxLongitude is NaN are left out and get no
                // projected coordinates in this pass.
                if (tp == null || Double.isNaN(tp.maxLongitude)) {
                    continue;
                }
                // Forward projection turns (minLongitude, maxLongitude) into projected x and y,
                // stored in minLatitude and maxLatitude where calibrateTriangles reads them.
                projection.applyForward(tp.minLongitude, tp.maxLongitude, projected);
                tp.minLatitude = projected[0];
                tp.maxLatitude = projected[1];
                anchors.add(tp);
            }
        }

        boolean calibrated = false;
        // Three or more projected points allow affine fits; with fewer the pair fallback runs
        // directly.
        if (anchors.size() >= 3) {
            calibrated = calibrateTriangles(anchors, corners);
        }

        // Fallback: every usable pair of points is turned into four corner estimates, and the
        // estimates are averaged.
        if (!calibrated) {
            ArrayList<TrackPoint[]> candidates = new ArrayList<TrackPoint[]>();
            final int pointCount = trackLayer.points.size();
            // All index pairs i < j are visited once, so n points give n(n-1)/2 pairs before
            // filtering; 5 points give 10.
            for (int i = 0; i < pointCount - 1; i++) {
                for (int j = i + 1; j < pointCount; j++) {
                    // A pair is used only when both points have a maxLongitude and their pixel
                    // positions differ by more than a tenth of rotation in x and a tenth of scale
                    // in y; with rotation 1000 and scale 800 the gaps must exceed 100 and 80
                    // pixels. This keeps the pixel differences that computeCornerPair divides by
                    // away from zero.
                    if (Double.isNaN(trackLayer.points.get(i).maxLongitude) ||
                            Double.isNaN(trackLayer.points.get(j).maxLongitude) ||
                            !(Math.abs(trackLayer.points.get(i).speed - trackLayer.points.get(j).speed) > (trackLayer.rotation / 10.0f)) ||
                            !(Math.abs(trackLayer.points.get(i).bearing - trackLayer.points.get(j).bearing) > (trackLayer.scale / 10.0f))) {
                        continue;
                    }
                    double[] projected = new double[] {0, 0};
                    final double lon1 = trackLayer.points.get(i).minLongitude;
                    final double lat1 = trackLayer.points.get(i).maxLongitude;
                    final double lon2 = trackLayer.points.get(j).minLongitude;
                    final double lat2 = trackLayer.points.get(j).maxLongitude;
                    TrackPoint[] pair = new TrackPoint[2];
                    // Both points are projected and written back onto the layer's points before
                    // computeCornerPair reads their minLatitude and maxLatitude.
                    projection.applyForward(lon1, lat1, projected);
                    trackLayer.points.get(i).minLatitude = projected[0];
                    trackLayer.points.get(i).maxLatitude = projected[1];
                    projection.applyForward(lon2, lat2, projected);
                    trackLayer.points.get(j).minLatitude = projected[0];
                    trackLayer.points.get(j).maxLatitude = projected[1];
                    pair[0] = trackLayer.points.get(i);
                    pair[1] = trackLayer.points.get(j);
                    // A failing pair is logged and dropped, so one bad pair does not stop the
                    // others from contributing.
                    try {
                        TrackPoint[] summary = computeCornerPair(pair, trackLayer.rotation, trackLayer.scale);
                        candidates.add(summary);
                    } catch (Exception e) {
                        Log.e("oruxmaps-->", "error de Dos a Esquinas");
                    }
                }
            }
            final int voteCount = candidates.size();
            // With no usable pair there is nothing to average, so the layer cannot be calibrated
            // and an exception is thrown before the points list is replaced.
            if (voteCount == 0) {
                Log.e("oruxmaps-->", "error mapa no calibrado");
                throw new Exception("Mapa no calibrado");
            }
            // The sums must start from zero, independent of the values the corners were created
            // with.
            corners[0].minLatitude = corners[1].minLatitude = corners[2].minLatitude = corners[3].minLatitude = 0;
            corners[0].maxLatitude = corners[1].maxLatitude = corners[2].maxLatitude = corners[3].maxLatitude = 0;
            // Each candidate contributes its four projected corners; dividing by voteCount below
            // gives the mean, so x estimates 900 and 910 from two pairs average to 905.
            for (int m = 0; m < voteCount; m++) {
                corners[0].minLatitude += candidates.get(m)[0].minLatitude;
                corners[1].minLatitude += candidates.get(m)[1].minLatitude;
                corners[2].minLatitude += candidates.get(m)[2].minLatitude;
                corners[3].minLatitude += candidates.get(m)[3].minLatitude;

                corners[0].maxLatitude += candidates.get(m)[0].maxLatitude;
                corners[1].maxLatitude += candidates.get(m)[1].maxLatitude;
                corners[2].maxLatitude += candidates.get(m)[2].maxLatitude;
                corners[3].maxLatitude += candidates.get(m)[3].maxLatitude;
            }
            corners[0].minLatitude /= voteCount;
            corners[1].minLatitude /= voteCount;
            corners[2].minLatitude /= voteCount;
            corners[3].minLatitude /= voteCount;

            corners[0].maxLatitude /= voteCount;
            corners[1].maxLatitude /= voteCount;
            corners[2].maxLatitude /= voteCount;
            corners[3].maxLatitude /= voteCount;
        }

        {
            // Both paths end here: each corner's projected x and y are inverse-projected to
            // geographic coordinates stored in minLongitude and maxLongitude.
            double[] geographic = new double[] {0, 0};

            projection.applyInverse(corners[0].minLatitude, corners[0].maxLatitude, geographic);
            corners[0].maxLongitude = geographic[1];
            corners[0].minLongitude = geographic[0];

            projection.applyInverse(corners[1].minLatitude, corners[1].maxLatitude, geographic);
            corners[1].maxLongitude = geographic[1];
            corners[1].minLongitude = geographic[0];

            projection.applyInverse(corners[2].minLatitude, corners[2].maxLatitude, geographic);
            corners[2].maxLongitude = geographic[1];
            corners[2].minLongitude = geographic[0];

            projection.applyInverse(corners[3].minLatitude, corners[3].maxLatitude, geographic);
            corners[3].maxLongitude = geographic[1];
            corners[3].minLongitude = geographic[0];

            // The layer's points are replaced by the four corners in index order 0 to 3, the order
            // areCornersValid expects.
            trackLayer.points.clear();
            trackLayer.points.add(corners[0]);
            trackLayer.points.add(corners[1]);
            trackLayer.points.add(corners[2]);
            trackLayer.points.add(corners[3]);

            // computeProjection then works from these corner points to set the pins and the zoom,
            // and its result is returned as this method's result.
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
        // Same corner pixel setup as calibrateGeo: corners 1 and 2 at x = rotation - 1, corners 1
        // and 3 at y = scale - 1.
        cornerPoints[2].speed = cornerPoints[1].speed = trackLayer.rotation - 1;
        cornerPoints[3].bearing = cornerPoints[1].bearing = trackLayer.scale - 1;

        // The null check runs after the corners are created but before any point is projected, so
        // a missing projector leaves the layer's points unchanged.
        if (projector == null) {
            Log.e("oruxmaps-->", "error obteniendo proyección");
            throw new Exception("error obteniendo proyección");
        }

        // validPoints shares the layer's point objects, which receive projected coordinates in
        // place.
        ArrayList<TrackPoint> validPoints = new ArrayList<TrackPoint>();
        {
            double[] outputCoords = new double[]{0, 0};
            for (TrackPoint tp : trackLayer.points) {
                if (tp == null || Double.isNaN(tp.maxLongitude)) {
                    continue;
                }
                projector.applyForward(tp.minLongitude, tp.maxLongitude, outputCoords);
                tp.minLatitude = outputCoords[0];
                tp.maxLatitude = outputCoords[1];
                validPoints.add(tp);
            }
        }
        // solved stays false with fewer than three valid points, sending control to the pair
        // fallback.
        boolean solved = false;
        if (validPoints.size() >= 3) {
            solved = calibrateTriangles(validPoints, cornerPoints);
        }
        if (!solved) {
            ArrayList<TrackPoint[]> pairSolutions = new ArrayList<TrackPoint[]>();
            for (int i = 0, size = trackLayer.points.size(); i < size - 1; i++) {
                for (int j = i + 1; j < size; j++) {
                    // Same pair filter as calibrateGeo: both points need a maxLongitude and pixel
                    // gaps above a tenth of rotation in x and of scale in y.
                    if (Double.isNaN(trackLayer.points.get(i).maxLongitude) ||
                            Double.isNaN(trackLayer.points.get(j).maxLongitude) ||
                            !(Math.abs(trackLayer.points.get(i).speed - trackLayer.points.get(j).speed) > (trackLayer.rotation / 10.0f)) ||
                            !(Math.abs(trackLayer.points.get(i).bearing - trackLayer.points.get(j).bearing) > (trackLayer.scale / 10.0f))) {
                        continue;
                    }
                    double[] outputCoords = new double[]{0, 0};
                    final double lonFrom = trackLayer.points.get(i).minLongitude;
                    final double latFrom = trackLayer.points.get(i).maxLongitude;
                    final double lonTo = trackLayer.points.get(j).minLongitude;
                    final double latTo = trackLayer.points.get(j).maxLongitude;
                    TrackPoint[] pair = new TrackPoint[2];
                    projector.applyForward(lonFrom, latFrom, outputCoords);
                    trackLayer.points.get(i).minLatitude = outputCoords[0];
                    trackLayer.points.get(i).maxLatitude = outputCoords[1];
                    projector.applyForward(lonTo, latTo, outputCoords);
                    trackLayer.points.get(j).minLatitude = outputCoords[0];
                    trackLayer.points.get(j).maxLatitude = outputCoords[1];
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
            // An empty solution list means calibration failed; the exception leaves the layer's
            // points list as it was, apart from projected coordinates already written onto its
            // points.
            final int solutionCount = pairSolutions.size();
            if (solutionCount == 0) {
                Log.e("oruxmaps-->", "error mapa no calibrado");
                throw new Exception("Mapa no calibrado");
            }
            // Zeroed before summation so the average counts only the pair solutions.
            cornerPoints[0].minLatitude = cornerPoints[1].minLatitude = cornerPoints[2].minLatitude = cornerPoints[3].minLatitude = 0;
            cornerPoints[0].maxLatitude = cornerPoints[1].maxLatitude = cornerPoints[2].maxLatitude = cornerPoints[3].maxLatitude = 0;
            for (int m = 0; m < solutionCount; m++) {
                cornerPoints[0].minLatitude += pairSolutions.get(m)[0].minLatitude;
                cornerPoints[1].minLatitude += pairSolutions.get(m)[1].minLatitude;
                cornerPoints[2].minLatitude += pairSolutions.get(m)[2].minLatitude;
                cornerPoints[3].minLatitude += pairSolutions.get(m)[3].minLatitude;
                cornerPoints[0].maxLatitude += pairSolutions.get(m)[0].maxLatitude;
                cornerPoints[1].maxLatitude += pairSolutions.get(m)[1].maxLatitude;
                cornerPoints[2].maxLatitude += pairSolutions.get(m)[2].maxLatitude;
                cornerPoints[3].maxLatitude += pairSolutions.get(m)[3].maxLatitude;
            }
            cornerPoints[0].minLatitude /= solutionCount;
            cornerPoints[1].minLatitude /= solutionCount;
            cornerPoints[2].minLatitude /= solutionCount;
            cornerPoints[3].minLatitude /= solutionCount;
            cornerPoints[0].maxLatitude /= solutionCount;
            cornerPoints[1].maxLatitude /= solutionCount;
            cornerPoints[2].maxLatitude /= solutionCount;
            cornerPoints[3].maxLatitude /= solutionCount;
        }
        {
            // Converts each averaged corner back to geographic coordinates with the projector's
            // inverse.
            double[] outputCoords = new double[]{0, 0};

            projector.applyInverse(cornerPoints[0].minLatitude, cornerPoints[0].maxLatitude, outputCoords);
            cornerPoints[0].maxLongitude = outputCoords[1];
            cornerPoints[0].minLongitude = outputCoords[0];

            projector.applyInverse(cornerPoints[1].minLatitude, cornerPoints[1].maxLatitude, outputCoords);
            cornerPoints[1].maxLongitude = outputCoords[1];
            cornerPoints[1].minLongitude = outputCoords[0];

            projector.applyInverse(cornerPoints[2].minLatitude, cornerPoints[2].maxLatitude, outputCoords);
            cornerPoints[2].maxLongitude = outputCoords[1];
            cornerPoints[2].minLongitude = outputCoords[0];

            projector.applyInverse(cornerPoints[3].minLatitude, cornerPoints[3].maxLatitude, outputCoords);
            cornerPoints[3].maxLongitude = outputCoords[1];
            cornerPoints[3].minLongitude = outputCoords[0];

            // The corners replace all original points, so the earlier calibration points are gone
            // after this call.
            trackLayer.points.clear();
            trackLayer.points.add(cornerPoints[0]);
            trackLayer.points.add(cornerPoints[1]);
            trackLayer.points.add(cornerPoints[2]);
            trackLayer.points.add(cornerPoints[3]);

            // Finishes through computeProjectionWith, which fills the pins and stores the zoom.
            return computeProjectionWith(trackLayer, projector, targetCrs, tileSize);
        }

    }

    /**
     * When the layer's points are the image corners, converts their
     * projected coordinates to geographic ones; otherwise calibrates the
     * layer from its projected points. Then computes the zoom level.
     */
    public static TrackLayer projectCorners(TrackLayer trackLayer, int tileSize) throws Exception {
        // Corner branch: the points already are image corners with projected coordinates, so only
        // their geographic coordinates are computed here.
        if (areCornersValid(trackLayer, trackLayer.points)) {
            // The projection is only needed on the corner branch, so it is looked up here rather
            // than before the test.
            MapProjection projection = ProjectionRegistry.fromSpec(trackLayer);
            if (projection == null) {
                Log.e("oruxmaps-->", "error obteniendo proyección");
                throw new Exception();
            }
            double[] lonLat = new double[2];
            // Inverse projection writes geographic coordinates into each point, overwriting
            // minLongitude and maxLongitude; the buffer is reused, so values are copied before the
            // next call.
            projection.applyInverse(trackLayer.points.get(0).minLatitude, trackLayer.points.get(0).maxLatitude, lonLat);
            trackLayer.points.get(0).minLongitude = lonLat[0];
            trackLayer.points.get(0).maxLongitude = lonLat[1];
            projection.applyInverse(trackLayer.points.get(2).minLatitude, trackLayer.points.get(2).maxLatitude, lonLat);
            trackLayer.points.get(2).minLongitude = lonLat[0];
            trackLayer.points.get(2).maxLongitude = lonLat[1];
            projection.applyInverse(trackLayer.points.get(3).minLatitude, trackLayer.points.get(3).maxLatitude, lonLat);
            trackLayer.points.get(3).minLongitude = lonLat[0];
            trackLayer.points.get(3).maxLongitude = lonLat[1];
            projection.applyInverse(trackLayer.points.get(1).minLatitude, trackLayer.points.get(1).maxLatitude, lonLat);
            trackLayer.points.get(1).minLongitude = lonLat[0];
            trackLayer.points.get(1).maxLongitude = lonLat[1];
            // computeProjection then receives the same four corner points and builds the pins from
            // the new geographic values; its returned layer is this same object.
            computeProjection(trackLayer, tileSize);
        } else {
            // calibratePairs replaces the points with four corners and calls back into
            // projectCorners, so the pins exist when the zoom is computed below.
            calibratePairs(trackLayer, tileSize);
        }
        // Recomputes the zoom already stored by the nested call, from pins 0 and 3 and the layer
        // scale.
        final int zoom = TrackLayer.zoomFor(
                tileSize, trackLayer.scale,
                trackLayer.pins[0].minLongitude, trackLayer.pins[0].maxLongitude,
                trackLayer.pins[3].minLongitude, trackLayer.pins[3].maxLongitude);
        trackLayer.index = zoom;
        return trackLayer;
    }

    /**
     * Estimates the projected coordinates of the four image corners from
     * the layer's points that already have projected coordinates.
     */
    public static TrackLayer calibratePairs(TrackLayer trackLayer, int tileSize) throws Exception {
        // Corners get the same pixel layout as in calibrateGeo, plus a name and visible flag taken
        // from the first point with a projected x.
        TrackPoint[] calibrated = TrackPoint.createArray(4);
        calibrated[2].speed = calibrated[1].speed = trackLayer.rotation - 1;
        calibrated[3].bearing = calibrated[1].bearing = trackLayer.scale - 1;
        // All four corners share one name and one visible flag; with no qualifying point these
        // become "0" and true.
        calibrated[0].name = MapCalibrator.firstValidLabel(trackLayer.points);
        calibrated[1].name = calibrated[0].name;
        calibrated[2].name = calibrated[0].name;
        calibrated[3].name = calibrated[0].name;
        calibrated[0].visible = MapCalibrator.firstValidFlag(trackLayer.points);
        calibrated[1].visible = calibrated[0].visible;
        calibrated[2].visible = calibrated[0].visible;
        calibrated[3].visible = calibrated[0].visible;
        // Unlike calibrateGeo, no projection is applied: only points whose projected x
        // (minLatitude) is already set take part.
        ArrayList<TrackPoint> calibratedPoints = new ArrayList<TrackPoint>();
        for (TrackPoint tp : trackLayer.points) {
            if (tp == null || Double.isNaN(tp.minLatitude)) {
                continue;
            }
            calibratedPoints.add(tp);
        }
        // Affine fits over triples are attempted first when at least three such points exist.
        boolean solved = false;
        if (calibratedPoints.size() >= 3) {
            solved = calibrateTriangles(calibratedPoints, calibrated);
        }
        if (!solved) {
            // Fallback over every pair of layer points, averaged the same way as in calibrateGeo.
            ArrayList<TrackPoint[]> pairResults = new ArrayList<TrackPoint[]>();
            for (int i = 0, size = trackLayer.points.size(); i < size - 1; i++) {
                for (int j = i + 1; j < size; j++) {
                    // The filter sits inside the try, so an exception while reading a pair or
                    // computing its corners is logged and that pair skipped.
                    try {
                        // Pairs need a projected x on both points and pixel gaps above a tenth of
                        // rotation in x and a tenth of scale in y.
                        if (Double.isNaN(trackLayer.points.get(i).minLatitude) ||
                                Double.isNaN(trackLayer.points.get(j).minLatitude) ||
                                !(Math.abs(trackLayer.points.get(i).speed - trackLayer.points.get(j).speed) > (trackLayer.rotation / 10.0f)) ||
                                !(Math.abs(trackLayer.points.get(i).bearing - trackLayer.points.get(j).bearing) > (trackLayer.scale / 10.0f))) {
                            continue;
                        }
                        // The pair is passed directly; its points already hold projected
                        // coordinates, so nothing is converted first.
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
            // No pair passed, so the layer cannot be calibrated; the points list has not been
            // modified at this stage.
            if (resultCount == 0) {
                Log.e("oruxmaps-->", "error Mapa no calibrado");
                throw new Exception("Mapa no calibrado");
            }
            // Sums start at zero so the division below yields the plain mean of the pair
            // estimates.
            calibrated[0].minLatitude = calibrated[1].minLatitude = calibrated[2].minLatitude = calibrated[3].minLatitude = 0;
            calibrated[0].maxLatitude = calibrated[1].maxLatitude = calibrated[2].maxLatitude = calibrated[3].maxLatitude = 0;
            for (int m = 0; m < resultCount; m++) {
                calibrated[0].minLatitude += pairResults.get(m)[0].minLatitude;
                calibrated[1].minLatitude += pairResults.get(m)[1].minLatitude;
                calibrated[2].minLatitude += pairResults.get(m)[2].minLatitude;
                calibrated[3].minLatitude += pairResults.get(m)[3].minLatitude;
                calibrated[0].maxLatitude += pairResults.get(m)[0].maxLatitude;
                calibrated[1].maxLatitude += pairResults.get(m)[1].maxLatitude;
                calibrated[2].maxLatitude += pairResults.get(m)[2].maxLatitude;
                calibrated[3].maxLatitude += pairResults.get(m)[3].maxLatitude;
            }
            calibrated[0].minLatitude /= resultCount;
            calibrated[1].minLatitude /= resultCount;
            calibrated[2].minLatitude /= resultCount;
            calibrated[3].minLatitude /= resultCount;
            calibrated[0].maxLatitude /= resultCount;
            calibrated[1].maxLatitude /= resultCount;
            calibrated[2].maxLatitude /= resultCount;
            calibrated[3].maxLatitude /= resultCount;
        }
        // The four corners replace the calibration points in order 0 to 3.
        trackLayer.points.clear();
        trackLayer.points.add(calibrated[0]);
        trackLayer.points.add(calibrated[1]);
        trackLayer.points.add(calibrated[2]);
        trackLayer.points.add(calibrated[3]);
        // projectCorners inverse-projects the corners, fills the pins and sets the zoom; it works
        // on this same layer, which is returned here.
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
        // Any exception while reading the list, such as IndexOutOfBoundsException from a list with
        // fewer than four entries, is logged and reported as false.
        try {
            // Expected layout: corner 0 at pixel (0, 0), corner 2 on row 0 with non-zero x, corner
            // 3 in column 0 with non-zero y, corner 1 with both non-zero. Corners 1 and 2 must
            // share x and corners 1 and 3 share y after truncation to int, and corner 1 must sit
            // at rotation or rotation - 1 in x and at scale or scale - 1 in y; the cast applies
            // before the subtraction. Rotation 1024 accepts corner 1 x of 1023 or 1024.
            return corners.get(0).speed == 0f
                    && corners.get(0).bearing == 0f
                    && corners.get(2).bearing == 0f
                    && corners.get(3).speed == 0f
                    && corners.get(2).speed != 0f
                    && corners.get(3).bearing != 0f
                    && corners.get(1).speed != 0f
                    && corners.get(1).bearing != 0f
                    && (int) corners.get(2).speed == (int) corners.get(1).speed
                    && (int) corners.get(1).bearing == (int) corners.get(3).bearing
                    && ((int) corners.get(1).speed == (int) trackLayer.rotation - 1 ||
                    (int) corners.get(1).speed == (int) trackLayer.rotation)
                    && ((int) corners.get(1).bearing == (int) trackLayer.scale - 1 ||
                    (int) corners.get(1).bearing == (int) trackLayer.scale);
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
        // theta is the angle of the line between the two points in projected space, with the
        // projected y difference entering with reversed sign; atan keeps it within -pi/2 to pi/2,
        // so equal projected x gives plus or minus pi/2.
        final double theta = Math.atan(
                (-references[0].maxLatitude + references[1].maxLatitude) /
                        (references[0].minLatitude - references[1].minLatitude));
        // phi is the pixel-space angle of the same line minus theta, the rotation between pixel
        // axes and projected axes; the pixel differences are non-zero for pairs that pass the
        // callers' filters.
        final double phi = Math.atan(
                (references[0].bearing * 1.0 - references[1].bearing) /
                        (references[0].speed - references[1].speed)) - theta;
        final double cosP = Math.cos(phi);
        final double sinP = Math.sin(phi);
        // Pixel positions of both points rotated by phi, so their axes line up with the projected
        // axes.
        final double rotated1x = references[1].speed * cosP + references[1].bearing * sinP;
        final double rotated0x = references[0].speed * cosP + references[0].bearing * sinP;
        final double rotated0y = -references[0].speed * sinP + references[0].bearing * cosP;
        // w and h are the largest pixel x and y, one less than the image extent passed in.
        final float w = originalW - 1.0f;
        final float h = originalH - 1.0f;
        final double rotated1y = -references[1].speed * sinP + references[1].bearing * cosP;
        // hSin is reused below for the x offset between corners 0 and 3.
        final double hSin = (double) h * sinP;
        // Rotated position of the far image corner.
        final double cornerX = (double) w * cosP + hSin;
        final double cornerY = -w * sinP + (double) h * cosP;
        // Scales are projected units per rotated pixel along each axis; scaleY uses the
        // reversed-sign projected y difference, so with a positive scaleY projected y falls as
        // rotated pixel y rises.
        final double scaleX = (references[0].minLatitude - references[1].minLatitude) / (rotated0x - rotated1x);
        final double scaleY = (-references[0].maxLatitude + references[1].maxLatitude) / (rotated0y - rotated1y);
        final TrackPoint[] result = TrackPoint.createArray(4);
        // The branch anchors corner 0 on the reference with the smaller rotated x and corner 1 on
        // the other; both give the same line. Example with no rotation, ref0 at pixel (100, 100)
        // projected (1000, 5000), ref1 at (300, 400) projected (1200, 4700) and w 1000: phi is 0,
        // scaleX is 1, and the else branch gives corner 0 x = 1000 - 100 = 900 and corner 1 x =
        // 1200 + (1000 - 300) = 1900.
        if (rotated1x < rotated0x) {
            result[0].minLatitude = references[1].minLatitude - rotated1x * scaleX;
            result[1].minLatitude = references[0].minLatitude + (cornerX - rotated0x) * scaleX;
        } else {
            result[0].minLatitude = references[0].minLatitude - rotated0x * scaleX;
            result[1].minLatitude = references[1].minLatitude + (cornerX - rotated1x) * scaleX;
        }
        // Same choice for y; continuing the example with h 800 and scaleY 1, corner 0 y = 5000 +
        // 100 = 5100 and corner 1 y = 4700 - (800 - 400) = 4300.
        if (rotated1y < rotated0y) {
            result[0].maxLatitude = references[1].maxLatitude + rotated1y * scaleY;
            result[1].maxLatitude = references[0].maxLatitude - (cornerY - rotated0y) * scaleY;
        } else {
            result[0].maxLatitude = references[0].maxLatitude + rotated0y * scaleY;
            result[1].maxLatitude = references[1].maxLatitude - (cornerY - rotated1y) * scaleY;
        }
        // With rotation the edges are slanted; these offsets shift x between corners 0 and 3 and y
        // between corners 0 and 2, and both are zero when phi is zero.
        final double offsetX = hSin * scaleX;
        final double offsetY = (double) w * sinP * scaleY;
        // Corners 2 and 3 are derived from 0 and 1; in the example corner 2 = (1900, 5100) and
        // corner 3 = (900, 4300).
        result[3].minLatitude = result[0].minLatitude + offsetX;
        result[2].maxLatitude = result[0].maxLatitude + offsetY;
        result[3].maxLatitude = result[1].maxLatitude - offsetY;
        result[2].minLatitude = result[1].minLatitude - offsetX;
        // Only the non-zero pixel coordinates are set here, giving corner 1 (w, h), corner 2 x = w
        // and corner 3 y = h.
        result[1].bearing = result[3].bearing = h;
        result[2].speed = result[1].speed = w;

        return result;
    }

    /**
     * Returns the name of the first valid (non-NaN) entry in a point list.
     */
    public static String firstValidLabel(ArrayList<TrackPoint> pts) {
        // The first point with a projected x supplies the name; points with NaN minLatitude are
        // passed over.
        for (TrackPoint tp : pts) {
            if (!Double.isNaN(tp.minLatitude)) {
                return tp.name;
            }
        }
        // Default name when no point has a projected x, including an empty list.
        return "0";
    }

    /**
     * Returns the first valid entry of {@link TrackPoint#visible} from a list.
     */
    public static boolean firstValidFlag(ArrayList<TrackPoint> pts) {
        // Same selection rule as firstValidLabel, so both values come from the same point.
        for (TrackPoint tp : pts) {
            if (!Double.isNaN(tp.minLatitude)) {
                return tp.visible;
            }
        }
        // Default flag when no point qualifies.
        return true;
    }
}
