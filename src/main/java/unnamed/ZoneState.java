package unnamed;

/**
 * Heart-rate zones held in AppSettings.zoneState. bounds are the upper limits of zones 1 to 5 in
 * percent of maxRate; a rate above the last bound counts as zone 5, and a null bounds array puts
 * every rate in zone 0. Calories use the heart-rate formula of Keytel et al. (2005) when an
 * average rate is known, and a flat 7 MET otherwise.
 */
public class ZoneState {
    /** Used where the profile gives no maximum rate, weight or age. */
    public static final float DEFAULT_MAX_RATE = 190f;
    public static final float DEFAULT_WEIGHT = 75f;
    public static final float DEFAULT_AGE = 35f;

    public float[] bounds;
    public float maxRate = DEFAULT_MAX_RATE;
    public float age = DEFAULT_AGE;

    public enum ZoneTrend {
        NONE, UP, DOWN
    }

    public int percentOf(float rate) {
        return (int) (rate * 100f / maxRate);
    }

    public int zoneOf(float rate) {
        if (bounds == null) return 0;
        int percent = percentOf(rate);
        int zone = 1;
        while (zone < bounds.length && percent > bounds[zone - 1]) zone++;
        return zone;
    }

    /** Lowest rate still inside zone, lowered by the history size as a margin against flicker. */
    public float lowerBound(int zone, int history) {
        if (bounds == null || zone <= 1) return 0f;
        return bounds[Math.min(zone, bounds.length) - 2] * maxRate / 100f - history;
    }

    /** Highest rate still inside zone, raised by the history size as a margin. */
    public float upperBound(int zone, int history) {
        if (bounds == null || zone < 1 || zone >= bounds.length) return Float.MAX_VALUE;
        return bounds[zone - 1] * maxRate / 100f + history;
    }

    /** The trend is kept while the rate stays within the margins of its zone, and cleared otherwise. */
    public ZoneTrend nextTrend(ZoneTrend trend, float rate, int history) {
        int zone = zoneOf(rate);
        if (rate < lowerBound(zone, history) || rate > upperBound(zone, history)) return ZoneTrend.NONE;
        return trend;
    }

    /** kcal for millis of activity at an average rate, for a weight in kg (0 for the default). */
    public double calories(long millis, float avgRate, float weight) {
        double minutes = millis / 60000.0;
        if (weight <= 0) weight = DEFAULT_WEIGHT;
        if (avgRate <= 0) return 7.0 * weight * minutes / 60.0;
        double perMinute = (-55.0969 + 0.6309 * avgRate + 0.1988 * weight + 0.2017 * age) / 4.184;
        return Math.max(0, perMinute * minutes);
    }

    /** kcal for a track of the given sport type; the sport does not change the estimate. */
    public double calculate(long millis, float avgRate, int sport) {
        return calories(millis, avgRate, DEFAULT_WEIGHT);
    }
}
