/*
 * Shows a dialog with the aspect and slope legend, inflating one of two legend layouts chosen by
 * the global useDem2Legend setting; its only button is OK, with no handler.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public abstract class DemLegendDialog {

    public static void show (final Context ctx) {

        View dialLay2b =View.inflate(ctx,
                Aplicacion.instance.settings.useDem2Legend ? R.layout.legends_dem2:R.layout.legends_dem, null);
        new DialogFactory.Builder(ctx).setCustomView(dialLay2b)
                .setTitleRes(R.string.aspect_slope_legend).setConfirmButtonRes(R.string.ok, null).create()
                .show();
    }
}
