/*
 * Computes sunrise and sunset for a time and position with the sunrise-equation approximation,
 * storing the results in public fields of a lazily created shared instance; callers run
 * computeTimes, then read sunriseMillis, sunsetMillis and dayState.
 */
package unnamed;

public class SolarTimesCalculator {
    public long sunriseMillis;
    public long sunsetMillis;
    /**
     * 0 while the sun is up at the given time or never sets that day, 1 otherwise.
     */
    public int dayState;

    public static SolarTimesCalculator instance;

    public static SolarTimesCalculator getInstance() {
        if (instance == null) instance = new SolarTimesCalculator();
        return instance;
    }

    public void computeTimes(long time, double lat, double lon) {
        final long day2000 = 946728000000L; // 2000-01-01 12:00 UTC
        float n = (time - day2000) / 8.64E07F; // days since day2000
        float anomaly = 0.01720197F * n + 6.24006F; // mean anomaly
        double lamda = Math.sin(anomaly) * 0.03341960161924362 + anomaly + Math.sin(2.0F * anomaly) * 0.00034906598739326
                + Math.sin(anomaly * 3.0F) * 5.236000106378924e-06 + 1.796593063 + Math.PI; // ecliptic longitude
        // Converts longitude to a fraction of a day, so transit shifts earlier for eastern
        // positions.
        double lonFraction = -lon / 360.0;
        double Jstar = Math.round(n - 0.0009F - lonFraction) + 0.0009F + lonFraction
                + Math.sin(anomaly) * 0.0053 + Math.sin(2.0 * lamda) * -0.0069; // solar transit, days since day2000
        double decl = Math.asin(Math.sin(lamda) * Math.sin(0.4092797040939331)); // declination of the Sun
        double latRad = 0.01745329238474369 * lat;
        // Cosine of the hour angle at which the Sun reaches the fixed elevation angle; values
        // outside -1..1 mean no such crossing that day.
        double serror = (Math.sin(-0.10471975803375244) - Math.sin(latRad) * Math.sin(decl)) / (Math.cos(latRad) * Math.cos(decl));
        // At or above 1 the sun stays below that elevation all day, so both times are -1 and
        // dayState is 1.
        if (serror >= 1) {
            dayState = 1;
            sunriseMillis = -1;
            sunsetMillis = -1;
        } else if (serror <= -1) {
            dayState = 0;
            sunriseMillis = -1;
            sunsetMillis = -1;
        } else {
            // w0 is half the day length as a fraction of a day; w0 0.25 puts sunrise 6 h before
            // and sunset 6 h after transit.
            float w0 = (float) (Math.acos(serror) / (2 * Math.PI));
            sunsetMillis = day2000 + Math.round((Jstar + w0) * 8.64E07);
            sunriseMillis = day2000 + Math.round((Jstar - w0) * 8.64E07);
            // 0 only when time lies strictly between sunrise and sunset.
            dayState = sunriseMillis<time && sunsetMillis>time?0:1;
        }
     }
}
