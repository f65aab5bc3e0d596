package unnamed;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Builds and shows the dialogs that let the user choose which cached maps to delete,
 * together with the "delete all maps" confirmation.
 */
public class CacheCleanDialogs {

    /**
     * Shows the "delete all maps" confirmation dialog.
     *
     * @param act      activity hosting the dialog.
     * @param runnable action executed after the maps have been removed.
     */
    public static void showDeleteAllDialog(final MiSherlockFragmentActivity act, final Runnable runnable) {
        // Pressing yes hands off to startDeleteAll; no just closes the dialog.
        final DialogWrapper.DialogBuilder dialogo = new DialogWrapper.DialogBuilder(act);
        dialogo.setMessage(R.string.all_maps)
                .setTheme(3)
                .setPositiveButton(Aplicacion.instance.getString(R.string.yes),
                        (dialog, which) -> startDeleteAll(act, runnable, dialog, which))
                .setNegativeButton(Aplicacion.instance.getString(R.string.no), null);
        dialogo.create().show();
    }

    /**
     * Erases every cached map, releasing the cache handle even if the deletion fails.
     */
    public static void deleteAllMaps(MiSherlockFragmentActivity act, Runnable runnable) {
        // The busy flag is raised before the cache is opened and only lowered once the finally
        // block has run.
        final TileCache tileCache = TileCache.getInstance();
        tileCache.setBusy(true);
        try {
            tileCache.open();
            tileCache.clearAll();
            Aplicacion.instance.showToastResourceOnMain(R.string.success_delete, 1, 1);
        } catch (Exception e) {
            Aplicacion.instance.showToastResourceOnMain(R.string.unsuccess_delete, 1, 3);
        } finally {
            // The cache is released, the progress dialog dismissed and the callback run on both
            // success and failure. When started from startDeleteAll, this runs on the worker
            // thread.
            tileCache.release();
            act.dismissProgressDialog();
            if (runnable != null) runnable.run();
        }
        tileCache.setBusy(false);
    }

    /**
     * Shows a blocking progress dialog and asynchronously wipes every cached map.
     */
    public static void startDeleteAll(final MiSherlockFragmentActivity act, final Runnable runnable, DialogInterface dialog, int which) {
        act.displayProgressDialog(act.getString(R.string.proceso_largo), null, false);
        // The wipe runs on the worker pool; deleteAllMaps itself dismisses the progress dialog
        // opened above.
        Aplicacion.instance.getWorkerPool().submit(() -> deleteAllMaps(act, runnable));
    }

    /**
     * Keeps the multi-choice selection array in sync with the user's checkbox toggles.
     */
    public static void onItemChecked(boolean[] sel, DialogInterface dialogInterface, int i, boolean b) {
        // sel has one slot per listed item, so i is also the index into valSource.
        sel[i] = b;
    }

    /**
     * Opens the "delete all" dialog from the neutral button of the per-cache dialog.
     */
    public static void reopenDeleteAllDialog(MiSherlockFragmentActivity act, Runnable runnable, DialogInterface dialog, int w) {
        showDeleteAllDialog(act, runnable);
    }

    /**
     * Deletes the cached maps selected in the multi-choice dialog, skipping non-checked entries.
     */
    public static void deleteSelectedMaps(boolean[] sel, String[] valSource, MiSherlockFragmentActivity act, Runnable runnable) {
        final TileCache tileCache = TileCache.getInstance();
        tileCache.setBusy(true);
        try {
            tileCache.open();
            // sel and valSource are built as parallel arrays in showCleanCacheDialog, so index i
            // names the same map in both. A failure on any map ends the loop, but finally still
            // releases the cache and runs the callback.
            for (int i = 0; i < sel.length; i++)
                if (sel[i])
                    tileCache.deleteMap(Aplicacion.instance.logger.findMap(valSource[i]).getTimestamp());
        } catch (Exception e) {
            Aplicacion.instance.showToastResourceOnMain(R.string.unsuccess_delete, 1, 3);
        } finally {
            tileCache.release();
            tileCache.setBusy(false);
            act.dismissProgressDialog();
            if (runnable != null) runnable.run();
        }
    }

    /**
     * Shows a blocking progress dialog and asynchronously deletes the selected cached maps.
     */
    public static void startDeleteSelected(MiSherlockFragmentActivity act, boolean[] sel, String[] valSource, Runnable runnable, DialogInterface dialog, int which) {
        act.displayProgressDialog(act.getString(R.string.proceso_largo), null, false);
        // Deletion runs off the UI thread; deleteSelectedMaps dismisses the progress dialog when
        // it ends.
        Aplicacion.instance.getWorkerPool().submit(() -> deleteSelectedMaps(sel, valSource, act, runnable));
    }

