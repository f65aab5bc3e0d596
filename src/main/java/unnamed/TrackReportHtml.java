/*
 * Builds HTML fragments that summarize a recorded track, one route segment, and a table of
 * distance splits, each returned as a string. Every method appends localized labels from
 * resources, values scaled by the factors in the app settings, and unit names to a StringBuilder.
 * Decimals are formatted with Aplicacion.fallbackLocale instead of the default locale. Times are
 * milliseconds shown through FormatUtils. The track summary leaves out most rows whose value is
 * zero or missing, while the route summary prints most rows unconditionally. The methods keep no
 * state of their own and read Aplicacion.instance on each call.
 */
package unnamed;

import android.content.res.Resources;
import android.text.TextUtils;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.Date;
import java.util.List;

public abstract class TrackReportHtml {

	/**
	 * With includeTitle, prefixes an app-name heading, a rule and the track name; the body is one
	 * paragraph followed by a closing rule.
	 */
	public static String buildTrackHtml(Track track, boolean includeTitle) {
		final StringBuilder result = new StringBuilder();
		final Aplicacion instance = Aplicacion.instance;
		final Resources resources = instance.getResources();
		if (includeTitle) {
			result.append("<h1>");
			result.append(Aplicacion.instance.getString(R.string.app_name));
			result.append("</h1><br />");
			result.append("<hr align=\"center\" width=\"480\" style=\"height: 2px; width: 517px\"/>");
			result.append("<h2>");
			result.append(resources.getString(R.string.nombre));
			result.append(": ");
			final String trackName = track.getName();
			// htmlEncode escapes markup in the name; a null name is appended by StringBuilder as
			// the text null.
			result.append(trackName != null ? TextUtils.htmlEncode(trackName) : trackName);
			result.append("</h2><br />");
		}
		result.append("<p>");
		result.append(resources.getString(R.string.om_tipo));
		result.append(": ");
		result.append(track.getTypeName());
		result.append("<br/>");

		final TrackPoint2 dini = track.getFirstPoint();
		// Start and end times appear only when the point exists and carries a positive timestamp.
		if (dini !=null && dini.time > 0) {
			result.append(resources.getString(R.string.hora_ini));
			result.append(": ");
			result.append(FormatUtils.formatDateTime(new Date(dini.time)));
			result.append("<br/>");
		}

		final TrackPoint2 dfin = track.getLastPoint();
		if (dfin != null && dfin.time > 0) {
			result.append(resources.getString(R.string.hora_fin));
			result.append(": ");
			result.append(FormatUtils.formatDateTime(new Date(dfin.time)));
			result.append("<br/>");
		}
		result.append(resources.getString(R.string.dist));
		result.append(": ");
		// Distance is totalDistance times distanceFactor to one decimal, followed by the total
		// time in parentheses; with a factor of 0.001, 12345 prints as 12.3.
		result.append(String.format(Aplicacion.fallbackLocale, "%.1f", (track.totalDistance * instance.settings.distanceFactor)));
		result.append(" ");
		result.append(instance.settings.distanceUnit);
		result.append(" (");
		result.append(FormatUtils.formatHoursMinutesFromMillis(track.totalTime));
		result.append(")");
		result.append("<br/>");
		// Moving time is total minus stopped time; the row is dropped when that is zero or
		// negative.
		if ((track.totalTime - track.stoppedTime) > 0) {
			result.append(resources.getString(R.string.time_mov));
			result.append(": ");
			result.append(FormatUtils.formatHoursMinutesFromMillis(track.totalTime - track.stoppedTime));
			result.append("<br/>");
		}
		// Each speed row appears only for a positive value and is formatted by the settings'
		// converter in speedUnit.
		if (track.avgSpeed>0) {
			result.append(resources.getString(R.string.averagespeed));
			result.append(": ");
			result.append(instance.settings.speedConverter.format(track.avgSpeed));
			result.append(" ");
			result.append(instance.settings.speedUnit);
			result.append("<br/>");
		}
		if (track.avgMovingSpeed >0) {
			result.append(resources.getString(R.string.avgspeedmov2));
			result.append(": ");
			result.append(instance.settings.speedConverter.format(track.avgMovingSpeed));
			result.append(" ");
			result.append(instance.settings.speedUnit);
			result.append("<br/>");
		}
		if (track.maxSpeed >0) {
			result.append(resources.getString(R.string.dc_velocidadmaxima));
			result.append(": ");
			result.append(instance.settings.speedConverter.format(track.maxSpeed));
			result.append(" ");
			result.append(instance.settings.speedUnit);
			result.append("<br/>");
		}

		// A minimum at Integer.MAX_VALUE or a maximum at Integer.MIN_VALUE counts as no data, and
		// that row is skipped.
		if (track.minElevation < Integer.MAX_VALUE) {
			result.append(resources.getString(R.string.alt_min));
			result.append(": ");
			result.append((int) (track.minElevation * instance.settings.altitudeFactor));
			result.append(" ");
			result.append(instance.settings.altitudeUnit);
			result.append("<br/>");
		}
		if (track.maxElevation > Integer.MIN_VALUE) {
			result.append(resources.getString(R.string.alt_max));
			result.append(": ");
			result.append((int) (track.maxElevation * instance.settings.altitudeFactor));
			result.append(" ");
			result.append(instance.settings.altitudeUnit);
			result.append("<br/>");
		}

		if (track.ascentTime > 0) {
			result.append(resources.getString(R.string.velo_up));
			result.append(": ");
			// Vertical speed per hour: 3.6e6 ms make an hour, so 300 of ascent over 1,800,000 ms
			// gives 300 × 3.6e6 / 1.8e6 = 600 per hour at factor 1. The ascentTime > 0 guard keeps
			// the divisor nonzero.
			result.append(String.format(Aplicacion.fallbackLocale, "%.1f", (track.totalAscent * instance.settings.altitudeFactor * 3.6e6) / track.ascentTime));
			result.append(" ");
			result.append(instance.settings.altitudeUnit);
			result.append("/h");
			result.append("<br/>");
		}
		if (track.descentTime > 0) {
			result.append(resources.getString(R.string.descentspeed));
			result.append(": ");
			result.append(String.format(Aplicacion.fallbackLocale, "%.1f", (track.totalDescent * instance.settings.altitudeFactor * 3.6e6) / track.descentTime));
			result.append(" ");
			result.append(instance.settings.altitudeUnit);
			result.append("/h");
			result.append("<br/>");
		}
		if (track.totalAscent > 0.0) {
			result.append(resources.getString(R.string.om_desnivel_up));
			result.append(": ");
			result.append((int) (track.totalAscent * instance.settings.altitudeFactor));
			result.append(" ");
			result.append(instance.settings.altitudeUnit);
			result.append("<br/>");
		}

		// Descent is shown for any nonzero value, while ascent needs a positive one.
		if (track.totalDescent != 0.0) {
			result.append(resources.getString(R.string.om_desnivel_down));
			result.append(": ");
			result.append((int) (track.totalDescent * instance.settings.altitudeFactor));
			result.append(" ");
			result.append(instance.settings.altitudeUnit);
			result.append("<br/>");
		}

		if (track.ascentTime > 0.0) {
			result.append(resources.getString(R.string.tiempo_up));
			result.append(": ");
			result.append(FormatUtils.formatHoursMinutesFromMillis(track.ascentTime));
			result.append("<br/>");
		}

		if (track.descentTime > 0.0) {
			result.append(resources.getString(R.string.descenttime));
			result.append(": ");
			result.append(FormatUtils.formatHoursMinutesFromMillis(track.descentTime));
			result.append("<br/>");
		}

		// Only channel 0 of the zones is used; min, max and average are truncated to int.
		final HeartRateZones statsForPoint = track.getHeartRateZones();
		if (null != statsForPoint) {

			if (statsForPoint.getStats(0).hasData()) {
				final HeartRateZones.ChannelStats hrmStats = statsForPoint.getStats(0);

				result.append(resources.getString(R.string.pref_dash_min_hrm));
				result.append(": ");
				result.append((int) hrmStats.min);
				result.append("<br/>");

				result.append(resources.getString(R.string.pref_dash_max_hrm));
				result.append(": ");
				result.append((int) hrmStats.max);
				result.append("<br/>");

				result.append(resources.getString(R.string.pref_dash_med_hrm));
				result.append(": ");
				result.append((int) hrmStats.average);
				result.append("<br/>");

				// Calories take moving time clamped at 0, the average heart rate and the session
				// weight, passed to zoneState.
				long moving_time = (track.totalTime - track.stoppedTime);
				if (moving_time < 0) moving_time = 0;

				result.append(resources.getString(R.string.calories));
				result.append(": ");
				result.append((int) instance.settings.zoneState.calories(moving_time, hrmStats.average, instance.getSession().weight));
				result.append("<br/>");
			}
		}
		result.append("</p>");

		result.append("<hr align=\"center\" width=\"480\" style=\"height: 2px; width: 517px\"/>");

		return result.toString();
	}

