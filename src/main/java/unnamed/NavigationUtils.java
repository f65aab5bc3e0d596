/*
 * NavigationUtils shows a dialog for choosing a navigator and travel mode for a waypoint. On
 * confirm, the radio buttons are read and a Google Navigation, Sygic or generic geo URI is built.
 * That URI is launched as a VIEW intent, and a toast is shown if no activity accepts it.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RadioButton;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public abstract class NavigationUtils {
    /**
     * Returns false instead of throwing when starting the activity fails, for example when no
     * installed app handles the URI scheme.
     */
    public static boolean openUri(Context context, String uri) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void onNavigatorChosen(View dialogView, Waypoint waypoint, Context context, DialogInterface dialogInterface, int which) {
        String uri;
        // The three radio buttons are looked up in the dialog's inflated view, so this must be
        // passed the same view that showNavigationDialog inflated.
        boolean googleNav = ((RadioButton)dialogView.findViewById(R.id.Rb_google_nav)).isChecked();
        boolean sygicNav = ((RadioButton)dialogView.findViewById(R.id.Rb_sygic_nav)).isChecked();
        boolean byCar = ((RadioButton)dialogView.findViewById(R.id.Rb_en_coche)).isChecked();
        if (googleNav) {
            uri = "google.navigation:ll=" + waypoint.latitude + "," + waypoint.longitude;
            // Any choice other than car switches Google Navigation to walking. For example,
            // latitude 40.1 and longitude -3.5 on foot gives
            // "google.navigation:ll=40.1,-3.5&mode=w".
            if (!byCar) {
                uri = uri + "&mode=w";
            }
        } else if (sygicNav) {
            // Sygic's URI takes longitude before latitude and ends with a drive or walk keyword.
            uri = "com.sygic.aura://coordinate|" + waypoint.longitude + "|" + waypoint.latitude + "|" + (byCar ? "drive" : "walk");
        } else {
            // Fallback when neither specific navigator is checked: a geo URI that repeats the
            // coordinates as a query, with the waypoint name in parentheses as its label.
            uri = "geo:" + waypoint.latitude + "," + waypoint.longitude + "?q=" + waypoint.latitude + "," + waypoint.longitude + "(" + waypoint.getName() + ")";
        }
        if (!NavigationUtils.openUri(context, uri)) {
            Aplicacion.instance.showToastResourceOnMain(R.string.no_navigator, 0, 3);
        }
    }

   public static void showNavigationDialog(Context context, final Waypoint p) {
        View view = View.inflate(context, R.layout.dialog_nav, null);
        DialogFactory.Builder builder = new DialogFactory.Builder(context);
        // The confirm lambda captures the inflated view so that onNavigatorChosen can read its
        // radio buttons. Cancel has no listener and only closes the dialog.
        builder.setCustomView(view)
                .setConfirmButtonRes(R.string.aceptar, (dialog, which) -> NavigationUtils.onNavigatorChosen(view, p, context, dialog, which))
                .setCancelButtonRes(R.string.cancel, null)
                .create().show();
    }
}
