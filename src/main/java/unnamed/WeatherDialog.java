package unnamed;

import android.app.Activity;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.weather.pojos.ForecastItem;
import com.obdera.oruxmaps.weather.pojos.ForecastWeather;
import com.obdera.oruxmapsIGN.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * The weather forecast for the last position: one block per forecast step (time, sky, the
 * conditions and the wind), titled with the place's name.
 */
public class WeatherDialog {
    private final Activity activity;
    private final ForecastWeather weather;

    public WeatherDialog(Activity activity, ForecastWeather weather) {
        this.activity = activity;
        this.weather = weather;
    }

    public void show() {
        AppSettings settings = Aplicacion.instance.settings;
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        StringBuilder sb = new StringBuilder();
        for (ForecastItem item : weather.getList()) {
            // dt is in seconds.
            sb.append(format.format(new Date(item.getDt() * 1000L))).append('\n');
            if (!item.getWeather().isEmpty()) {
                sb.append(item.getWeather().get(0).getDescription()).append('\n');
            }
            if (item.getMain() != null) {
                sb.append(item.getMain());
            }
            if (item.getWind() != null) {
                // The wind comes in m/s and is shown in the user's speed unit.
                sb.append(String.format(Aplicacion.fallbackLocale, "%.1f %s %d°\n",
                        item.getWind().getSpeed() * settings.speedFactor, settings.speedUnit, (int) item.getWind().getDeg()));
            }
            sb.append('\n');
        }
        ForecastWeather.City city = weather.getCity();
        new DialogWrapper.DialogBuilder(activity)
                .setTitle(city != null && city.getName() != null ? city.getName() : activity.getString(R.string.weather))
                .setMessage(sb.toString().trim())
                .setPositiveButton(R.string.ok, null)
                .create().show();
    }
}
