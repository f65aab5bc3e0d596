/*
 * Shows the voice and text-to-speech settings screen, choosing a lite or full layout, and wires up
 * its special entries. Clicking any preference whose key starts with "app_ringtone" opens the
 * system ringtone picker. The clicked key is held in a field that survives recreation, and
 * onActivityResult writes the picked sound to that key in the active profile's preferences. Other
 * entries show a voice-command help text, edit five zone bounds between 0 and 100 in a dialog that
 * validates and saves them as one string, open the sorted message screen, add units to titles, and
 * request do-not-disturb access when it has not been granted.
 */
package com.obdera.oruxmaps.actividades.preferences;

import static com.obdera.oruxmaps.Aplicacion.instance;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.preference.Preference;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityTTSSorted;
import com.obdera.oruxmapsIGN.R;

import unnamed.DialogWrapper;
import unnamed.DialogFactory;
import unnamed.ProfileUtils;

public class FragmentPreferencesTTS extends FragmentPreferencesAbstract {

    /**
     * Built once, when the class is first loaded, so Aplicacion.instance must already be set up by
     * then. Each line is one command, and each bracketed part with '...' marks a name, description
     * or type to fill in.
     */
    public static final String TEXTO;

    static {
        TEXTO = Aplicacion.instance.getString(R.string.pref_vo_comm) + ":\n" +
                "\n" +
                Aplicacion.instance.getString(R.string.comm_start_record) + "\n" +
                Aplicacion.instance.getString(R.string.comm_stop_record) + "\n" +
                Aplicacion.instance.getString(R.string.comm_new_segment) + "\n" +
                Aplicacion.instance.getString(R.string.comm_stats) + "\n" +
                Aplicacion.instance.getString(R.string.comm_back) + "\n" +
                Aplicacion.instance.getString(R.string.comm_new_waypoint) + " [" + Aplicacion.instance.getString(R.string.comm_name) +
                " '...'] [" + Aplicacion.instance.getString(R.string.comm_desc) + " '...'] [" + Aplicacion.instance.getString(R.string.comm_type)
                + " '...']\n" +
                Aplicacion.instance.getString(R.string.comm_delete) + "\n" +
                Aplicacion.instance.getString(R.string.comm_edit) + " [" + Aplicacion.instance.getString(R.string.comm_name) + " '...'] ["
                + Aplicacion.instance.getString(R.string.comm_desc) + " '...'] [" + Aplicacion.instance.getString(R.string.comm_type)
                + " '...']\n" +
                Aplicacion.instance.getString(R.string.qa_trk_backtrack);
    }

    private static final String KEY_RINGTONE_PREFERENCE = "app_ringtone";
    /**
     * The ringtone picker, the do-not-disturb settings screen and the sorted message activity
     * (876) use separate request codes. Only this one is handled in onActivityResult; the others
     * go to the superclass.
     */
    private static final int REQUEST_CODE_ALERT_RINGTONE = 44;
    private static final int ACTIVITY_DONOTDISTURB = 78;
    private static final String STATE_KEY = "tts_pref_key";
    /**
     * Key of the ringtone preference that launched the picker, saved under STATE_KEY so a result
     * arriving after recreation still knows where to write.
     */
    private String key;

