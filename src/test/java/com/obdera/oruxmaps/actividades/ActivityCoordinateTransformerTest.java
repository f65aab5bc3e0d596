/*
 * Converts a point from WGS84 to EPSG:5179 and back in the coordinate transformer screen. The
 * screen starts from lat and lon extras and fills its source fields. The target system is set
 * through the EPSG code dialog, and the two direction buttons convert between the pairs. The text
 * helper reads a field; the button helper finds the positive button of either AlertDialog class.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ActivityCoordinateTransformerTest {

    private static String text(ActivityCoordinateTransformer a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /** The origin of the Korean grid (EPSG:5179), 38 N 127.5 E, converts to 1000000 / 2000000 and back. */
    @Test
    public void convertsWgs84ToTheKoreanGridAndBack() throws Exception {
        // The screen is built only after app startup and pending initialisation are done, since
        // the conversion depends on them.
        if (Aplicacion.instance.startupLatch != null) Aplicacion.instance.awaitStartupSignal();
        Aplicacion.instance.awaitPendingInit();
        Intent intent = new Intent().putExtra("lat", 38.0).putExtra("lon", 127.5);
        ActivityCoordinateTransformer a = Robolectric.buildActivity(ActivityCoordinateTransformer.class, intent).setup().get();
        // The source fields are filled asynchronously. Polling at 20 ms for up to 2000 rounds
        // allows about 40 seconds.
        for (int i = 0; i < 2000 && text(a, R.id.et_x0).isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // x holds longitude and y latitude, each written with six decimals.
        assertEquals("127.500000", text(a, R.id.et_x0));
        assertEquals("38.000000", text(a, R.id.et_y0));

        a.findViewById(R.id.bt_epsg1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_code)).setText("5179");
        button(d).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Converts the source pair into the target fields using the system just entered.
        a.findViewById(R.id.bt_to0).performClick();
        assertEquals("1000000.000000", text(a, R.id.et_x1));
        assertEquals("2000000.000000", text(a, R.id.et_y1));

        ((EditText) a.findViewById(R.id.et_x0)).setText("");
        ((EditText) a.findViewById(R.id.et_y0)).setText("");
        a.findViewById(R.id.bt_to1).performClick();
        assertEquals("127.500000", text(a, R.id.et_x0));
        assertEquals("38.000000", text(a, R.id.et_y0));
    }

    /**
     * The dialog may come from either the AndroidX or the platform AlertDialog, and each has its
     * own getButton.
     */
    private static android.view.View button(android.app.Dialog d) {
        if (d instanceof androidx.appcompat.app.AlertDialog)
            return ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
        return ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE);
    }
}
