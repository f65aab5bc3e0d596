package unnamed;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Writes a reading into a dashboard value with the given format (e.g. "%,.2f"), in the app's number
 * locale (Aplicacion.fallbackLocale).
 */
public final class InstrumentFormatter {
    private InstrumentFormatter() {
    }

    public static void format(InfoPanel.DashboardValue target, double reading, String format) {
        target.value = String.format(Aplicacion.fallbackLocale, format, reading);
    }
}
