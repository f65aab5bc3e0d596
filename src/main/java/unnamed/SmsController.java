/*
 * Starts and stops an SOS messaging service in a separate app by sending it broadcasts, and
 * follows its replies. start checks that recording is on, SOS is available and the network is
 * online, then registers startReceiver for the reply action and sends a start request naming that
 * action. stop drops that receiver, registers stopReceiver and sends a stop request. Both replies
 * refresh the shared sosAvailable flag, while the settings' sosRunning flag records whether the
 * service runs.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityDialog;
import com.obdera.oruxmapsIGN.R;

public class SmsController {

    /**
     * True while startReceiver is registered, so stop unregisters it only then.
     */
    public boolean started;

    public SmsController() {
    }

    /**
     * Reads the shared settings flag, which start, stop and the start reply update, not the
     * started field.
     */
    public boolean isRunning() {
        return Aplicacion.instance.settings.sosRunning;
    }

    public boolean start() {
        if (!Aplicacion.instance.settings.recording) {
            Aplicacion.instance.showToastResourceOnMain(R.string.not_logg, 0, 3);
            return false;
        }
        if (!Aplicacion.instance.settings.sosAvailable) {
            Aplicacion.instance.showToastResourceOnMain(R.string.err_sos3, 0, 3);
            return false;
        }
        // When offline, it opens ActivityDialog with dialog 1 and refuses; NEW_TASK is required to
        // start an activity from the application context.
        if(!NetworkUtils.isOnline(Aplicacion.instance)){
            Intent intent = new Intent(Aplicacion.instance, ActivityDialog.class);
            intent.putExtra("dialogo", 1);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Aplicacion.instance.startActivity(intent);
            Aplicacion.instance.showToastResourceOnMain(R.string.error_airplane, 0, 3);
            return false;
        }

        IntentFilter intentFilter = new IntentFilter("com.obdera.oruxmaps.SMS_START");
        started = true;

        // On API 33 and up the flags overload of registerReceiver is used.
        if (Build.VERSION.SDK_INT >= 33) {
            Aplicacion.instance.registerReceiver(startReceiver, intentFilter, 2);
        } else {
            Aplicacion.instance.registerReceiver(startReceiver, intentFilter);
        }

        // The request is limited to the SOS package and carries the action that startReceiver
        // listens for.
        Intent intent = new Intent("com.oruxsos.INTENT_SEND_SMS");
        intent.setPackage("com.obdera.oruxsos");
        intent.putExtra("package", Aplicacion.instance.getPackageName());
        intent.putExtra("action", "com.obdera.oruxmaps.SMS_START");
        intent.putExtra("what", "start");
        Aplicacion.instance.sendBroadcast(intent);
        // Marked running before any reply; startReceiver clears it if the reply says the service
        // did not start.
        Aplicacion.instance.settings.sosRunning = true;
        // The SOS alarm listens for the track logger's SosEvent from now on.
        SosManager.getInstance();

        return true;
    }

    public void stop() {
        if (started) {
            // Unregistering a receiver that is no longer registered throws, and that is ignored.
            try {
                Aplicacion.instance.unregisterReceiver(startReceiver);
            } catch (Exception e) {

            }
        }
        started = false;

        IntentFilter intentFilter = new IntentFilter("com.obdera.oruxmaps.SMS_STOP");
        if (Build.VERSION.SDK_INT >= 33) {
            Aplicacion.instance.registerReceiver(stopReceiver, intentFilter, 2);
        } else {
            Aplicacion.instance.registerReceiver(stopReceiver, intentFilter);
        }

        Intent intent = new Intent("com.oruxsos.INTENT_SEND_SMS");
        intent.setPackage("com.obdera.oruxsos");
        intent.putExtra("package", Aplicacion.instance.getPackageName());
        intent.putExtra("action", "com.obdera.oruxmaps.SMS_STOP");
        intent.putExtra("what", "stop");
        Aplicacion.instance.sendBroadcast(intent);
        Aplicacion.instance.settings.sosRunning = false;
    }

    /**
     * One-shot: stores the "can" flag, defaulting to false, then unregisters itself.
     */
    public final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Aplicacion.instance.settings.sosAvailable = intent.getBooleanExtra("can", false);
            try {
                Aplicacion.instance.unregisterReceiver(this);
            } catch (Exception e) {

            }
        }
    };

    /**
     * Stays registered while replies report started. A reply without started set to true clears
     * both running flags, unregisters, and posts a SERVICIO message on the event bus.
     */
    public final BroadcastReceiver startReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Aplicacion.instance.settings.sosAvailable = intent.getBooleanExtra("can", false);
            boolean estado = intent.getBooleanExtra("started", false);
            boolean fired = intent.getBooleanExtra("fired", false);
            if (!estado) {
                Aplicacion.instance.settings.sosRunning = false;
                started = false;
                try {
                    Aplicacion.instance.unregisterReceiver(this);
                } catch (Exception e) {

                }
                Aplicacion.instance.eventBus.post(new TypedMessage(TypedMessage.MessageType.SERVICIO));
            }
        }
    };
}
