/*
 * Lets the user choose one offline map code from a spinner and saves the choice to the default
 * preferences. showContourDialog fills the spinner from the offline map codes and preselects the
 * code of the map source returned by ContourLayerRenderer.getConfiguredMapFile. Confirming the
 * dialog passes the spinner and the code array to saveSelectedContour, which stores the selected
 * code and then runs the optional refresh callback.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public abstract class ContourDialogs {
    /**
     * The spinner reports -1 when nothing is selected, for example when the code list is empty,
     * and then nothing is saved or refreshed. Otherwise the position indexes opt directly, because
     * the adapter was built from that same array.
     */
    public static void saveSelectedContour(Spinner sp, String[] opt, Runnable whenRefresh, DialogInterface dialog, int which) {
        int index = sp.getSelectedItemPosition();
        if (index >= 0) {
            ProfileUtils.getDefaultEditor().putString("c_l_mfm", opt[index]).apply();
            if (whenRefresh != null)
                whenRefresh.run();
        }
    }

    public static void showContourDialog(Context context, Runnable whenRefresh) {
        View layout = View.inflate(context, R.layout.contour_select, null);
        Spinner sp = layout.findViewById(R.id.sp);
        MapSource mf = ContourLayerRenderer.getConfiguredMapFile();
        String[] opt = Aplicacion.instance.logger.getOfflineMaps().getCodes();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.myspinnertextview, opt);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
        if (mf != null) {
            for (int i = 0; i < opt.length; i++) {
                // If no code matches the configured map, the spinner keeps its default selection.
                if (opt[i].equals(mf.getCode())) {
                    sp.setSelection(i);
                    break;
                }
            }
        }

        new DialogFactory.Builder(context).setTitle(null)
                .setCustomView(layout)
                .setCancelButtonRes(R.string.cancel, null)
                .setConfirmButtonRes(R.string.aceptar, (dialog, which) -> saveSelectedContour(sp, opt, whenRefresh, dialog, which))
                .create()
                .show();
    }
}
