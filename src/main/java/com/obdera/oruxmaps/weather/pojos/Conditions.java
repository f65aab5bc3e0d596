package com.obdera.oruxmaps.weather.pojos;

import android.annotation.SuppressLint;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

/**
 * Gson fills these fields from the matching JSON keys. A key missing from the response leaves its
 * field at 0.
 */
public class Conditions{
    @SerializedName("feels_like")
    @Expose
    double feelsLike;
    @SerializedName("grnd_level")
    @Expose
    private double grndLevel;
    @SerializedName("humidity")
    @Expose
    private double humidity;
    @SerializedName("pressure")
    @Expose
    private double pressure;
    @SerializedName("sea_level")
    @Expose
    private double seaLevel;
    @SerializedName("temp")
    @Expose
    private double temp;
    @SerializedName("temp_kf")
    @Expose
    private double tempKf;
    @SerializedName("temp_max")
    @Expose
    private double tempMax;
    @SerializedName("temp_min")
    @Expose
    private double tempMin;

    public double getFeelsLike(){return feelsLike;}

    public double getGrndLevel() {
        return grndLevel;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getSeaLevel() {
        return seaLevel;
    }

    public double getTemp() {
        return temp;
    }

    public double getTempKf() {
        return tempKf;
    }

    public double getTempMax() {
        return tempMax;
    }

    public double getTempMin() {
        return tempMin;
    }

    public void setFeelsLike(double feelsLike) {
        this.feelsLike = feelsLike;
    }

    public void setGrndLevel(int grndLevel) {
        this.grndLevel = grndLevel;
    }

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    public void setPressure(int pressure) {
        this.pressure = pressure;
    }

    public void setSeaLevel(int seaLevel) {
        this.seaLevel = seaLevel;
    }

    public void setTemp(double temp) {
        this.temp = temp;
    }

    public void setTempKf(double tempKf) {
        this.tempKf = tempKf;
    }

    public void setTempMax(double tempMax) {
        this.tempMax = tempMax;
    }

    public void setTempMin(double tempMin) {
        this.tempMin = tempMin;
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString(){
        String strDc ="";
        boolean isF = Aplicacion.instance.settings.temperatureUnit.equals("°F");
        // Converts from the metric Celsius values the requests ask for when the setting is °F,
        // e.g. 20 gives 32+1.8*20 = 68.
        double t = isF ? 32+1.8f*temp : temp;
        double f = isF ? 32+1.8f*feelsLike : feelsLike;
        // The (int) cast cuts off the decimals toward zero, so 21.9 shows as 21 and -0.5 as 0.
        strDc += String.format(Aplicacion.fallbackLocale, "%s: %d %s\n", Aplicacion.instance.getString(R.string.dc_temp), (int)t, Aplicacion.instance.settings.temperatureUnit );
        strDc += String.format(Aplicacion.fallbackLocale, "%s: %d %s\n", Aplicacion.instance.getString(R.string.feels_like), (int)f, Aplicacion.instance.settings.temperatureUnit );
        // The pressure is scaled by the setting's pressureFactor before the cut, so it comes out
        // in barometerUnits.
        strDc+= String.format(Aplicacion.fallbackLocale, "%s: %d %s\n", Aplicacion.instance.getString(R.string.pref_barometer), (int)(pressure* Aplicacion.instance.settings.pressureFactor), Aplicacion.instance.settings.barometerUnits );
        // %% prints a literal percent sign after the humidity value.
        strDc += String.format(Aplicacion.fallbackLocale, "%s: %d %%\n", Aplicacion.instance.getString(R.string.dc_humedad_rel), (int)humidity );
        return strDc;
    }
}
