package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityDialog;
import com.obdera.oruxmaps.actividades.TaskIntentReceiver;
import com.obdera.oruxmaps.actividades.integracion.Uploads;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The broadcast API's ANT+ sensor actions: each starts the logger for its sensor kind. */
@RunWith(RobolectricTestRunner.class)
public class AntSensorLoggerTest {

    /** The receiver's dispatch of one action, as its broadcast reaches it on the main thread. */
    private static void dispatch(String action) {
        new TaskIntentReceiver().dispatchAction(action, new Intent(action));
    }

    /**
     * ANT+ is set up (the app's ready and enabled flags). Each start action asks for its sensor kind alone. This device
     * has no ANT+ service: its answer, on the main thread, makes the app offer to install it and stop the logger.
     */
    @Test
    public void eachStartActionAsksForItsSensorKind() {
        Uploads.started();
        AppSettings s = Aplicacion.instance.settings;
        s.antReady = true;
        s.antEnabled = true;

        String[] actions = {TaskIntentReceiver.ACTION_START_ANT_HR_MONITOR, TaskIntentReceiver.ACTION_START_ANT_PEDOMETER,
                TaskIntentReceiver.ACTION_START_ANT_BIKE_CADENCE, TaskIntentReceiver.ACTION_START_ANT_BIKE_SPEED,
                TaskIntentReceiver.ACTION_START_ANT_BIKE_CADENCE_SPEED, TaskIntentReceiver.ACTION_START_ANT_TEMP,
                TaskIntentReceiver.ACTION_START_ANT_BIKE_POWER};
        for (int i = 0; i < actions.length; i++) {
            dispatch(actions[i]);
            boolean[] on = {s.antHrm, s.antSdm, s.antBikeCadence, s.antBikeSpeed, s.antBikeCadSpeed, s.antTemp, s.antBikePower};
            for (int k = 0; k < on.length; k++) assertEquals(actions[i] + " / " + k, k == i, on[k]);
            assertTrue(s.antEnabled);
        }

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Uploads.toasted(Aplicacion.instance.getString(R.string.title_connecting)));
        Intent dialog = shadowOf(Aplicacion.instance).getNextStartedActivity();
        assertEquals(ActivityDialog.class.getName(), dialog.getComponent().getClassName());
        assertEquals(0, dialog.getIntExtra("dialogo", -1));
        assertTrue(Uploads.toasted(Aplicacion.instance.getString(R.string.cant_use_ant)));
        assertFalse(s.antEnabled || s.antHrm || s.antSdm || s.antBikeCadence || s.antBikeSpeed || s.antBikeCadSpeed || s.antTemp || s.antBikePower);
    }
}
