/*
 * Reads a configuration's locales through the API 24 getLocales call and wraps them in the
 * AndroidX compat list type.
 */
package unnamed;
import androidx.core.os.LocaleListCompat;

import android.content.res.Configuration;
import android.os.LocaleList;

public abstract class LocaleCompat {

    public static LocaleListCompat getLocaleList(Configuration configuration) {
        return LocaleListCompat.wrap(Api24Impl.getLocales(configuration));
    }

    public abstract static class Api24Impl {
        public static LocaleList getLocales(Configuration configuration) {
            return configuration.getLocales();
        }
    }
}
