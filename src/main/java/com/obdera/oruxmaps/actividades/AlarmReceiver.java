/*
 * Receives the backup alarm and queues a Drive backup through DriveJobIntent when the time since
 * the last backup has passed the interval. The last backup time is read from ldr_bku in the active
 * profile's preferences.
 */
package com.obdera.oruxmaps.actividades;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;

import unnamed.PreferenceUtils;
import unnamed.ProfileUtils;

public class AlarmReceiver extends BroadcastReceiver {

    public static final String ALARM_ACTION = Aplicacion.instance.getPackageName().replace(".orux.",".")+".INTENT_ALARM";


    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences pref = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);

        long next = pref.getLong("ldr_bku",0);
        // The interval in days is raised to at least one and defaults to 7, which gives
        // 7*24L*60*60*1000L = 604,800,000 ms. With no saved time (0), the elapsed time is the
        // whole clock value, so a backup is queued.
        int days = Math.max(1, PreferenceUtils.getInt(pref,"dr_bk_d", 7));
        long repeatTimeMillis = days*24L*60*60*1000L;

        if ((System.currentTimeMillis() - next) > repeatTimeMillis) {
            Intent intentBk = new Intent(context, DriveJobIntent.class);
            intentBk.setAction("drive_backup");
            DriveJobIntent.enqueue(intentBk);
        }


    }


}
