/*
 * Picks at most one showcase from the list and opens its page in ActivityWebView. A showcase must
 * be inside its date window, past its start delay, within its SDK and app version ranges, and
 * allowed by its per-id show history kept in the "ads_orux" shared preferences; the first one that
 * passes is recorded and launched.
 */
package com.obdera.oruxmaps.modelo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityWebView;

import java.util.List;

public class Showcases {

    public List<Showcase> showcases;


    public void startShowCase() {
        if (showcases == null)
            return;

        long now = System.currentTimeMillis();
        for (Showcase s : showcases) {
            // Both dates must be set, and the bounds are strict, so a showcase is skipped at the
            // exact start or end instant.
            if ((s.fromDate.getTime() < now) && (s.toDate.getTime() > now)) {
                // 86400000 ms is one day; integer division rounds down, so 3.5 days elapsed counts
                // as 3.
                long daysFromStart = (now - s.fromDate.getTime()) / 86400000;
                if (daysFromStart < s.startDelayInDays)
                    continue;
                if ((Build.VERSION.SDK_INT < s.fromSDK) || (Build.VERSION.SDK_INT > s.toSDK))
                    continue;
                // 11000020 is the app's own version code
                if ((11000020 < s.fromAppVersion) || (11000020 > s.toAppVersion))
                    continue;
                SharedPreferences p = Aplicacion.instance.getSharedPreferences("ads_orux", Context.MODE_PRIVATE);
                // A stored value of 0 means this id has never been shown.
                long last = p.getLong(s.id + "last_show", 0);
                if ((last > 0) && !s.repeat)
                    continue;
                int nshows = p.getInt(s.id + "shows", 0);
                if (nshows >= s.maxShows)
                    continue;
                // When last is 0, now - last spans the whole epoch, so the first show always
                // passes the repeat delay.
                if ((now - last) / 86400000 >= s.repeatDelayInDays) {
                    // The show is recorded before the page opens, so each launch counts toward
                    // maxShows.
                    p.edit().putLong(s.id + "last_show", now).putInt(s.id + "shows", nshows + 1).apply();
                    if (s.urls != null)
                        for (Url u : s.urls)
                            if (Aplicacion.instance.settings.appLocale.startsWith(u.lang)) {
                                launchShowcaseActivity(u.url);
                                return;
                            }
                    launchShowcaseActivity(s.url);
                    return;
                }
            }
        }
    }

    private void launchShowcaseActivity(String url) {
        // Posted to the main thread, and NEW_TASK is needed because the activity is started from
        // the application context rather than an activity.
        Aplicacion.instance.runOnMainThread(() -> {
            Intent i = new Intent(Aplicacion.instance, ActivityWebView.class);
            i.setAction(Intent.ACTION_VIEW);
            i.putExtra("url", url);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Aplicacion.instance.startActivity(i);
        });
    }
}
