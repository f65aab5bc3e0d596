/*
 * Drives the SOS alarm end to end on Robolectric shadows. The shared alarm helper locks the
 * keyguard, switches SOS on, subscribes the SosManager singleton to the bus and resets it, then
 * posts an SosEvent and builds the screen from the intent that the event started. One test cancels
 * the countdown from the screen. The other lets the main looper's clock run past the countdown and
 * reads the SMS that the shadow SmsManager recorded.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import unnamed.ProfileUtils;
import unnamed.SosEvent;
import unnamed.SosManager;

/** The SOS alarm: the logger's SOS event opens the countdown screen; cancelled it stops, left alone the SOS text goes out by SMS. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySOSTest {

    /**
     * This helper is used by both tests and returns the countdown screen already set up. It
     * asserts along the way that the SOS event opened that screen and no other.
     */
    static ActivitySOS alarm() {
        Aplicacion app = Aplicacion.instance;
        // the phone lies locked in a pocket
        shadowOf((android.app.KeyguardManager) app.getSystemService(android.content.Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // The SOS flag is set so that the manager acts on the event and does not ignore it.
        app.settings.sosRunning = true;
        // the alarm is one per process: it listens on this test's app bus and starts from its initial state
        app.eventBus.subscribe(SosEvent.TYPE, SosManager.getInstance());
        // The singleton can keep the state of an earlier test in the same process, so cancel puts
        // it back to its start before the event is posted.
        SosManager.getInstance().cancel();
        app.eventBus.post(new SosEvent());
        // Bus delivery and the activity start are queued on the main looper, so they happen only
        // once the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is started through the application context, so the intent is taken from the
        // app's shadow and not from an activity.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivitySOS.class.getName(), shown.getComponent().getClassName());
        return Robolectric.buildActivity(ActivitySOS.class, shown).setup().get();
    }

    @Test
    public void cancelStopsTheCountdown() {
        ActivitySOS screen = alarm();
        // The freshly opened screen must be counting down, which proves that the event started the
        // alarm.
        assertEquals(SosManager.State.CUENTA_ATRAS, screen.sosManager.getState());
        screen.findViewById(R.id.bt_cancel).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(SosManager.State.INICIAL, screen.sosManager.getState());
    }

    @Test
    public void countdownEndSendsTheSosToThePhones() {
        // a phone that sends text messages
        shadowOf(Aplicacion.instance.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
        // Subscription 1 is made the default SMS subscription so that the SmsManager read back
        // below is the one the alarm sent through.
        org.robolectric.shadows.ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        // The number is written into the current profile's preferences before the alarm starts, so
        // the manager finds it when it sends.
        ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).edit().putString("sos_phones", "+34600111222").commit();
        ActivitySOS screen = alarm();
        // Running 31 seconds of looper time lets the countdown's delayed tasks fire; the test
        // expects the countdown to be over within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // The manager's error text is the assertion message, so a failure shows why the sending
        // failed.
        assertEquals(screen.sosManager.getErrorText(), SosManager.State.ENVIADOS, screen.sosManager.getState());
        ShadowSmsManager.TextMultipartParams sms = shadowOf(android.telephony.SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams();
        assertEquals("+34600111222", sms.getDestinationAddress());
        // Once the messages are sent, the cancel button is hidden because there is nothing left to
        // cancel.
        assertEquals(View.GONE, screen.findViewById(R.id.bt_cancel).getVisibility());
        // The second message line lists the phones that the SOS went to.
        assertEquals("+34600111222", ((android.widget.TextView) screen.findViewById(R.id.tv_msg2)).getText().toString());
    }
}
