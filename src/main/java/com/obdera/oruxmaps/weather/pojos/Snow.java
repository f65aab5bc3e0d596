/*
 * Holds the snow amounts that Gson reads from the "1h" and "3h" JSON keys. toString formats both
 * as one line for display.
 */
package com.obdera.oruxmaps.weather.pojos;

import android.annotation.SuppressLint;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public class Snow {
    @SerializedName("3h")
    @Expose
    double tresHoras;

    @SerializedName("1h")
    @Expose
    double unaHora;

    public double getTresHoras() {
        return tresHoras;
    }

    public double getUnaHora() {
        return unaHora;
    }

    public void setTresHoras(double tresHoras) {
        this.tresHoras = tresHoras;
    }

    public void setUnaHora(double unaHora) {
        this.unaHora = unaHora;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString(){
        // The (int) cast drops fractions, so 2.7 mm shows as 2 mm. A key missing from the response
        // also shows 0.
        return String.format(Aplicacion.fallbackLocale, "%s 1h: %d mm, 3h: %d mm\n", Aplicacion.instance.getString(R.string.snow), (int)unaHora, (int)tresHoras );
    }
}