    /**
     * Opens the system screen where the user grants notification policy access. Its result is not
     * handled here and goes to the superclass.
     */
    private void doNotDistubAccess() {
        startActivityForResult(
                new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), ACTIVITY_DONOTDISTURB
        );
    }

    private String getRingtonePreferenceValue(String k) {
        // A null key, as when the picker was never opened before recreation, returns null without
        // reading preferences.
        if (k == null) return null;
        SharedPreferences sp = ProfileUtils.getProfilePrefs(instance.settings.profileName);
        return sp.getString(k, null);
    }

    /**
     * Parses each bound in turn and requires 0 <= z1 <= z2 <= z3 <= z4 <= z5 <= 100. For example,
     * 50, 60, 70, 80, 90 passes, while 50 followed by 45 fails at the second bound with the "less
     * than previous" message. An empty field makes parseFloat throw, which shows the "empty"
     * toast.
     */
    private void introZones(String zone1, String zone2, String zone3, String zone4, String zone5) {
        try {
            float z0 = 0;
            float z1 = Float.parseFloat(zone1);
            if (z1 < z0) throw new RuntimeException(getString(R.string.err_lt_zero));
            float z2 = Float.parseFloat(zone2);
            if (z2 < z1) throw new RuntimeException(getString(R.string.err_lt_prev));
            float z3 = Float.parseFloat(zone3);
            if (z3 < z2) throw new RuntimeException(getString(R.string.err_lt_prev));
            float z4 = Float.parseFloat(zone4);
            if (z4 < z3) throw new RuntimeException(getString(R.string.err_lt_prev));
            float z5 = Float.parseFloat(zone5);
            if (z5 < z4) throw new RuntimeException(getString(R.string.err_lt_prev));
            // Checking only the last bound is enough, because the earlier checks already make
            // every bound no greater than it.
            if (z5 > 100) throw new RuntimeException(getString(R.string.err_gt_hun));
            SharedPreferences sp = ProfileUtils.getProfilePrefs(instance.settings.profileName);
            // The original texts are joined with semicolons rather than the parsed floats, so a
            // prefilled "50.0" is saved as "50.0" and the saved string is, for example,
            // "50;60;70;80;90".
            sp.edit().putString("kv_uz", zone1 + ";" + zone2 + ";" + zone3 + ";" + zone4 + ";" + zone5).apply();
        } catch (NumberFormatException e) {
            // A parse error ends here with this toast, and nothing is saved.
            instance.showToastResourceOnMain(R.string.err_empty, Toast.LENGTH_SHORT, 3);
        } catch (Exception e) {
            // A range failure shows its own message, and nothing is saved.
            instance.postErrorMessage(e.getMessage(), Toast.LENGTH_SHORT, 3);
        }
    }

    private void setRingtonPreferenceValue(String k, String v) {
        // Without a key there is no preference to write to, so the picked value is dropped.
        if (k != null) {
            SharedPreferences sp = ProfileUtils.getProfilePrefs(instance.settings.profileName);
            sp.edit().putString(k, v).apply();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ALERT_RINGTONE && data != null) {
            Uri ringtone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (ringtone != null) {
                this.setRingtonPreferenceValue(this.key, ringtone.toString());
            } else {
                // The picker returns a null URI for silent, which is stored as an empty string so
                // it stays distinct from a never-set key.
                this.setRingtonPreferenceValue(this.key, "");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) this.key = savedInstanceState.getString(STATE_KEY);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_KEY, this.key);
    }

    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // The liteUi setting decides whether the lite or the full preference layout is inflated.
        this.setPreferencesFromResource(instance.settings.liteUi ? R.xml.preferences_tts_lite : R.xml.preferences_tts, rootKey);

        Preference pVoComm = this.findPreference("vo_comm");
        if (pVoComm != null) {
            pVoComm.setOnPreferenceClickListener(preference -> {
                DialogWrapper.DialogBuilder adb = new DialogWrapper.DialogBuilder(this.getActivity());
                adb.setMessage(TEXTO);
                adb.setTitle(R.string.qa_orux_help);
                adb.setPositiveButton(R.string.aceptar, null);
                adb.create().show();
                return (true);
            });
        }

        pVoComm = this.findPreference("kv_zones");
        if (pVoComm != null) {
            pVoComm.setOnPreferenceClickListener(preference -> {
                View view = View.inflate(this.getContext(), R.layout.karvonen_z, null);
                EditText et1 = view.findViewById(R.id.et1);
                EditText et2 = view.findViewById(R.id.et2);
                EditText et3 = view.findViewById(R.id.et3);
                EditText et4 = view.findViewById(R.id.et4);
                EditText et5 = view.findViewById(R.id.et5);
                // Prefills the fields from the current zone bounds, reading the first five values.
                // With no bounds, the fields start empty. String.valueOf turns 50f into "50.0".
                float[] zoneValues = instance.settings.zoneState.bounds;
                if (zoneValues != null) {
                    et1.setText(String.valueOf(zoneValues[0]));
                    et2.setText(String.valueOf(zoneValues[1]));
                    et3.setText(String.valueOf(zoneValues[2]));
                    et4.setText(String.valueOf(zoneValues[3]));
                    et5.setText(String.valueOf(zoneValues[4]));
                }
                DialogFactory.Builder adb = new DialogFactory.Builder(this.getActivity());
                adb.setCustomView(view);
                // Only the confirm button saves anything. introZones does all validation, so bad
                // input is reported by a toast after the button is pressed.
                adb.setConfirmButtonRes(R.string.ok, (dialog, which) ->
                        introZones(et1.getText().toString(), et2.getText().toString(), et3.getText().toString(), et4.getText().toString(),
                                et5.getText().toString())
                );
                adb.setCancelButtonRes(R.string.cancel, null);
                adb.create().show();
                return (true);
            });
        }


        pVoComm = this.findPreference("scr_msgs");
        if (pVoComm != null) {
            pVoComm.setOnPreferenceClickListener(preference -> {
                // The result for request code 876 is not handled here and falls through to the
                // superclass.
                startActivityForResult(new Intent(this.getActivity(), ActivityTTSSorted.class), 876);
                return (true);
            });
        }
        pVoComm = this.findPreference("tts_dist");
        if (pVoComm != null) {
            pVoComm.setTitle(String.format("%s (%s)", getString(R.string.pref_tts_dist), instance.settings.distanceUnit));
        }
        pVoComm = this.findPreference("tts_alt1");
        if (pVoComm != null) {
            pVoComm.setTitle(String.format("%s (%s)", getString(R.string.pref_app_autoalttts), instance.settings.altitudeUnit));
        }

        pVoComm = this.findPreference("allow_disturb");
        if (pVoComm != null) {
            NotificationManager notificationManager = (NotificationManager) instance.getSystemService(Context.NOTIFICATION_SERVICE);
            // Once access is granted, the entry is disabled because there is nothing left to
            // request. Without the service or the permission, a click opens the settings screen.
            if (notificationManager != null && notificationManager.isNotificationPolicyAccessGranted())
                pVoComm.setEnabled(false);
            else
                pVoComm.setOnPreferenceClickListener(preference -> {
                    doNotDistubAccess();
                    return (true);
                });
        }

    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        this.key = preference.getKey();
        // Every key with this prefix opens the picker. All other clicks go to the superclass.
        if (key != null && key.startsWith(KEY_RINGTONE_PREFERENCE)) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
            Uri uri = Settings.System.DEFAULT_NOTIFICATION_URI;
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, uri);
            String ringtone = getRingtonePreferenceValue(key);
            // Preselects a sound in the picker: a never-set key shows the default notification
            // sound, an empty value shows silent, and anything else is parsed back into the stored
            // URI.
            if (ringtone != null) {
                if (ringtone.isEmpty())
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
                else
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtone));
            } else {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
            }
            this.startActivityForResult(intent, REQUEST_CODE_ALERT_RINGTONE);
            return (true);
        } else {
            return super.onPreferenceTreeClick(preference);
        }
    }
}
