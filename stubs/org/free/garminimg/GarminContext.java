// Garmin .img reader (org.free.garminimg): small working replacement; the screen density the drawing scales by.
package org.free.garminimg;

import android.content.Context;

/**
 * Set once from the app: keeps the screen density used to scale line widths and symbols.
 */
public class GarminContext {
    public static float density = 1f;
    public final Context context;

    public GarminContext(Context context) {
        this.context = context;
    }

    public static GarminContext setContext(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        return new GarminContext(context);
    }
}
