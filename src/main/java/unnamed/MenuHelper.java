/*
 * Updates the GPS-related menu entries from the application's settings: the GPS toggle, the record
 * toggle and the overflow entry.
 */
package unnamed;

import android.view.Menu;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MapController;
import com.obdera.oruxmapsIGN.R;

public abstract class MenuHelper {

    public static void updateGpsMenu(Menu menu, MapController callback) {
        // Color choice: sameIconColor picks defaultIconColor. Otherwise, a disabled custom color
        // or a colorMode other than 2 picks iconColor. Otherwise, customColor equal to -1580318
        // picks customIconColor, and any other value picks defaultIconColor.
        int mnuColor=Aplicacion.instance.settings.sameIconColor?Aplicacion.instance.settings.defaultIconColor  :
                (!Aplicacion.instance.settings.customColorEnabled || Aplicacion.instance.settings.colorMode!=2?Aplicacion.instance.settings.iconColor:
                        (Aplicacion.instance.settings.customColor==-1580318?Aplicacion.instance.settings.customIconColor:Aplicacion.instance.settings.defaultIconColor));

        // The GPS toggle is hidden while recording; its title and tinted icon follow gpsActive.
        menu.findItem(R.id.nav_start_gps2).setVisible(!Aplicacion.instance.settings.recording)
                .setTitle(Aplicacion.instance.settings.gpsActive?R.string.qa_trk_gps_off:R.string.qa_trk_gps)
                .setIcon(IconUtil.tint(Aplicacion.instance.settings.gpsActive?R.drawable.botones_gps_on:R.drawable.botones_gps_off, mnuColor));

        if (Aplicacion.instance.settings.recording)
            menu.findItem(R.id.nav_start_rec2).setVisible(true)
                    .setTitle(R.string.qa_trk_stp)
                    .setIcon(IconUtil.tint(R.drawable.botones_tracklogging_stop, mnuColor));
        else
            menu.findItem(R.id.nav_start_rec2).setVisible(true)
                    .setTitle(R.string.qa_trk_rec)
                    .setIcon(mnuColor==Aplicacion.instance.settings.defaultIconColor ?R.drawable.rec_d:R.drawable.rec_l);

        // "More" is hidden only when GPS is off, no route is current and the current track is
        // empty.
        menu.findItem(R.id.action_more).setVisible(!(!Aplicacion.instance.settings.gpsActive && !RouteTracker.getInstance().hasCurrentRoute()
                && TrackLogger.getInstance().getCurrentTrack().size() == 0));
    }

}
