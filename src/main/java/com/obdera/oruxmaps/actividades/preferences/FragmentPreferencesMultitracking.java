/*
 * Shows the multitracking settings screen from an XML resource and wires up its special entries.
 * Opening the multitracking activity is gated first by build flags and then by stored credentials.
 * Two distance-alarm titles get the user's distance unit appended. Clicking any preference whose
 * key starts with "multitrack_alarma" opens the system ringtone picker. The clicked key is kept in
 * a field that survives recreation, and onActivityResult uses it to write the picked sound into
 * the active profile's preferences.
 */
package com.obdera.oruxmaps.actividades.preferences;

import static com.obdera.oruxmaps.Aplicacion.instance;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.preference.Preference;

import com.obdera.oruxmaps.actividades.ActivityMultitrack;
import com.obdera.oruxmapsIGN.R;

import unnamed.BuildFlags;
import unnamed.ProfileUtils;

public class FragmentPreferencesMultitracking extends FragmentPreferencesAbstract {
    private static final String KEY_RINGTONE_PREFERENCE = "multitrack_alarma";
    private static final int REQUEST_CODE_ALERT_RINGTONE = 44;
    /**
     * Key of the alarm preference that launched the picker. onActivityResult writes to this key,
     * so it is saved in the instance state in case the fragment is recreated while the picker is
     * open.
     */
    private String key;

    public FragmentPreferencesMultitracking() {
    }

    /**
     * Reads from the active profile's preferences. Null means the key was never set, while an
     * empty string means silent was chosen, and onPreferenceTreeClick treats these two cases
     * differently.
     */
    private String getRingtonePreferenceValue(String k) {
        SharedPreferences sp = ProfileUtils.getProfilePrefs(instance.settings.profileName);
        return sp.getString(k, null);
    }

    private void goMultitrackingPreferences() {
        Preference pref = this.findPreference("multitracking");
        if (pref != null) {
            pref.setOnPreferenceClickListener(preference -> {
                // A build with none of the donate, plus or premium flags only gets a message, and
                // the activity is not started.
                if (!BuildFlags.isDonate && !BuildFlags.isPlus && !BuildFlags.isPremium) {
                    instance.showMessage(getString(R.string.only_donate2), Toast.LENGTH_LONG);
                    return true;
                }

                // With a qualifying build, the activity opens only when credentials exist;
                // otherwise a "not registered" toast is shown.
                boolean hasCreds = instance.hasCredentials();
                if (hasCreds) {
                    startActivity(new Intent(getActivity(), ActivityMultitrack.class));
                } else {
                    instance.showToastResourceOnMain(R.string.no_registrado, Toast.LENGTH_LONG, 2);
                }

                return true;
            });
        }

        Preference pref2;
        pref2 = this.findPreference("multitrack_distAlarm");
        if (pref2 != null) {
            // Appends the current distance unit in parentheses so the title shows which unit the
            // alarm distance is entered in.
            pref2.setTitle(String.format("%s (%s)", instance.getString(R.string.alarm_near_mmt), instance.settings.distanceUnit));
        }

        pref2 = this.findPreference("multitrack_distAlarm2");
        if (pref2 != null) {
            pref2.setTitle(String.format("%s (%s)", instance.getString(R.string.alarm_far_mmt), instance.settings.distanceUnit));
        }

    }

    private void setRingtonPreferenceValue(String k, String v) {
        SharedPreferences sp = ProfileUtils.getProfilePrefs(instance.settings.profileName);
        sp.edit().putString(k, v).apply();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only ringtone picker results that carry data are handled here; every other request code
        // goes to the superclass.
        if (requestCode == REQUEST_CODE_ALERT_RINGTONE && data != null) {
            Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (ringtone != null) {
                this.setRingtonPreferenceValue(this.key, ringtone.toString());
            } else {
                // The picker returns a null URI for the silent choice, which is stored as an empty
                // string so it stays distinct from a never-set key.
                this.setRingtonPreferenceValue(this.key, "");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the clicked key so a picker result that arrives after recreation still
            // knows where to write.
            this.key = savedInstanceState.getString("multitrack_clicked_key");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("multitrack_clicked_key", this.key);
    }

    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        this.setPreferencesFromResource(R.xml.preferences_multitracking, rootKey);
        // Listeners and titles are set only after the XML has been inflated, because
        // findPreference finds nothing before that.
        this.goMultitrackingPreferences();
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        this.key = preference.getKey();
        if (this.key != null && this.key.startsWith("multitrack_alarma")) {
            final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            final Uri uri = Settings.System.DEFAULT_NOTIFICATION_URI;
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, uri);
            String ringtone = this.getRingtonePreferenceValue(this.key);
            // Preselects a sound in the picker: a never-set key shows the default notification
            // sound, an empty value shows silent, and anything else is parsed back into the stored
            // URI.
            if (ringtone != null) {
                if (ringtone.isEmpty()) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
                } else {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtone));
                }
            } else {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
            }

            this.startActivityForResult(intent, REQUEST_CODE_ALERT_RINGTONE);
            return true;
        } else {
            return super.onPreferenceTreeClick(preference);
        }
    }
}
