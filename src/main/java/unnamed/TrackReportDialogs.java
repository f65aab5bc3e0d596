/*
 * TrackReportDialogs builds a summary dialog for a list of tracks. It sums distance, times,
 * ascent, descent and calories, keeps extreme elevations and the top speed, derives averages and
 * per-hour climb rates, and formats everything with the app's unit settings. The content is
 * wrapped in a themed container, and the dialog can only be closed with its confirm button.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class TrackReportDialogs {

    /**
     * Called from the confirm button's click listener, which is the only way out because
     * cancelling is turned off.
     */
    public static void dismissDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    public static Dialog createTrackGroupDialog(ArrayList tl, Context context) {
        Aplicacion app = Aplicacion.instance;
        View content = View.inflate(context, R.layout.informe_track_agrupado, null);
        TextView nombreView = content.findViewById(R.id.Tv_nombre);
        TextView distView = content.findViewById(R.id.Tv_dist);
        TextView avgSpeedView = content.findViewById(R.id.Tv_avgspeed);
        TextView maxSpeedView = content.findViewById(R.id.Tv_maxspeed);
        TextView avgPaceView = content.findViewById(R.id.Tv_avgpace);
        TextView maxPaceView = content.findViewById(R.id.Tv_maxpace);
        TextView maxAltView = content.findViewById(R.id.Tv_maxalt);
        TextView minAltView = content.findViewById(R.id.Tv_minalt);
        TextView speedUpView = content.findViewById(R.id.Tv_speedup);
        TextView speedDownView = content.findViewById(R.id.Tv_speeddown);
        TextView upAltView = content.findViewById(R.id.Tv_upalt);
        TextView downAltView = content.findViewById(R.id.Tv_downalt);
        TextView timeUpView = content.findViewById(R.id.Tv_timeup);
        TextView timeDownView = content.findViewById(R.id.Tv_timedown);
        TextView avgSpeedMovView = content.findViewById(R.id.Tv_avgspeedMov);
        TextView timeMovView = content.findViewById(R.id.Tv_timeMov);
        TextView caloriesView = content.findViewById(R.id.Tv_calories);
        double trackDist = 0;
        long totalTrackTime = 0;
        long totalStopTime = 0;
        // Sentinel starting values: the first track replaces them, and the checks further down
        // compare against the same values to detect that no track set them.
        double maxAltitude = -99999;
        double minAltitude = Double.MAX_VALUE;
        double maxSpeed = 0;
        double ascendant = 0;
        double descendant = 0;
        long ascTime = 0;
        long descTime = 0;
        int calories = 0;
        // The list is raw, so each element is cast to Track, and anything else throws
        // ClassCastException.
        Iterator it = tl.iterator();
        while (it.hasNext()) {
            Track track = (Track) it.next();
            trackDist += track.totalDistance;
            totalTrackTime += track.totalTime;
            totalStopTime += track.stoppedTime;
            double d = track.maxElevation;
            if (d > maxAltitude) {
                maxAltitude = d;
            }
            d = track.minElevation;
            if (d < minAltitude) {
                minAltitude = d;
            }
            d = track.maxSpeed;
            if (d > maxSpeed) {
                maxSpeed = d;
            }
            ascendant += track.totalAscent;
            descendant += track.totalDescent;
            ascTime += track.ascentTime;
            descTime += track.descentTime;
            HeartRateZones estad = track.getHeartRateZones();
            // Moving time is clamped at zero. For example, a total of 1,000 ms with 1,200 ms
            // stopped gives 0, not -200.
            long moveTime = (track.totalTime - track.stoppedTime) < 0 ? 0 : (track.totalTime - track.stoppedTime);
            // The average from heart-rate stats entry 0 is used when it has data, otherwise 0.0.
            // Each track's result is cast to int after adding, so fractions are dropped per track.
            if (estad != null && estad.getStats(0).hasData()) {
                calories = (int) (calories + app.settings.zoneState.calculate(moveTime, estad.getStats(0).average, track.typeId));
            } else {
                calories = (int) (calories + app.settings.zoneState.calculate(moveTime, 0.0f, track.typeId));
            }
        }
        // A zero total time gives 0 instead of dividing by zero. For example, a distance of 5,000
        // over 1,000,000 ms gives 5,000 × 1,000 / 1,000,000 = 5.0.
        double avgSpeed = (totalTrackTime > 0) ? (trackDist * 1000) / totalTrackTime : 0;
        // Uses time minus stops. The guard also covers stop time greater than or equal to total
        // time.
        double avgSpeedMov = (totalTrackTime - totalStopTime) > 0 ? (trackDist * 1000) / (totalTrackTime - totalStopTime) : 0;
        // The summed distance is scaled by the distance factor and shown with two decimals in the
        // fixed fallback locale.
        nombreView.setText(String.format(Aplicacion.fallbackLocale, "%.2f %s", trackDist * app.settings.distanceFactor, app.settings.distanceUnit));
        distView.setText(FormatUtils.formatHoursMinutesSecondsFromMillis(totalTrackTime));
        timeMovView.setText(FormatUtils.formatHoursMinutesSecondsFromMillis(totalTrackTime - totalStopTime));
        avgSpeedView.setText(String.format("%s %s", app.settings.speedConverter.format(avgSpeed), app.settings.speedUnit));
        avgSpeedMovView.setText(String.format("%s %s", app.settings.speedConverter.format(avgSpeedMov), app.settings.speedUnit));
        maxSpeedView.setText(String.format("%s %s", app.settings.speedConverter.format(maxSpeed), app.settings.speedUnit));
        avgSpeedView.setText(String.format("%s %s", app.settings.altSpeedFormatter.format(avgSpeed), app.settings.altSpeedUnit));
        avgSpeedMovView.setText(String.format("%s %s", app.settings.speedConverter.format(avgSpeedMov), app.settings.speedUnit));
        maxSpeedView.setText(String.format("%s %s", app.settings.altSpeedFormatter.format(maxSpeed), app.settings.altSpeedUnit));
        avgPaceView.setText(String.format("%s %s", app.settings.paceFormatter.formatPace(avgSpeed), app.settings.paceUnit));
        maxPaceView.setText(String.format("%s %s", app.settings.paceFormatter.formatPace(maxSpeed), app.settings.paceUnit));
        // Only written when some track lowered the sentinel, so an empty list leaves the layout's
        // own text.
        if (minAltitude < Double.MAX_VALUE) {
            minAltView.setText(String.format(Aplicacion.fallbackLocale, "%d %s", (int) (app.settings.altitudeFactor * minAltitude), app.settings.altitudeUnit));
        }
        // Likewise only written when a track raised the altitude above the starting sentinel.
        if (maxAltitude > -99999) {
            maxAltView.setText(String.format(Aplicacion.fallbackLocale, "%d %s", (int) (maxAltitude * app.settings.altitudeFactor), app.settings.altitudeUnit));
        }
        if (ascTime > 0) {
            // Climb rate per hour is altitudeFactor × ascent × 3,600,000 / ascent time. For
            // example, 300 of ascent over 1,800,000 ms with factor 1 shows "600.00". A zero ascent
            // time skips the field.
            speedUpView.setText(String.format(Aplicacion.fallbackLocale, "%.2f %s/h", app.settings.altitudeFactor * ascendant * 3600000 / ascTime, app.settings.altitudeUnit));
        }
        if (descTime > 0) {
            speedDownView.setText(String.format(Aplicacion.fallbackLocale, "%.2f %s/h", app.settings.altitudeFactor * descendant * 3600000 / descTime, app.settings.altitudeUnit));
        }
        // The int cast truncates, so 152.9 shows as 152.
        upAltView.setText(String.format(Aplicacion.fallbackLocale, "%d %s", (int) (app.settings.altitudeFactor * ascendant), app.settings.altitudeUnit));
        downAltView.setText(String.format(Aplicacion.fallbackLocale, "%d %s", (int) (app.settings.altitudeFactor * descendant), app.settings.altitudeUnit));
        timeUpView.setText(FormatUtils.formatHoursMinutesSecondsFromMillis(ascTime));
        timeDownView.setText(FormatUtils.formatHoursMinutesSecondsFromMillis(descTime));
        caloriesView.setText(String.format(Aplicacion.fallbackLocale, "%d cal.", calories));
        // Both the container background and the dialog style follow the light-theme setting, so
        // they always match.
        ViewGroup vg = (ViewGroup) View.inflate(context, R.layout.dialog_container4, null);
        vg.setBackgroundResource(Aplicacion.instance.settings.lightTheme ? R.drawable.shape_dialoglight : R.drawable.shape_dialogdark);
        ((ViewGroup) vg.findViewById(R.id.container)).addView(content);
        int styleRes = Aplicacion.instance.settings.lightTheme ? R.style.alert_dialog_light : R.style.alert_dialog_dark;
        final AlertDialog dialog = new AlertDialog.Builder(context, styleRes).setView(vg).create();
        vg.findViewById(R.id.confirm_button).setOnClickListener((view) -> {
            dismissDialog(dialog, view);
        });
        // Together with the next call, this blocks outside touches and the back button from
        // closing the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }
}
