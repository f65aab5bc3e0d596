/*
 * Refreshes the GPS toggle and track-recording items of a menu from the application settings,
 * switching titles and icons to match the current GPS and recording state.
 */
package unnamed;

import android.view.Menu;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MapController;
import com.obdera.oruxmapsIGN.R;

public abstract class TrackingMenuHelper {
    public static void updateMenu(Menu menu, MapController mapController) {
        Aplicacion aplicacion = Aplicacion.instance;
        // Icon tint depends on the active theme.
        int i = aplicacion.settings.iconColor;
        // Night mode uses the dark-surface tint. A custom theme with themeStyle 2 uses it too,
        // unless themeColor equals one specific value, which gets the light tint; otherwise
        // iconColor stays.
        if (aplicacion.settings.nightMode) {
            i = aplicacion.settings.iconColorOnDark;
        } else if (aplicacion.settings.customTheme && aplicacion.settings.themeStyle == 2) {
            if (aplicacion.settings.themeColor != -1580318) {
                i = aplicacion.settings.iconColorOnDark;
            } else {
                i = aplicacion.settings.iconColorOnLight;
            }
        }
        // The GPS item is hidden while recording or when gpsItemHidden is set; its title and icon
        // follow gpsActive.
        menu.findItem(R.id.nav_start_gps2).setVisible((Aplicacion.instance.settings.recording || Aplicacion.instance.settings.gpsItemHidden) ? false : true).setTitle(aplicacion.settings.gpsActive ? R.string.qa_trk_gps_off : R.string.qa_trk_gps).setIcon(IconUtil.getTintedDrawable(aplicacion.settings.gpsActive ? R.drawable.botones_gps_on : R.drawable.botones_gps_off, i));
        if (aplicacion.settings.recording) {
            menu.findItem(R.id.nav_start_rec2).setTitle(R.string.qa_trk_stp).setVisible(true).setIcon(IconUtil.getTintedDrawable(R.drawable.botones_tracklogging_stop, i));
        } else {
            // When not recording, the icon is an untinted drawable chosen by whether the tint
            // equals iconColorOnDark.
            menu.findItem(R.id.nav_start_rec2).setTitle(R.string.qa_trk_rec).setVisible(true).setIcon(i == aplicacion.settings.iconColorOnDark ? R.drawable.rec_d : R.drawable.rec_l);
        }
    }
}
