package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

/**
 * Makes sure the app's general notification channel ("gen_chan") exists before a screen or
 * service adds its own channel. Creating an existing channel again changes nothing.
 */
public final class NotificationChannels {

    public static final String GENERAL = "gen_chan";

    private NotificationChannels() {
    }

    public static void ensureCreated() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) Aplicacion.instance.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null || nm.getNotificationChannel(GENERAL) != null) return;
        String name = Aplicacion.instance.getString(R.string.app_name);
        NotificationChannel channel = new NotificationChannel(GENERAL, name, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(name);
        channel.setSound(null, null);
        nm.createNotificationChannel(channel);
    }
}
