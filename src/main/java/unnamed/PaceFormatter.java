/*
 * Formats decimal-minute values as minutes and seconds, and divides the stored value by a distance
 * to give a pace.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Locale;

public class PaceFormatter implements Transform {
    public double value;

    public PaceFormatter() {

    }

    @Override
    public void setValue(double d) {
        this.value = d;
    }

    @Override
    public void formatCoordinate(InfoPanel.DashboardValue d, double coord) {
        // Splits decimal minutes: 5.5 gives the value "5" and the unit ":30".
        int c = (int) coord;
        d.value = String.valueOf(c);
        Locale locale = Aplicacion.fallbackLocale;
        d.unit = String.format(locale, "%c%02d", ':', (int) ((coord - c) * 60));
    }

    @Override
    public double paceFor(double distance) {
        if (distance == 0) return 0;
        return value / distance;
    }

    @Override
    public String formatPace(double distance) {
        double val = paceFor(distance);
        int min = (int) val;
        int sec = (int) ((val - min) * 60);
        return String.format(Aplicacion.fallbackLocale, "%02d:%02d", min, sec);
    }

    @Override
    public double getValue() {
        return value;
    }
}
