/*
 * Geodesy helpers that work in degrees and metres on a sphere of radius 6371229 m, plus one
 * ellipsoidal Vincenty solver. The great-circle functions (distance, bearings, destination,
 * intersection, midpoint, cross-track) share the same haversine and atan2 bearing formulas. The
 * rhumb functions use the Mercator stretched-latitude difference and fall back to cos(latitude) on
 * east–west courses. Some results are wrapped into ±180 while others return raw longitudes, and
 * the angle helpers at the end clamp or wrap degrees separately.
 */
package unnamed;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.acos;
import static java.lang.Math.asin;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.log;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static java.lang.Math.tan;

public abstract class GeoMath {

    // Planar squared distance; the longitude difference is scaled by the given aspect ratio
    public static double squaredDistance(double lat1, double lon1, double lat2, double lon2, double aspect) {
        double dLat = lat2 - lat1;
        double dLon = (lon2 - lon1) * aspect;
        return dLat * dLat + dLon * dLon;
    }

    // Ratio between the ground length of a longitude step and of a latitude step at the given point
    public static double latLonAspect(double x, double y) {
        // Here x is the latitude and y the longitude, so WA is the ground length of a 0.01°
        // longitude step and HA that of a 0.01° latitude step. The ratio is about 1 at the equator
        // and about 0.5 at 60° latitude, the kind of factor squaredDistance takes as its aspect.
        double WA = haversineDistance(x, y, x, y + 0.01);
        double HA = haversineDistance(x, y, x + 0.01, y);
        return WA / HA;
    }

    /**
     * Returns the signed distance in metres from P to the great circle through points 1 and 2. It
     * is positive when P lies clockwise of the path's bearing (to the right when travelling from 1
     * to 2) and negative on the left.
     */
    public static double crossTrackDistance(double lat1, double lng1, double lat2, double lng2, double latP, double lngP) {
        double dist13 = haversineDistance(lat1, lng1, latP, lngP);
        double angle13 = bearing(lat1, lng1, latP, lngP);
        double angle12 = bearing(lat1, lng1, lat2, lng2);
        // The factor π/180 turns degrees into radians. The distance to P divided by the radius
        // gives its angle, and the sine of the bearing difference takes the part perpendicular to
        // the path.
        return asin(sin(dist13 / 6371229.0D) * sin(0.017453292519943295D * angle13 - 0.017453292519943295D * angle12)) * 6371229.0D;
    }

