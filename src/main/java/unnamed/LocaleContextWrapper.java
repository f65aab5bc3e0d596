/*
 * Builds a Context whose configuration uses the locale from LocaleResolver. It also makes that
 * locale the process-wide default LocaleList and pushes it into the existing Resources before
 * returning a new configuration context.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Locale;

public abstract class LocaleContextWrapper {

    public static Context wrapWithLocale(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = LocaleResolver.resolveLocale(context, false, true);

        configuration.setLocale(locale);
        LocaleList localeList = new LocaleList(locale);
        LocaleList.setDefault(localeList);
        configuration.setLocales(localeList);

        // The existing Resources are updated as well, not only the returned context.
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context.createConfigurationContext(configuration);
    }
}
