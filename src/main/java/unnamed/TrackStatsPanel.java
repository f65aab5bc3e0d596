/*
 * Builds a multi-line summary of a route's statistics and shows it in the panel's stats text view,
 * set to the given width. Distance, climb and descent always appear; the highest and lowest
 * altitude appear only when maxElevation has been raised above -Double.MAX_VALUE. The last line
 * gives the steepest uphill and downhill slope percentages among the route's slope segments. Each
 * altitude goes through altitude(), which applies the user's altitude factor and unit from
 * AppSettings.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

/**
 * The planner's second statistics panel: distance, climb and descent, highest and lowest point
 * and the steepest slope segments of the route, one line each, in the panel's text view.
 */
public abstract class TrackStatsPanel {

    /**
     * Returns without doing anything when the panel has no stats text view.
     */
    public static void fill(View panel, Track track, int width) {
        TextView text = panel.findViewById(R.id.tv_stats);
        if (text == null) return;
        text.setWidth(width);
        AppSettings s = Aplicacion.instance.settings;
        StringBuilder b = new StringBuilder();
        b.append(Aplicacion.instance.getString(R.string.dist)).append(": ").append(FormatUtils.formatDistance(track.totalDistance)).append('\n');
        b.append(Aplicacion.instance.getString(R.string.altup_t)).append(": ").append(altitude(track.totalAscent, s)).append('\n');
        b.append(Aplicacion.instance.getString(R.string.altdown_t)).append(": ").append(altitude(track.totalDescent, s)).append('\n');
        // While maxElevation still equals -Double.MAX_VALUE, both altitude lines are left out, the
        // minimum included.
        if (track.maxElevation > -Double.MAX_VALUE) {
            b.append(Aplicacion.instance.getString(R.string.alt_max)).append(": ").append(altitude(track.maxElevation, s)).append('\n');
            b.append(Aplicacion.instance.getString(R.string.alt_min)).append(": ").append(altitude(track.minElevation, s)).append('\n');
        }
        // Both extremes start at 0, so a side with no matching segment, or a route with no
        // segments, prints 0.0%; avgSlope values of 0.05 and -0.12 print 5.0% / -12.0%.
        float up = 0, down = 0;
        if (track.getSlopeSegments() != null) {
            for (Object o : track.getSlopeSegments()) {
                float slope = ((com.obdera.oruxmaps.modelo.utils.SlopeSegment) o).avgSlope * 100f;
                up = Math.max(up, slope);
                down = Math.min(down, slope);
            }
        }
        b.append(Aplicacion.instance.getString(R.string.dc_pendiente)).append(": ")
                .append(String.format(Aplicacion.fallbackLocale, "%.1f%% / %.1f%%", up, down));
        text.setText(b.toString());
    }

    /**
     * Converts metres with the user's factor and prints no decimals with thousands grouping; with
     * factor 1 and unit m, 1234.4 gives 1,234 m where the locale groups with commas.
     */
    public static String altitude(double metres, AppSettings s) {
        return String.format(Aplicacion.fallbackLocale, "%,.0f %s", metres * s.altitudeFactor, s.altitudeUnit);
    }
}
