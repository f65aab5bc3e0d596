package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityGisCalculator;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A point typed in each grid format of the coordinate dialog (the GIS calculator's "point 1") is the WGS84 point it names. */
@RunWith(RobolectricTestRunner.class)
public class CoordinateInputDialogTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CalculatorFragment page;

    /** Opens the dialog, switches it to a format, types the fields and confirms; returns the point the page took. */
    private double[] type(int format, String first, String second, String zone, int hemisphere) {
        if (page == null) {
            if (Aplicacion.instance.startupLatch != null) Aplicacion.instance.awaitStartupSignal();
            Aplicacion.instance.awaitPendingInit();
            ProfileUtils.getDefaultEditor().putInt("lt_cc_trf", 1).commit();
            ActivityGisCalculator a = Robolectric.buildActivity(ActivityGisCalculator.class).setup().visible().get();
            idle();
            page = (CalculatorFragment) a.getSupportFragmentManager().findFragmentByTag("f1");
        }
        page.getView().findViewById(R.id.bt_coord1).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.Rb_coord_degrees).performClick();
        ((EditText) d.findViewById(R.id.Et_lat)).setText("");
        d.findViewById(format).performClick();
        ((EditText) d.findViewById(R.id.Et_lat)).setText(first);
        if (second != null) ((EditText) d.findViewById(R.id.Et_lon)).setText(second);
        if (zone != null) ((EditText) d.findViewById(R.id.Et_utmZone)).setText(zone);
        ((Spinner) d.findViewById(R.id.Sp_ns)).setSelection(hemisphere);
        d.findViewById(R.id.confirm_button).performClick();
        idle();
        return new double[]{page.p1Lat, page.p1Lon};
    }

    private static void at(double[] p, double lat, double lon, double tolerance) {
        assertEquals(lat, p[0], tolerance);
        assertEquals(lon, p[1], tolerance);
    }

    @Test
    public void typedGridPointsAreTheirWgs84Points() {
        // UTM 30 N 440290 / 4474257 is Madrid; 56 S 334368 / 6250948 is Sydney
        at(type(R.id.Rb_coord_utm, "440290", "4474257", "30", 0), 40.4168, -3.7038, 2e-5);
        at(type(R.id.Rb_coord_utm, "334368", "6250948", "56", 1), -33.8688, 151.2093, 2e-5);
        // the same Madrid point in MGRS, square and digits in the two fields
        at(type(R.id.Rb_coord_mgrs, "30TVK", "40290 74257", null, 0), 40.4168, -3.7038, 2e-5);
        // swisstopo's check point
        at(type(R.id.Rb_coord_swg, "700000", "100000", null, 0), 46.04413028, 8.73049722, 2e-5);
        // Korean grid "다사 5390 5203" (10 m digits) is Seoul City Hall
        at(type(R.id.Rb_coord_utmk, "다사 5390 5203", null, null, 0), 37.5665, 126.9780, 2e-4);
        // a plus code is the centre of its cell
        at(type(R.id.Rb_coord_openCode, "8FVC9G8F+6X", null, null, 0), 47.365590, 8.524997, 1e-4);
    }

    @Test
    public void unreadableTextKeepsNoPoint() {
        double[] before = type(R.id.Rb_coord_swg, "700000", "100000", null, 0);
        double[] after = type(R.id.Rb_coord_mgrs, "99ZZZ", "1", null, 0);
        assertEquals(before[0], after[0], 0);
        assertEquals(before[1], after[1], 0);
    }
}