    /**
     * Vincenty's direct solution on an ellipsoid with semi-axes a and b and flattening f. From a
     * start point, a bearing in degrees and a distance in the units of a and b, it returns the
     * destination latitude and longitude in degrees.
     */
    public static double[] vincentyDirect(double a, double b, double f, double lat1, double lon1, double brng, double dist) {
        double L1 = 0.017453292519943295D * lon1;
        brng *= 0.017453292519943295D;
        double sinBrng = sin(brng);
        double cosBrng = cos(brng);
        double oneMinusF = 1.0D - f;
        // Computes the reduced latitude U1 from the flattening; cosU1 and sinU1 are derived from
        // tanU1 without calling atan.
        double tanU1 = tan(0.017453292519943295D * lat1) * oneMinusF;
        double cosU1 = 1.0D / sqrt(tanU1 * tanU1 + 1.0D);
        double sinU1 = tanU1 * cosU1;
        double sigma1 = atan2(tanU1, cosBrng);
        double sinAlpha = cosU1 * sinBrng;
        double sinSqAlpha = sinAlpha * sinAlpha;
        double cosSqAlpha = 1.0D - sinSqAlpha;
        double bSq = b * b;
        // Computes u² and the B series coefficient. sigmaStart is the first guess of the angular
        // distance on the auxiliary sphere, from the distance over b times the A series.
        double uSq = (a * a - bSq) * cosSqAlpha / bSq;
        double bigB = uSq / 1024.0D * (uSq * ((74.0D - 47.0D * uSq) * uSq + -128.0D) + 256.0D);
        double sigmaStart = dist / (b * (uSq / 16384.0D * (((320.0D - 175.0D * uSq) * uSq + -768.0D) * uSq + 4096.0D) + 1.0D));
        double sinSigma = 0.0D;
        double sigma = sigmaStart;
        double cos2SigmaM = 0.0D;
        double cosSigma = 0.0D;

        // Iterate until the change in sigma becomes negligible
        for (double sigmaPrev = 2.0D * PI; abs(sigma - sigmaPrev) > 1.0E-12D; ) {
            cos2SigmaM = cos(2.0D * sigma1 + sigma);
            sinSigma = sin(sigma);
            cosSigma = cos(sigma);
            sigmaPrev = sigma;
            sigma = sigmaStart + bigB * sinSigma * (cos2SigmaM + bigB / 4.0D * ((2.0D * cos2SigmaM * cos2SigmaM + -1.0D) * cosSigma
                    - bigB / 6.0D * cos2SigmaM * (sinSigma * 4.0D * sinSigma + -3.0D) * (4.0D * cos2SigmaM * cos2SigmaM + -3.0D)));
        }

        double sinU1SinSigma = sinU1 * sinSigma;
        double cosU1CosSigma = cosU1 * cosSigma;
        double tmp = sinU1SinSigma - cosU1CosSigma * cosBrng;
        // Converts back to geodetic latitude using the flattening. lambda is the longitude
        // difference on the auxiliary sphere, which the cd correction turns into the ellipsoid
        // longitude difference.
        double lat2 = atan2(sinU1 * cosSigma + cosU1 * sinSigma * cosBrng, oneMinusF * sqrt(sinSqAlpha + tmp * tmp));
        double lambda = atan2(sinBrng * sinSigma, cosU1CosSigma - sinU1SinSigma * cosBrng);
        double cd = f / 16.0D * cosSqAlpha * ((4.0D - cosSqAlpha * 3.0D) * f + 4.0D);
        double lam12 = lambda - (1.0D - cd) * f * sinAlpha * (sigma + sinSigma * cd * (cos2SigmaM + cd * cosSigma * (2.0D * cos2SigmaM * cos2SigmaM + -1.0D)));
        lat2 /= 0.017453292519943295D;
        // The longitude offset is added to the start longitude without wrapping, so the result can
        // pass ±180.
        lam12 = (L1 + lam12) / 0.017453292519943295D;
        return new double[]{lat2, lam12};
    }

    /**
     * Great-circle destination on the sphere, from a start point, a bearing in degrees and a
     * distance in metres.
     */
    public static double[] destinationPoint(double lat1, double lon1, double bearing, double distance) {
        double angDist = distance / 6371229.0D;
        double bearingRad = Math.toRadians(bearing);
        double lat1Rad = Math.toRadians(lat1);
        double lon1Rad = Math.toRadians(lon1);
        double lat2Rad = asin(sin(lat1Rad) * cos(angDist) + cos(lat1Rad) * sin(angDist) * cos(bearingRad));
        double dLon = atan2(sin(bearingRad) * sin(angDist) * cos(lat1Rad), cos(angDist) - sin(lat1Rad) * sin(lat2Rad));
        // Adding 3π, taking the remainder by 2π and subtracting π wraps the longitude into [-π, π)
        // for any value above -3π. For example, 190° becomes -170°.
        double lon2Rad = (lon1Rad + dLon + 3.0D * PI) % (2.0D * PI) - PI;
        return new double[]{Math.toDegrees(lat2Rad), Math.toDegrees(lon2Rad)};
    }

    public static double haversineDistance(double lat1, double lon1, double lat2, double lon2) {
        double φ1 = Math.toRadians(lat1);
        double φ2 = Math.toRadians(lat2);
        double λ1 = Math.toRadians(lon1);
        double λ2 = Math.toRadians(lon2);
        double Δφ = φ2 - φ1;
        double Δλ = λ2 - λ1;
        double a = sin(Δφ / 2.0D) * sin(Δφ / 2.0D) + cos(φ1) * cos(φ2) * sin(Δλ / 2.0D) * sin(Δλ / 2.0D);
        // c is the central angle in radians, which is then scaled by the sphere radius.
        double c = 2.0D * atan2(sqrt(a), sqrt(1.0D - a));
        double distance = 6371229.0D * c;
        return distance;
    }