    /**
     * Styles the negative, positive and neutral buttons of the clean-cache dialog.
     */
    public static void styleDialogButtons(final AlertDialog dialog, DialogInterface dd) {
        // AlertDialog creates its buttons only when shown, so this runs from the show listener.
        Button negativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeBtn.setTextColor(Aplicacion.instance.settings.textColor);
        negativeBtn.setBackgroundResource(R.drawable.selector_red_button_padding);
        // Height is 56 dp in pixels (density 2.0 gives 112 px). Weight 1 lets the three buttons
        // share the row equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (Aplicacion.instance.settings.density * 56), 1.0f);
        negativeBtn.setLayoutParams(params);
        negativeBtn.postInvalidate();
        Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveBtn.setTextColor(Aplicacion.instance.settings.textColor);
        positiveBtn.setBackgroundResource(R.drawable.selector_red_button_padding);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (Aplicacion.instance.settings.density * 56), 1.0f);
        positiveBtn.setLayoutParams(params);
        positiveBtn.postInvalidate();
        Button neutralBtn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        neutralBtn.setTextColor(Aplicacion.instance.settings.textColor);
        neutralBtn.setBackgroundResource(R.drawable.selector_red_button_padding);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) (Aplicacion.instance.settings.density * 56), 1.0f);
        neutralBtn.setLayoutParams(params);
        neutralBtn.postInvalidate();
    }

    /**
     * Shows the multi-choice dialog listing every cached map with its tile count and size,
     * so the user can pick which maps to delete; offers a shortcut to the "delete all" dialog.
     */
    public void showCleanCacheDialog(final MiSherlockFragmentActivity act, final LinkedHashMap tileMapIndexed, final Runnable runnable) {
        // A null or empty index means there is no cache to clean, so only a notice is shown.
        if (tileMapIndexed == null || tileMapIndexed.isEmpty()) {
            Aplicacion.instance.showToastResourceOnMain(R.string.nothing_to_delete, 0, 4);
            return;
        }
        ArrayList<MapSource> mapsSource = Aplicacion.instance.logger.getMaps();
        final ArrayList<String> valSourceList = new ArrayList<>();
        final ArrayList<String> valList = new ArrayList<>();

        for (int i = 0; i < mapsSource.size(); i++) {
            MapSource miMap = mapsSource.get(i);
            // The index is keyed by map timestamp. tiles[0] is the tile count and tiles[1] is a
            // byte size. Maps with no entry are left out of the list.
            int[] tiles = (int[]) tileMapIndexed.get(miMap.getTimestamp());

            if (tiles != null) {


                // Sizes use integer division to pick the largest unit that is non-zero. For
                // example, 5242880 gives 5 mb, 3000 gives 2 kb and 500 gives 500 b.
                String val = String.format(Aplicacion.fallbackLocale, "%s\n(%d/%d %s)", miMap.getCode(), tiles[0],
                        ((tiles[1] / 1024 / 1024) > 0 ? tiles[1] / 1024 / 1024 : ((tiles[1] / 1024) > 0 ? tiles[1] / 1024 : tiles[1])),
                        ((tiles[1] / 1024 / 1024) > 0 ? "mb" : ((tiles[1] / 1024) > 0 ? "kb" : "b")));

                valList.add(val);
                // This is added alongside val, keeping both lists index-aligned for
                // deleteSelectedMaps.
                valSourceList.add(miMap.getCode() + miMap.getPath());

            }
        }

        final String[] valSource = valSourceList.toArray(new String[]{});
        final String[] val = valList.toArray(new String[]{});

        // Cache entries may match none of the logged maps, which leaves nothing to show.
        if (val.length == 0) {
            Aplicacion.instance.showToastResourceOnMain(R.string.nothing_to_delete, 0, 4);
            return;
        }
        // Every item starts unchecked; the listener updates this same array in place.
        final boolean[] sel = new boolean[val.length];
        final int theme = (Aplicacion.instance.settings.lightTheme ? R.style.alert_dialog_light : R.style.alert_dialog_dark);

        final AlertDialog dialog = new AlertDialog.Builder(act, (theme))
                .setTitle(R.string.clean_cache)
                .setMultiChoiceItems(val, sel, (dialogInterface, i, b) -> onItemChecked(sel, dialogInterface, i, b))
                .setNeutralButton(Aplicacion.instance.getString(R.string.all), (dialog1, which) -> reopenDeleteAllDialog(act, runnable, dialog1, which))
                .setPositiveButton(Aplicacion.instance.getString(R.string.ok), (dialog1, which) -> startDeleteSelected(act, sel, valSource, runnable, dialog1, which))
                .setNegativeButton(Aplicacion.instance.getString(R.string.cancel), null)
                .create();

        // Style the buttons once the dialog is shown
        dialog.setOnShowListener(dd -> styleDialogButtons(dialog, dd));
        dialog.show();

        // This is applied after show(), once the dialog window's views exist.
        dialog.getWindow().getDecorView().setBackgroundResource(Aplicacion.instance.settings.lightTheme ? R.drawable.shape_dialoglight : R.drawable.shape_dialogdark);
    }


}
