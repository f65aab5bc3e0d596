/*
 * Shows the SOS settings screen and wires up its entries. The automatic SOS option is disabled
 * unless the build is plus, donate, lite or trial. One entry checks whether the companion SOS app
 * is installed and can send SMS, reports the result, and offers to open or install the app.
 * Another entry shows a help text with links in a dialog. Each time the preferences are built, a
 * warning text is handed to EventLogger.showOnce with a fixed key.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.preference.Preference;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import unnamed.BuildFlags;
import unnamed.DialogWrapper;
import unnamed.DialogFactory;
import unnamed.EventLogger;
import unnamed.GpsToolsHelper;
import unnamed.SmsCapabilityChecker;
import unnamed.TelLinkMovementMethod;

public class FragmentPreferencesSos extends FragmentPreferencesAbstract {
    public FragmentPreferencesSos() {
    }

    private void goSOSPreferences() {
        Preference pref;
        pref = this.findPreference("auto_sos2");
        // The entry stays visible but is disabled for any build lacking all four of these flags.
        if (pref!=null && !BuildFlags.isPlus && !BuildFlags.isDonate && !BuildFlags.isLite && !BuildFlags.isTrial) {
            pref.setEnabled(false);
        }
        pref = this.findPreference("check_oruxsos");
        if (pref != null) {
            pref.setOnPreferenceClickListener(pp -> {
                // The answer arrives through a callback with two flags: whether the companion app
                // is installed and whether it can send SMS.
                SmsCapabilityChecker.checkSmsCapable((isInstalled, isCapable) -> {
                    // Nothing is shown unless the fragment is still visible and attached, because
                    // the toast text and the dialog both need the activity.
                    if (isVisible() && getActivity() != null) {
                        if (!isInstalled) {
                            Aplicacion.instance.postMessage(getString(R.string.not_installed), 0, 4);
                        } else {
                            // If the app is installed, the message depends on SMS capability. If
                            // it is not installed, a single "not installed" message is shown.
                            Aplicacion.instance.postMessage(getString(isCapable ? R.string.installed_cap : R.string.installed_not_cap), 0, 4);
                        }
                        DialogWrapper d = new DialogWrapper.DialogBuilder(getActivity())
                                .setTitle(R.string.options).setPositiveButton(R.string.yes, (dialog, which) -> {
                                    // "Yes" opens the installed app. When the app is missing, it
                                    // instead opens the app's store page through a market link.
                                    if (isInstalled) {
                                        GpsToolsHelper.openOrInstallApp(getActivity(), "com.obdera.oruxsos");
                                        return;
                                    } else {
                                        Uri uri = Uri.parse("market://details?id=com.obdera.oruxsos");
                                        Intent myIntent = new Intent(Intent.ACTION_VIEW);
                                        myIntent.setData(uri);
                                        // An exception from startActivity, for example when no app
                                        // handles the market link, is ignored.
                                        try {
                                            startActivity(myIntent);
                                        } catch (Exception e) {
                                        }
                                    }
                                }).setNegativeButton(R.string.no, null)
                                .setMessage(isInstalled ? R.string.open_oruxsos : R.string.more_info_oruxsos).create();
                        d.setCanceledOnTouchOutside(false);
                        // The dialog can be left only through its yes or no buttons.
                        d.setCancelable(false);
                        d.show();
                    }
                });
                return (true);
            });
        }

        pref = this.findPreference("how_to_sos");
        if (pref != null) {
            pref.setOnPreferenceClickListener(pp -> {
                TextView tvDescSOS = new TextView(getActivity());
                // Scales by screen density. With a density of 2.0, the padding is 28 pixels on
                // each side and the text size is 12.
                int digitalPadding = (int) (14 * Aplicacion.instance.settings.density);
                tvDescSOS.setPadding(digitalPadding, digitalPadding, digitalPadding, digitalPadding);
                tvDescSOS.setTextSize(Aplicacion.instance.settings.density * 6);
                // The help text embeds the app name in its format string.
                SpannableString s = new SpannableString(getString(R.string.info_sos2, getString(R.string.app_name)));
                tvDescSOS.setText(s);
                // A mask of -1 sets every auto-link bit. If setting the movement method or adding
                // web links throws, the error is ignored and the text is still shown.
                tvDescSOS.setAutoLinkMask(-1);
                try {
                    tvDescSOS.setMovementMethod(TelLinkMovementMethod.getInstance());
                    Linkify.addLinks(s, Linkify.WEB_URLS);
                } catch (Exception e) {
                }
                DialogFactory.Builder adb = new DialogFactory.Builder(getActivity());
                adb.setConfirmButtonRes(R.string.aceptar, null);
                adb.setCustomView(tvDescSOS);
                DialogFactory ad = adb.create();
                ad.setCanceledOnTouchOutside(false);
                ad.setCancelable(false);
                ad.show();
                return (true);
            });
        }
        // Runs on every build of the preferences, passing the warning text and the key
        // "__wrn_sos2".
        EventLogger.showOnce(getString(R.string.wrn_sos), "__wrn_sos2", getActivity(), null);
    }

    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        this.setPreferencesFromResource(R.xml.preferences_sos, rootKey);
        this.goSOSPreferences();
    }
}
