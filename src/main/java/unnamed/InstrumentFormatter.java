package unnamed;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Writes a number into a dashboard value with the given format pattern.
 */
public final class InstrumentFormatter {

    private InstrumentFormatter() {}

    public static void format(InfoPanel.DashboardValue slot, double value, String pattern) {
        slot.value = String.format(Aplicacion.fallbackLocale, pattern, value);
    }

    public static void setFormattedValue(InfoPanel.DashboardValue slot, double value, String pattern) {
        format(slot, value, pattern);
    }
}
