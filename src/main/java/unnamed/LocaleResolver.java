/*
 * Resolves the app locale: unless forceRead is set, a locale cached on Aplicacion is returned at
 * once; otherwise a code is read, the JVM default Locale is set from it, and the result is cached
 * on Aplicacion together with a fallback locale.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Locale;

public abstract class LocaleResolver {


    public static Locale resolveLocale(Context context, boolean forceRead, boolean fixRTL) {
        if (!forceRead) {
            Locale cached = Aplicacion.locale;
            if (cached != null) return cached;
        }
        Locale locale;
        String localeCode;
        // The settings code wins; the "LOCALE" preference, defaulting to "--", is read only when
        // there is no instance or its code is null.
        if (Aplicacion.instance == null || (localeCode = Aplicacion.instance.settings.appLocale) == null)
            localeCode = context.getSharedPreferences("LOCALE", 0).getString("locale", "--");
        if (!"--".equals(localeCode)) {
            // Codes split on underscores: three parts give language, region and script, two parts
            // give language and region, and anything else is used whole as the language.
            String[] sp = localeCode.split("_");
            if (sp.length == 3)
                locale = new Locale.Builder().setLanguage(sp[0]).setRegion(sp[1]).setScript(sp[2]).build();
            else if (sp.length == 2)
                locale = new Locale(sp[0], sp[1]);
            else
                locale = new Locale(localeCode);
            Locale.setDefault(locale);
        } else {
            // A code of "--" defers to the system configuration's locale, which becomes the
            // default and is returned.
            Locale.setDefault(Resources.getSystem().getConfiguration().locale);
            locale = Locale.getDefault();
        }
        Aplicacion.locale = locale;
        if("ar".equals(localeCode) || ("--".equals(localeCode)&&Resources.getSystem().getConfiguration().locale.getLanguage().startsWith("ar")) ) {
            // arabic: the fallback locale is US unless RTL is kept
            Aplicacion.fallbackLocale = fixRTL ? locale : Locale.US;
        }
        else Aplicacion.fallbackLocale = locale;
        return locale;
    }

}
