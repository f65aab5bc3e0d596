package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import com.obdera.oruxmaps.Aplicacion;

/**
 * Keeps a service's state Bundle under a key across restarts: the Bundle is marshalled through a
 * Parcel and stored, Base64-encoded, in the "estadoAplicacion" preferences that ServiceManager
 * also uses for the list of active services.
 */
public final class StateStore {

    private static SharedPreferences prefs() {
        return Aplicacion.instance.getSharedPreferences("estadoAplicacion", Context.MODE_PRIVATE);
    }

    public static void save(Bundle bundle, String key) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeBundle(bundle);
            prefs().edit().putString(key, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP)).apply();
        } finally {
            parcel.recycle();
        }
    }

    /** The saved Bundle, or defaultValue when nothing (or nothing readable) is stored under key. */
    public static BaseBundle load(String key, BaseBundle defaultValue) {
        String data = prefs().getString(key, null);
        if (data == null) return defaultValue;
        Parcel parcel = Parcel.obtain();
        try {
            byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            Bundle bundle = parcel.readBundle(StateStore.class.getClassLoader());
            return bundle != null ? bundle : defaultValue;
        } catch (RuntimeException e) {
            return defaultValue;
        } finally {
            parcel.recycle();
        }
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
