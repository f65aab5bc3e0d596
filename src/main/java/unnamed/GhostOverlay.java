/*
 * Adds or removes a ghost-view overlay using a helper chosen by platform level. API level 28
 * exactly uses GhostViewApi28, and every other level uses GhostViewApi, so an overlay is always
 * removed by the same helper family that added it.
 */
package unnamed;

import android.graphics.Matrix;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

public abstract class GhostOverlay {
    public static ChildViewController createOverlay(View child, ViewGroup parent, Matrix mat) {
        return Build.VERSION.SDK_INT == 28 ? GhostViewApi28.addGhost(child, parent, mat) : GhostViewApi.addGhost(child, parent, mat);
    }

    public static void detachOverlay(View v) {
        if (Build.VERSION.SDK_INT == 28) {
            GhostViewApi28.removeGhost(v);
        } else {
            GhostViewApi.removeGhost(v);
        }
    }
}