	/**
	 * Summarizes one TrackPath under an h3 name; apart from type and elevations, every row prints
	 * even when its value is zero.
	 */
	public static String buildRouteHtml(TrackPath path) {
		StringBuilder result = new StringBuilder();
		final Aplicacion instance = Aplicacion.instance;
		final Resources resources = instance.getResources();
		result.append("<p>");
		result.append("<br /><h3>");
		result.append(resources.getString(R.string.nombre));
		result.append(": ");
		// A null name prints as empty, unlike buildTrackHtml, which prints the text null.
		result.append(path.getName() != null ? TextUtils.htmlEncode(path.getName()) : "");
		result.append("</h3><br />");

		if (path.mapLayer !=null) {
			result.append(resources.getString(R.string.om_tipo));
			result.append(": ");
			result.append(path.mapLayer.getTypeName());
			result.append("<br/>");
		}

		result.append(resources.getString(R.string.hora_ini));
		result.append(": ");
		result.append(FormatUtils.formatDateTime(new Date(path.startTime)));
		result.append("<br/>");

		result.append(resources.getString(R.string.hora_fin));
		result.append(": ");
		// End time is startTime plus pausedTime, and pausedTime is also the duration shown after
		// the distance; here the unit follows the number with no space.
		result.append(FormatUtils.formatDateTime(new Date(path.startTime + path.pausedTime)));
		result.append("<br/>");

		result.append(resources.getString(R.string.dist));
		result.append(": ");
		result.append(String.format(Aplicacion.fallbackLocale, "%.1f", (path.length * instance.settings.distanceFactor)));
		result.append(instance.settings.distanceUnit);
		result.append(" (");
		result.append(FormatUtils.formatHoursMinutesFromMillis(path.pausedTime));
		result.append(")");
		result.append("<br/>");

		// Moving time is pausedTime minus movingTime, clamped at 0.
		long moving_time = (path.pausedTime - path.movingTime);
		if (moving_time < 0) moving_time = 0;

		result.append(resources.getString(R.string.time_mov));
		result.append(": ");
		result.append(FormatUtils.formatHoursMinutesFromMillis(moving_time));
		result.append("<br/>");

		result.append(resources.getString(R.string.averagespeed));
		result.append(": ");
		result.append(instance.settings.speedConverter.format(path.avgSpeed));
		result.append(' ');
		result.append(instance.settings.speedUnit);
		result.append("<br/>");

		result.append(resources.getString(R.string.avgspeedmov2));
		result.append(": ");
		result.append(instance.settings.speedConverter.format(path.avgMovingSpeed));
		result.append(' ');
		result.append(instance.settings.speedUnit);
		result.append("<br/>");

		result.append(resources.getString(R.string.dc_velocidadmaxima));
		result.append(": ");
		result.append(instance.settings.speedConverter.format(path.maxSpeed));
		result.append(' ');
		result.append(instance.settings.speedUnit);
		result.append("<br/>");

		if (path.minElevation < Integer.MAX_VALUE) {
			result.append(resources.getString(R.string.alt_min));
			result.append(": ");
			result.append((int) (path.minElevation * instance.settings.altitudeFactor));
			result.append(' ');
			result.append(instance.settings.altitudeUnit);
			result.append("<br/>");
		}

		// The maximum uses -100000 as its no-data threshold, not Integer.MIN_VALUE as the minimum
		// check and buildTrackHtml do.
		if (path.maxElevation  > -100000) {
			result.append(resources.getString(R.string.alt_max));
			result.append(": ");
			result.append((int) (path.maxElevation * instance.settings.altitudeFactor));
			result.append(' ');
			result.append(instance.settings.altitudeUnit);
			result.append("<br/>");
		}

		// Ascent speed divides by maxTime and descent speed by lastTime; both rows appear only
		// when both are positive, so neither division is by zero.
		if (path.lastTime> 0 && path.maxTime > 0) {
			result.append(resources.getString(R.string.velo_up));
			result.append(": ");
			result.append(String.format(Aplicacion.fallbackLocale, "%.1f",(path.ascent * instance.settings.altitudeFactor * 3.6e6) / path.maxTime));
			result.append(" ");
			result.append(instance.settings.altitudeUnit);
			result.append("/h");
			result.append("<br/>");

			result.append(resources.getString(R.string.descentspeed));
			result.append(": ");
			result.append(String.format(Aplicacion.fallbackLocale, "%.1f",(path.descent * instance.settings.altitudeFactor * 3.6e6) / path.lastTime));
			result.append(" ");
			result.append(instance.settings.altitudeUnit);
			result.append("/h");
			result.append("<br/>");
		}

		// Gain, loss and both times always print; maxTime is shown as ascent time and lastTime as
		// descent time, matching the divisors above.
		result.append(resources.getString(R.string.om_desnivel_up))
		.append(": ")
		.append((int) (path.ascent * instance.settings.altitudeFactor))
		.append(' ')
		.append(instance.settings.altitudeUnit)
		.append("<br/>")
		.append(resources.getString(R.string.om_desnivel_down))
		.append(": ")
		.append((int) (path.descent * instance.settings.altitudeFactor))
		.append(' ')
		.append(instance.settings.altitudeUnit)
		.append("<br/>")
		.append(resources.getString(R.string.tiempo_up))
		.append(": ")
		.append(FormatUtils.formatHoursMinutesFromMillis(path.maxTime))
		.append("<br/>")
		.append(resources.getString(R.string.descenttime))
		.append(": ")
		.append(FormatUtils.formatHoursMinutesFromMillis(path.lastTime))
		.append("<br/>");
		result.append("</p>");
		return result.toString();
	}

