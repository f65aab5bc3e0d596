/*
 * Computes one day's sunrise and sunset for a latitude, longitude and zone offset in hours, and
 * fills two dashboard values with them as HH:mm text. The constructor runs computeSun at once.
 * computeSun takes the GMT calendar day of the date and finds the sun's right ascension and
 * declination at the day's two bounding midnights. It interpolates them hour by hour and looks for
 * hours where the sun crosses the altitude set by zenithFactor. Results land in the public flag
 * and Date fields that the getters and fillSunTimes read, and the Dates carry local clock digits
 * labelled as GMT.
 */
package unnamed;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SunTimes {

    /**
     * The year, month and day are read in this zone, so the computed day is the GMT calendar day,
     * which near midnight can differ from the local one.
     */
    public final TimeZone gmtZone = TimeZone.getTimeZone("GMT");
    public final Date date;
    /**
     * Hours east of GMT on entry; computeSun overwrites it with the negated offset as a fraction
     * of a day, e.g. 5.5 becomes -0.229167.
     */
    public double utcOffset;
    public final double latitude;
    /**
     * Degrees on entry; computeSun rescales it in place to a fraction of a turn, e.g. 90 becomes
     * 0.25.
     */
    public double longitude;
    public boolean hasSunrise = false;
    public boolean hasSunset = false;
    /**
     * Set only when no rise and no set was found; which one depends on whether the altitude at the
     * end of the day is below the threshold.
     */
    public boolean polarDay = false, polarNight = false;
    /**
     * Hold the found hour and minute on the computed day, parsed as GMT; they stay null when no
     * event was found or parsing failed.
     */
    public Date sunriseDate, sunsetDate;
    public boolean gregorian = false;
    /**
     * Despite the names, these hold right ascension in radians at the start and end of the day;
     * the end value may be raised by 2π so it is not below the start.
     */
    public double eclipticLongStart = 0, eclipticLongEnd = 0;
    public double declinationStart = 0, declinationEnd = 0;

    /**
     * zenithFactor is the zenith distance in degrees that defines the horizon for rise and set;
     * the altitude test compares against its cosine.
     */
    public SunTimes(double latitude, double longitude, Date date, double hourZoneOffset, double zenithFactor) {

        this.latitude = latitude;
        this.longitude = longitude;
        this.date = date;
        this.utcOffset = hourZoneOffset;
        computeSun(zenithFactor);
    }

    /**
     * Works out the device zone's current offset, including daylight saving only if it is in
     * effect now. It then computes today's times for the given point and writes them as HH:mm, or
     * clears both values when either event is missing.
     */
    public static void fillSunTimes(InfoPanel.DashboardValue infoBoxSunset,
                                    InfoPanel.DashboardValue infoBoxSunrise, double center_lat,
                                    double center_lon, double zenithFactor) {

        // Formatting in GMT gives back the exact hour and minute digits computeSun stored, since
        // those Dates were parsed from local clock values marked GMT.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        TimeZone tz = TimeZone.getDefault();
        // Offsets keep their fractional hours. For example, a raw offset of 19800000 ms gives
        // 5.5.
        double hoursDif = (tz.getRawOffset() / 3600000d)
                + ((tz.inDaylightTime(new Date()) ? tz.getDSTSavings() / 3600000d
                : 0));

        SunTimes sunTimes = new SunTimes(center_lat, center_lon, new Date(),
                hoursDif, zenithFactor);
        // Both boxes are cleared together, so a day with only a rise or only a set shows neither.
        if (sunTimes.isPolarDay() || sunTimes.isPolarNight()
                || !sunTimes.hasSunrise() || !sunTimes.hasSunset()) {
            infoBoxSunset.clear();
            infoBoxSunrise.clear();
        } else {
            Date d1 = sunTimes.getSunset();
            // Null is still possible here when computeSun's parse failed after the flag was set.
            if (d1 != null)
                infoBoxSunset.value = sdf.format(d1);
            d1 = sunTimes.getSunrise();
            if (d1 != null)
                infoBoxSunrise.value = sdf.format(d1);
        }

    }

    /**
     * Meant to run once per instance: it rewrites utcOffset and longitude into scaled units before
     * using them, so a second call would scale them again.
     */
    public final void computeSun(double zenithFactor) {

        try {
            // Each field is formatted on its own in GMT and parsed back as an integer, e.g. month
            // 3 for March.
            DateFormat df = new SimpleDateFormat("yyyy", Locale.US);
            df.setLenient(false);
            df.setTimeZone(gmtZone);
            DateFormat df2 = new SimpleDateFormat("M", Locale.US);
            df2.setLenient(false);
            df2.setTimeZone(gmtZone);
            DateFormat df3 = new SimpleDateFormat("d", Locale.US);
            df3.setLenient(false);
            df3.setTimeZone(gmtZone);

            int year = Integer.parseInt(df.format(date));
            int month = Integer.parseInt(df2.format(date));
            int day = Integer.parseInt(df3.format(date));

            utcOffset = -utcOffset / 24d;
            longitude = longitude / 360d;
            // Years from 1583 on get the Gregorian correction below; earlier years keep the
            // Julian-calendar count.
            gregorian = year >= 1583;

            // julian day number
            double monthValue = month;
            // This gives 0 for January and February and 1 for March to December; e.g. January
            // gives floor(10/12)=0 and March gives floor(12/12)=1.
            double monthFactor = Math.floor((monthValue + 9d) / 12d);
            double yearValue = year;
            double julianDay = -Math.floor((monthFactor + yearValue) * 7d / 4d) + Math.floor(275d * monthValue / 9d)
                    + day + 1.721027E06 + 367d * yearValue;
            if (gregorian) {
                double monthOffset = monthValue - 9d;
                julianDay = julianDay + -Math.floor((Math.floor(Math.floor(yearValue + (monthOffset < 0d ? -1 : 1)
                        * Math.floor(Math.abs(monthOffset) / 7d)) / 100d) + 1d) * 0.75d) + 2d;
            }
            // Truncates the Julian day and counts days relative to Julian day 2451545, the J2000
            // epoch, ending on a half day.
            double days = (int) julianDay - 1 - 2.451545E06 + 0.5d;
            // The day count is expressed in Julian centuries of 36525 days, offset by one.
            double centuries = days / 36525d + 1d;
            // Sidereal time at the start of the day as a fraction of a day, with the zone and
            // longitude fractions folded in; only its fractional part is kept as an angle below.
            double sidereal = (8.640184813E06 * days / 36525d + 24110.5d + utcOffset * 86636.6d
                    + longitude * 86400d) / 86400d;
            double siderealAngle = (sidereal - Math.floor(sidereal)) * 2d * Math.PI;
            // Shifting by the negated zone fraction makes the first pass of the loop below fall at
            // local midnight.
            double time = days + utcOffset;

            // sun position at the last and the next midnight
            for (int k = 0; k <= 1; k++) {
                // Mean longitude and mean anomaly are fractions of a turn, turned into radians by
                // keeping the fractional part; v, u and w are series terms that feed the atan
                // steps.
                double meanLongitude = 0.00273790931 * time + 0.779072;
                double meanLongitudeAngle = (meanLongitude - Math.floor(meanLongitude)) * 2d * Math.PI;
                double meanAnomaly = 0.0027377785 * time + 0.993126;
                double meanAnomalyAngle = (meanAnomaly - Math.floor(meanAnomaly)) * 2d * Math.PI;
                double v = Math.sin(meanLongitudeAngle) * 0.39785
                        - Math.sin(meanLongitudeAngle - meanAnomalyAngle) * 0.01
                        + Math.sin(meanLongitudeAngle + meanAnomalyAngle) * 0.00333
                        - Math.sin(meanLongitudeAngle) * 0.00021 * centuries;
                double uBase = 1d - Math.cos(meanAnomalyAngle) * 0.03349;
                double doubleLongitude = meanLongitudeAngle * 2d;
                double u = uBase - Math.cos(doubleLongitude) * 0.00014 + Math.cos(meanLongitudeAngle) * 8e-05;
                double w = (-0.0001 - Math.sin(doubleLongitude) * 0.04129 + Math.sin(meanAnomalyAngle) * 0.03211
                        - Math.sin(doubleLongitude - meanAnomalyAngle) * 0.00104
                        - Math.sin(doubleLongitude + meanAnomalyAngle) * 0.00035
                        - Math.sin(meanAnomalyAngle) * 8e-05 * centuries)
                        / Math.sqrt(u - v * v);
                // atan(w/sqrt(1-w²)) equals arcsin(w), and likewise for s below, so both
                // corrections stay within ±π/2.
                double rightAscension = meanLongitudeAngle + Math.atan(w / Math.sqrt(1d - w * w));
                double s = v / Math.sqrt(u);
                double declination = Math.atan(s / Math.sqrt(1d - s * s));

                // The first pass stores start-of-day values, and the second pass stores values one
                // day later.
                if (k == 0) {
                    eclipticLongStart = rightAscension;
                    declinationStart = declination;
                } else {
                    eclipticLongEnd = rightAscension;
                    declinationEnd = declination;
                }
                time += 1d;
            }

            // This keeps interpolation moving forward across the 0/2π wrap, e.g. start 6.27 and
            // end 0.005 become 6.27 and 6.288, a delta of 0.018 instead of about -6.27.
            if (eclipticLongEnd < eclipticLongStart)
                eclipticLongEnd += 2d * Math.PI;

            double zenith = zenithFactor * Math.PI / 180d;
            double sinLatitude = Math.sin(latitude * Math.PI / 180d);
            double cosLatitude = Math.cos(latitude * Math.PI / 180d);
            double previousAscension = eclipticLongStart;
            double previousDeclination = declinationStart;
            double ascensionDelta = eclipticLongEnd - previousAscension;
            double declinationDelta = declinationEnd - previousDeclination;
            // 99 marks no event; these values are only read when the matching flag was set.
            double riseHour = 99d;
            double riseMinute = 99d;
            double setHour = 99d;
            double setMinute = 99d;
            double previousAltitude = 0d;

            // look for rise and set events within each hour
            for (int k = 0; k < 24; k++) {
                double hour = k;
                // Each hour is handled at its end point, with RA and declination interpolated
                // linearly through the day, e.g. hour 0 uses 1/24 of the day's change.
                double fraction = (hour + 1d) / 24d;
                double ascension = eclipticLongStart + fraction * ascensionDelta;
                double declination = declinationStart + fraction * declinationDelta;
                // 0.26251616834300473 is the sidereal angle covered in one hour
                double hourAngle = siderealAngle + hour * 0.26251616834300473;
                // Hour angles at the start and end of the hour are each taken against the RA valid
                // at that moment; the middle values are plain averages.
                double hourAngleStart = hourAngle - previousAscension;
                double hourAngleEnd = hourAngle + 0.26251616834300473 - ascension;
                double hourAngleMiddle = (hourAngleEnd + hourAngleStart) / 2d;
                double declinationMiddle = (declination + previousDeclination) / 2d;
                // Only the first hour computes its start altitude; later hours reuse the previous
                // end altitude carried over below.
                if (k == 0) {
                    previousAltitude = Math.sin(previousDeclination) * sinLatitude
                            + Math.cos(previousDeclination) * cosLatitude * Math.cos(hourAngleStart)
                            - Math.cos(zenith);
                }
                // Positive when the sun is nearer the zenith than zenithFactor, since this is the
                // cosine of the current zenith distance minus the cosine of zenithFactor.
                double altitude = Math.sin(declination) * sinLatitude
                        + Math.cos(declination) * cosLatitude * Math.cos(hourAngleEnd) - Math.cos(zenith);
                // True only when the two ends have different signs, with zero counted as positive.
                if (!((previousAltitude >= 0d && altitude >= 0d) || (previousAltitude < 0d && altitude < 0d))) {
                    // Fits f(t)=a t²+b t+c through t=0, 0.5 and 1, where c=previousAltitude;
                    // middleAltitude holds four times the middle value, so a and b come out
                    // directly.
                    double middleAltitude = (Math.sin(declinationMiddle) * sinLatitude
                            + Math.cos(declinationMiddle) * cosLatitude * Math.cos(hourAngleMiddle)
                            - Math.cos(zenith)) * 4d;
                    double a = altitude * 2d - middleAltitude + previousAltitude * 2d;
                    double b = middleAltitude - 3d * previousAltitude - altitude;
                    double discriminant = b * b - a * 4d * previousAltitude;
                    // A negative discriminant means the fitted curve has no real crossing, so the
                    // hour is skipped.
                    if (!(discriminant < 0d)) {
                        double root = Math.sqrt(discriminant);
                        boolean rising = false;
                        // These tests are strict, so an end value of exactly zero enters the fit
                        // but records neither event; a later event of the same kind overwrites an
                        // earlier one.
                        if (previousAltitude < 0d && altitude > 0d) {
                            hasSunrise = true;
                            rising = true;
                        }
                        boolean setting = false;
                        if (previousAltitude > 0d && altitude < 0d) {
                            hasSunset = true;
                            setting = true;
                        }
                        double twoA = a * 2d;
                        // Takes the root inside the hour and otherwise falls back to the other
                        // one; e.g. ends -0.2 and 0.3 with middle 0.1 give a=-0.2, b=0.7,
                        // discriminant 0.33 and offset (0.5745-0.7)/-0.4≈0.314.
                        double offset = (root - b) / twoA;
                        if (offset > 1d || offset < 0d) {
                            offset = (-root - b) / twoA;
                        }
                        // half a minute added for rounding
                        if (rising) {
                            // Continuing the example at hour 6, 6.314+0.0083=6.3223 gives 06:19.
                            double eventTime = hour + offset + 0.008333333333333333;
                            riseHour = Math.floor(eventTime);
                            riseMinute = Math.floor((eventTime - riseHour) * 60d);
                        }
                        if (setting) {
                            double eventTime = hour + offset + 0.008333333333333333;
                            setHour = Math.floor(eventTime);
                            setMinute = Math.floor((eventTime - setHour) * 60d);
                        }
                    }
                }
                // The end of this hour becomes the start of the next.
                previousAscension = ascension;
                previousAltitude = altitude;
                previousDeclination = declination;
            }

            // Uses the altitude at the end of the last hour; a day with only one of the two events
            // sets neither polar flag.
            if (!hasSunrise && !hasSunset)
                if (previousAltitude < 0d)
                    polarNight = true;
                else
                    polarDay = true;

            // The string carries the GMT calendar day with the local-clock hour and minute, and
            // its z field makes the parse read it as GMT whatever the default zone is.
            SimpleDateFormat sdf = new SimpleDateFormat("d M yyyy HH:mm z",
                    Locale.US);

            if (hasSunrise)
                sunriseDate = sdf
                        .parse(day + " " + month + " " + year + " " + (int) riseHour + ":"
                                + (int) riseMinute + " GMT");
            if (hasSunset)
                sunsetDate = sdf.parse(day + " " + month + " " + year + " " + (int) setHour
                        + ":" + (int) setMinute + " GMT");


        } catch (ParseException e) {
            // times stay unset
        }

    }

    /**
     * Returns null without a sunrise, and can still return null with the flag set if parsing
     * failed.
     */
    public Date getSunrise() {
        if (hasSunrise) {
            return sunriseDate;
        } else {
            return null;
        }
    }

    /**
     * Follows the same rule as getSunrise, for the set time.
     */
    public Date getSunset() {
        if (hasSunset) {
            return sunsetDate;
        } else {
            return null;
        }
    }

    public boolean isPolarNight() {
        return polarNight;
    }

    public boolean isPolarDay() {
        return polarDay;
    }

    public boolean hasSunrise() {
        return hasSunrise;
    }

    public boolean hasSunset() {
        return hasSunset;
    }

}
