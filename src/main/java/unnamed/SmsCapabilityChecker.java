/*
 * Asks a companion package by broadcast whether SMS sending is possible and reports the answer to
 * a callback. A receiver waits for the reply action while a delayed task acts as a timeout; the
 * shared Toggle records that the reply came, so only one of the two reports a result. The callback
 * is held weakly, so once it has been collected neither path calls it.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.obdera.oruxmaps.Aplicacion;

import java.lang.ref.WeakReference;

public abstract class SmsCapabilityChecker {

    public interface Callback2 {
        void onResult(boolean success, boolean can);
    }

    public static void checkSmsCapable(Callback2 result) {
        final WeakReference reference = new WeakReference(result);

        IntentFilter intentFilter = new IntentFilter("com.obdera.oruxmaps.SMS");
        final Toggle toggle = new Toggle();
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean canSms = intent.getBooleanExtra("can", false);
                // the companion app that sends the SOS messages answered: SOS can be switched on
                Aplicacion.instance.settings.sosAvailable = Aplicacion.instance.settings.smsCapable = canSms;
                // The receiver handles one reply only; the timeout also unregisters it, so a reply
                // arriving after 4 seconds is not handled.
                Aplicacion.instance.unregisterReceiver(this);
                toggle.enabled = true;
                Callback2 callback2 = (Callback2) reference.get();
                if (callback2 != null) {
                    callback2.onResult(true, Aplicacion.instance.settings.smsCapable);
                }
            }

        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the export flag can be passed; RECEIVER_EXPORTED lets the reply from
            // another package be delivered.
            Aplicacion.instance.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            Aplicacion.instance.registerReceiver(broadcastReceiver, intentFilter);
        }

        // Without an answer within 4 seconds, report failure.
        Aplicacion.instance.postDelayed(() -> {
            if (!toggle.enabled) {
                try {
                    Aplicacion.instance.unregisterReceiver(broadcastReceiver);
                } catch (Exception e) {}
                Callback2 callback2 = (Callback2) reference.get();
                if (callback2 != null) {
                    callback2.onResult(false, false);
                }
            }
        }, 4000);

        Intent broadcast = new Intent("com.oruxsos.INTENT_SEND_SMS");
        // setPackage limits delivery to the companion, and the package and action extras tell it
        // where to send the reply.
        broadcast.setPackage("com.obdera.oruxsos");
        broadcast.putExtra("package", Aplicacion.instance.getPackageName());
        broadcast.putExtra("action", "com.obdera.oruxmaps.SMS");
        broadcast.putExtra("what", "iscapable");
        Aplicacion.instance.sendBroadcast(broadcast);
    }

}
