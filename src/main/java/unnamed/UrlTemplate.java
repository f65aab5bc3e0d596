package unnamed;

import android.location.Location;

import java.util.Locale;

/**
 * Fills a user link template with the map position: {lat}, {lon}, {alt}, {zoom}, {bearing} and
 * {map} (the map's id). Returns null for an empty template.
 */
public final class UrlTemplate {

    private UrlTemplate() {}

    public static String format(String template, Location center, int zoom, String mapId, float rotation, double elevation) {
        if (template == null || template.isEmpty() || center == null) return null;
        return template
                .replace("{lat}", String.format(Locale.US, "%.6f", center.getLatitude()))
                .replace("{lon}", String.format(Locale.US, "%.6f", center.getLongitude()))
                .replace("{alt}", String.format(Locale.US, "%.1f", elevation))
                .replace("{zoom}", String.valueOf(zoom))
                .replace("{bearing}", String.format(Locale.US, "%.0f", rotation))
                .replace("{map}", mapId == null ? "" : mapId);
    }
}
