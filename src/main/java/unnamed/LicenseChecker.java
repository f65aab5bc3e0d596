/*
 * Runs the PiracyChecker library's licence check for an activity: an allowed result does nothing,
 * while a refused one shows the licence text as a long toast and finishes the activity.
 */
package unnamed;

import android.app.Activity;
import android.widget.Toast;

import com.github.javiersantos.piracychecker.PiracyChecker;
import com.obdera.oruxmapsIGN.R;

/**
 * Licence check of the licensed builds: a refused licence closes the screen.
 */
public final class LicenseChecker {

    /**
     * Only the static method is used; no instances are made.
     */
    private LicenseChecker() {}

    public static void checkLicense(final Activity activity) {
        new PiracyChecker(activity).callback(new PiracyChecker.Callback() {
            @Override
            public void allow() {
            }

            @Override
            public void dontAllow() {
                Toast.makeText(activity, R.string.licence, Toast.LENGTH_LONG).show();
                // Closing the activity ends the screen after the toast is queued.
                activity.finish();
            }
        }).start();
    }
}