    public static double initialBearing(double lat1, double lon1, double lat2, double lon2) {
        double φ1 = Math.toRadians(lat1);
        double φ2 = Math.toRadians(lat2);
        double λ1 = Math.toRadians(lon1);
        double λ2 = Math.toRadians(lon2);
        double y = sin(λ2 - λ1) * cos(φ2);
        double x = cos(φ1) * sin(φ2) - sin(φ1) * cos(φ2) * cos(λ2 - λ1);
        // The azimuth here lies in (-180, 180]. Adding 180 and taking % 360 gives the opposite
        // direction in [0, 360), so a course due north (0) returns 180 and one due west (-90)
        // returns 90.
        double bearingRad = atan2(y, x);
        double bearingDeg = Math.toDegrees(bearingRad);
        return (bearingDeg + 180.0D) % 360.0D;
    }

    public static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double φ1 = Math.toRadians(lat1);
        double φ2 = Math.toRadians(lat2);
        double λ1 = Math.toRadians(lng1);
        double λ2 = Math.toRadians(lng2);
        double y = sin(λ2 - λ1) * cos(φ2);
        double x = cos(φ1) * sin(φ2) - sin(φ1) * cos(φ2) * cos(λ2 - λ1);
        double θ = atan2(y, x);
        θ = Math.toDegrees(θ);
        // Adding 360 before % 360 maps atan2's (-180, 180] range onto [0, 360): -90 becomes 270
        // and 45 stays 45.
        return (θ + 360.0D) % 360.0D;
    }

    // Intersection of two great circles given by a point and a bearing each; null when there is none
    public static double[] gcIntersection(double lat1, double lng1, double bearing1, double lat2, double lng2, double bearing2) {
        double φ1 = Math.toRadians(lat1);
        double λ1 = Math.toRadians(lng1);
        double φ2 = Math.toRadians(lat2);
        double λ2 = Math.toRadians(lng2);
        double θ13 = Math.toRadians(bearing1);
        double θ23 = Math.toRadians(bearing2);
        double Δφ = φ2 - φ1;
        double Δλ = λ2 - λ1;
        double a = sin(Δφ / (double) 2) * sin(Δφ / (double) 2) + cos(φ1) * cos(φ2) * sin(Δλ / (double) 2) * sin(Δλ / (double) 2);
        double angularDistance = (double) 2 * asin(sqrt(a));
        // Coincident points (angular distance below double epsilon) return the first point, which
        // avoids dividing by sin(0) below.
        if (abs(angularDistance) < 2.220446049250313E-16D) {
            return new double[]{lat1, lng1};
        } else {
            // θa and θb are the bearings from point 1 to point 2 and from point 2 to point 1,
            // recovered with the spherical law of cosines. Clamping keeps acos safe from rounding
            // just outside [-1, 1].
            double cosθa = (sin(φ2) - sin(φ1) * cos(angularDistance)) / (sin(angularDistance) * cos(φ1));
            double cosθb = (sin(φ1) - sin(φ2) * cos(angularDistance)) / (sin(angularDistance) * cos(φ2));
            double θa = acos(min(max(cosθa, (double) -1), (double) 1));
            double θb = acos(min(max(cosθb, (double) -1), (double) 1));
            // The sign of sin(Δλ) tells whether point 2 lies east of point 1, and that picks the
            // half-circle for each bearing.
            θa = sin(λ2 - λ1) > (double) 0 ? θa : ((double) 2 * PI - θa);
            θb = sin(λ2 - λ1) > (double) 0 ? (2 * PI - θb) : θb;
            double α1 = θ13 - θa;
            double α2 = θb - θ23;
            // If both sines are zero, both courses run along the great circle through the two
            // points, so there is no single crossing and null is returned.
            if (sin(α1) == (double) 0 && sin(α2) == (double) 0) {
                return null;
            } else if (sin(α1) * sin(α2) < (double) 0) {
                return null;
            } else {
                double cosα3 = -cos(α1) * cos(α2) + sin(α1) * sin(α2) * cos(angularDistance);
                double δ13 = atan2(sin(angularDistance) * sin(α1) * sin(α2), cos(α2) + cos(α1) * cosα3);
                double φ3 = asin(min(max(sin(φ1) * cos(δ13) + cos(φ1) * sin(δ13) * cos(θ13), (double) -1), (double) 1));
                double Δλ13 = atan2(sin(θ13) * sin(δ13) * cos(φ1), cos(δ13) - sin(φ1) * sin(φ3));
                // The result longitude is λ1 plus the offset and is not wrapped into ±180.
                double λ3 = λ1 + Δλ13;
                return new double[]{Math.toDegrees(φ3), Math.toDegrees(λ3)};
            }
        }
    }

    /**
     * Great-circle midpoint. The returned longitude is wrapped with (x + 540) % 360 - 180, so 190
     * becomes -170.
     */
    public static double[] midpoint(double lat1, double lon1, double lat2, double lon2) {
        double φ1 = Math.toRadians(lat1);
        double φ2 = Math.toRadians(lat2);
        double λ1 = Math.toRadians(lon1);
        double λ2 = Math.toRadians(lon2);
        double Δλ = λ2 - λ1;
        double Bx = cos(φ2) * cos(Δλ);
        double By = cos(φ2) * sin(Δλ);
        double φm = atan2(sin(φ1) + sin(φ2), sqrt((cos(φ1) + Bx) * (cos(φ1) + Bx) + By * By));
        double λm = λ1 + atan2(By, cos(φ1) + Bx);
        return new double[]{Math.toDegrees(φm), (Math.toDegrees(λm) + 540.0D) % 360.0D - 180.0D};
    }

    /**
     * Returns the arithmetic mean latitude and the longitude where the rhumb line through both
     * points reaches that latitude. The longitude is found by interpolating in Mercator y, log
     * tan(π/4 + φ/2).
     */
    public static double[] midpointMercator(double lat1, double lng1, double lat2, double lng2) {
        double ϕm = (lat1 + lat2) / 2.0D;
        double t1 = tan(Math.PI / 4D + Math.toRadians(lat1) / 2.0D);
        double t2 = tan(Math.PI / 4D + Math.toRadians(lat2) / 2.0D);
        double logMid = log(tan(Math.PI / 4D + Math.toRadians(ϕm) / 2.0D));
        double denominator = log(t2 / t1);
        double y2 = ((lng2 - lng1) * logMid + log(t2) * lng1 - log(t1) * lng2) / denominator;
        // With equal latitudes the numerator and denominator are both zero, so the quotient is NaN
        // and the plain average longitude is used. Infinite results take the same path.
        if (!Double.isFinite(y2)) {
            y2 = (lng1 + lng2) / 2.0D;
        }

        return new double[]{ϕm, y2};
    }

    public static double rhumbBearing(double lat1, double lon1, double lat2, double lon2) {
        double lat1Rad = Math.toRadians(lat1);
        double lon1Rad = Math.toRadians(lon1);
        double lat2Rad = Math.toRadians(lat2);
        double lon2Rad = Math.toRadians(lon2);
        double deltaLon = lon2Rad - lon1Rad;
        // deltaPsi is the difference between the Mercator-stretched latitudes of the two points.
        double deltaPsi = log(tan(lat2Rad / (double) 2 + PI / (double) 4) / tan(lat1Rad / (double) 2 + PI / (double) 4));
        // Longitude differences beyond 180° are taken the short way across the antimeridian. Going
        // from 170° to -170° gives -340°, which becomes +20°.
        if (abs(deltaLon) > PI) {
            deltaLon = deltaLon > (double) 0 ? -(2.0D * PI - deltaLon) : (2.0D * PI + deltaLon);
        }

        double bearingRad = atan2(deltaLon, deltaPsi);
        double bearingDeg = Math.toDegrees(bearingRad);
        return (bearingDeg + 360.0D) % 360.0D;
    }

    public static double[] rhumbDestination(double lat1, double lon1, double bearing, double distance) {
        double angularDistance = distance / 6371229.0D;
        double bearingRad = Math.toRadians(bearing);
        double lat1Rad = Math.toRadians(lat1);
        double lon1Rad = Math.toRadians(lon1);
        double deltaLat = angularDistance * cos(bearingRad);
        // A near-zero latitude change is forced to exactly zero. An east–west course then takes
        // the deltaPsi == 0 branch and uses cos(lat1) as its scale, instead of dividing two tiny
        // numbers.
        if (abs(deltaLat) < 1.0E-10D) {
            deltaLat = 0.0D;
        }

        double lat2Rad = lat1Rad + deltaLat;
        double deltaPsi = log(tan(lat2Rad / (double) 2 + PI / (double) 4) / tan(lat1Rad / (double) 2 + PI / (double) 4));
        // q is the ratio of true to stretched latitude change, and it converts the east–west part
        // of the distance into a change of longitude.
        double q = deltaPsi != 0.0D ? deltaLat / deltaPsi : cos(lat1Rad);
        double deltaLon = angularDistance * sin(bearingRad) / q;
        // A course that runs past a pole is reflected back, so 95° becomes 85° and -95° becomes
        // -85°.
        if (abs(lat2Rad) > PI / (double) 2) {
            lat2Rad = lat2Rad > (double) 0 ? PI - lat2Rad : -PI - lat2Rad;
        }

        double lon2Rad = (lon1Rad + deltaLon + 3.0D * PI) % (2.0D * PI) - PI;
        return new double[]{Math.toDegrees(lat2Rad), Math.toDegrees(lon2Rad)};
    }

    /**
     * Rhumb-line length in metres, treating the latitude difference and the q-scaled longitude
     * difference as the legs of a right triangle.
     */
    public static double rhumbDistance(double lat1, double lon1, double lat2, double lon2) {
        double lat1Rad = Math.toRadians(lat1);
        double lon1Rad = Math.toRadians(lon1);
        double lat2Rad = Math.toRadians(lat2);
        double lon2Rad = Math.toRadians(lon2);
        double deltaLat = lat2Rad - lat1Rad;
        double deltaLon = lon2Rad - lon1Rad;
        double deltaPsi = log(tan(lat2Rad / (double) 2 + PI / (double) 4) / tan(lat1Rad / (double) 2 + PI / (double) 4));
        double q = deltaPsi != 0.0D ? deltaLat / deltaPsi : cos(lat1Rad);
        if (abs(deltaLon) > PI) {
            deltaLon = deltaLon > (double) 0 ? -(2.0D * PI - deltaLon) : (2.0D * PI + deltaLon);
        }

        double distance = sqrt(deltaLat * deltaLat + q * q * deltaLon * deltaLon) * 6371229.0D;
        return distance;
    }

    // Helpers for clamping and normalizing angles given in degrees.

    public static double clampLatitude(double value) {
        // Values outside [-90, 90] are clamped to the nearer limit, so 95 gives 90.
        return Math.min(Math.max(-90.0, value), 90.0);
    }

    public static double normalizeLongitude(double value) {
        // Only values outside [-180, 180] are remapped. IEEEremainder rounds a tied quotient to
        // the even integer, so 190 gives -170 and 540 gives -180.
        if (value < -180.0 || value > 180.0) {
            return Math.IEEEremainder(value, 360.0);
        }
        return value;
    }

    public static double wrapAngleNear(double value, double relativeTo) {
        // Shifts value by a multiple of 360 so it lies within 180 of relativeTo; for example, 350
        // near 10 gives -10.
        return relativeTo + Math.IEEEremainder(value - relativeTo, 360.0);
    }

    public static double normalizeAngle(double angle) {
        // Gives the same result as normalizeLongitude, so angles inside [-180, 180] pass through
        // unchanged.
        return normalizeLongitude(angle);
    }
}