	/**
	 * Writes a header row, a row of unit labels, and one row per split for each segment of the
	 * track.
	 */
	public static String buildTableHtml(Track track) {

		double step = 0d;
		String unit = null;

		StringBuilder result = new StringBuilder();
		final Aplicacion instance = Aplicacion.instance;
		final Resources resources = instance.getResources();
		// unidades
		switch (instance.settings.distanceUnit) {
		case "km":
		case "m":
			step = 1000d;
			unit = "km";
			break;
		case "mi":
		case "ft":
		case "yd":
			step = 1609.344000614692;
			unit = "mi";
			break;
		case "NM":
			step = 1852.000001563088;
			unit = "NM";
			break;
		}

		// long tracks are split into larger segments
		int segmentFactor;
		// Splits are segmentFactor × step long; a track of 150000 with km gives factor 10, so
		// 10000 per row, and above 1000000 the factor is 100.
		if (track.totalDistance> 1000000d)
			segmentFactor = 100;
		else if (track.totalDistance> 100000d)
			segmentFactor = 10;
		else
			segmentFactor = 1;

		result.append("<table border=\"1\">\n");
		result.append("<tr>\n");
		result.append("<th>\n");
		result.append(resources.getString(R.string.dist_t));
		result.append("</th>\n");
		result.append("<th>\n");
		result.append(resources.getString(R.string.time_t));
		result.append("</th>\n");
		result.append("<th>\n");
		result.append(resources.getString(R.string.pace_t));
		result.append("</th>\n");
		result.append("<th>\n");
		result.append(resources.getString(R.string.velo_t));
		result.append("</th>\n");
		result.append("<th>\n");
		result.append(resources.getString(R.string.altup_t));
		result.append("</th>\n");
		result.append("<th>\n");
		result.append(resources.getString(R.string.altdown_t));
		result.append("</th>\n");
		result.append("</tr>\n");

		// The second row labels the columns' units, and the pace column is labelled as distance
		// per hour.
		result.append("<tr>\n");
		result.append("<td>\n");
		result.append(unit);
		result.append("</td>\n");
		result.append("<td>\n");
		result.append("mm:ss");
		result.append("</td>\n");
		result.append("<td>\n");
		result.append(unit);
		result.append("/h");
		result.append("</td>\n");
		result.append("<td>\n");
		result.append(instance.settings.speedUnit);
		result.append("</td>\n");
		result.append("<td>\n");
		result.append(instance.settings.altitudeUnit);
		result.append("</td>\n");
		result.append("<td>\n");
		result.append(instance.settings.altitudeUnit);
		result.append("</td>\n");
		result.append("</tr>\n");

		// Splits are computed per segment, and dst restarts at 0 for each segment, so the first
		// column is cumulative within a segment only.
		for (final TrackPath route : track.getSegments()) {
			final List<double[]> magotes = TrackSpeedCalculator.computeSegments(route, segmentFactor * step);

			double dst = 0;
			for (final double[] magote : magotes) {
				result.append("<tr>\n");
				// La primera celda es la distancia
				dst += magote[0];
				result.append("<td>\n");
				result.append(String.format(Aplicacion.fallbackLocale, "%.2f", dst / step));
				result.append("</td>\n");
				// la segunda es el tiempo parcial
				result.append("<td>\n");
				// Minutes and seconds come from the split's milliseconds: 125500 gives 2 and
				// (125500 − 120000) / 1000 = 5, so 02:05. Minutes are not wrapped at 60, so
				// 3,700,000 gives 61:40.
				result.append(String.format(Aplicacion.fallbackLocale, "%02d", (long) magote[2] / 60000));
				result.append(":");
				result.append(String.format(Aplicacion.fallbackLocale, "%02d", (((long) magote[2]) - (((long) magote[2]) / 60000) * 60000) / 1000));
				result.append("</td>\n");
				// pace
				result.append("<td>\n");
				// Split distance in label units divided by split hours; 1000 over 300000 ms with
				// step 1000 gives 1 / 0.0833 = 12.00.
				result.append(String.format(Aplicacion.fallbackLocale, "%.2f", magote[0] / step / (magote[2] / 3.6e6)));
				result.append("</td>\n");
				// velocidad
				result.append("<td>\n");
				result.append(instance.settings.speedConverter.format(magote[3]));
				result.append("</td>\n");
				// desnivel positivo
				result.append("<td>\n");
				// Gain and loss print exactly as computeSegments returns them, with no
				// altitudeFactor applied.
				result.append(String.format(Aplicacion.fallbackLocale, "%.2f", magote[4]));
				result.append("</td>\n");
				// desnivel negativo
				result.append("<td>\n");
				result.append(String.format(Aplicacion.fallbackLocale, "%.2f", magote[5]));
				result.append("</td>\n");
				result.append("</tr>\n");
			}
		}
		result.append("</table>\n");
		return result.toString();
	}

}
