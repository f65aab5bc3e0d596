/*
 * Drives the SOS watch through the companion SMS app by playing the companion's side.
 * lastToCompanion reads the newest broadcast the app sent and checks where it was addressed.
 * companionAnswers replies with the action the request named and runs the main looper so the app's
 * receiver handles the reply at once. The test checks four steps: the capability check sets
 * sosAvailable, startSosAlarm is refused while not recording, it sets sosRunning when it starts,
 * and a reply with started false clears it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obdera.oruxmaps.Aplicacion;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SOS watch through the SMS companion app: the test answers the app's broadcasts as the companion does. */
@RunWith(RobolectricTestRunner.class)
public class SmsControllerTest {

    /**
     * Takes the last intent Robolectric recorded as broadcast; with nothing sent, sent.size() - 1
     * is -1 and get throws.
     */
    static Intent lastToCompanion() {
        List<Intent> sent = shadowOf(Aplicacion.instance).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.oruxsos.INTENT_SEND_SMS", last.getAction());
        assertEquals("com.obdera.oruxsos", last.getPackage());
        return last;
    }

    static void companionAnswers(Intent request, Intent answer) {
        // The request carries the action the app listens for in its "action" extra, so the answer
        // is sent back on that action.
        Aplicacion.instance.sendBroadcast(answer.setAction(request.getStringExtra("action")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void companionCheckedThenSosWatchStartsAndStops() {
        Aplicacion app = Aplicacion.instance;
        // A one-element-per-flag array lets the lambda write results it cannot assign as locals;
        // index 0 is installed, index 1 is can.
        boolean[] result = new boolean[2];
        SmsCapabilityChecker.Callback2 callback = (installed, can) -> { result[0] = installed; result[1] = can; };
        // the "check companion app" button of the SOS settings
        SmsCapabilityChecker.checkSmsCapable(callback);
        Intent ask = lastToCompanion();
        assertEquals("iscapable", ask.getStringExtra("what"));
        companionAnswers(ask, new Intent().putExtra("can", true));
        // The callback must already have run here, which the looper idle in companionAnswers
        // ensures.
        assertTrue(result[0] && result[1]);
        assertTrue(app.settings.sosAvailable);

        // not recording: refused
        app.settings.recording = false;
        assertFalse(TrackLogger.getInstance().startSosAlarm());
        app.settings.recording = true;
        // With recording on, the start is accepted and a "start" request goes to the companion.
        assertTrue(TrackLogger.getInstance().startSosAlarm());
        Intent start = lastToCompanion();
        assertEquals("start", start.getStringExtra("what"));
        assertTrue(app.settings.sosRunning);
        // the companion reports it could not start: the watch is off again
        companionAnswers(start, new Intent().putExtra("can", true).putExtra("started", false));
        // The watch is marked running when the request is sent, and only the companion's answer
        // turns it back off.
        assertFalse(app.settings.sosRunning);
        callback.hashCode();
    }
}
