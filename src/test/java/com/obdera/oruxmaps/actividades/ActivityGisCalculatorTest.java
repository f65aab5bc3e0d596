package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import unnamed.CoordinateConverterFragment;
import unnamed.ProfileUtils;

@RunWith(RobolectricTestRunner.class)
public class ActivityGisCalculatorTest {

    /** The screens open once the Application has finished starting, as after the launcher's splash. */
    static void started() {
        if (Aplicacion.instance.startupLatch != null) Aplicacion.instance.awaitStartupSignal();
        Aplicacion.instance.awaitPendingInit();
    }


    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the calculator on the given tab (the page it remembers) and returns that page's view. */
    private static View openPage(int page) {
        return openFragment(page).getView();
    }

    private static Fragment openFragment(int page) {
        started();
        ProfileUtils.getDefaultEditor().putInt("lt_cc_trf", page).commit();
        ActivityGisCalculator a = Robolectric.buildActivity(ActivityGisCalculator.class).setup().visible().get();
        idle();
        return a.getSupportFragmentManager().findFragmentByTag("f" + page);
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString().replace(" ", "");
    }

    /** Types a point in the coordinate dialog of a button, in degrees, and confirms it. */
    private static Dialog typePoint(View page, int button, String lat, String lon) {
        page.findViewById(button).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.Et_lat)).setText(lat);
        ((EditText) d.findViewById(R.id.Et_lon)).setText(lon);
        return d;
    }

    /** Two points one degree of latitude apart are 111.20 km apart on the app's sphere (radius 6371229 m), heading north. */
    @Test
    public void distanceBetweenTwoTypedPoints() {
        View page = openPage(1);
        typePoint(page, R.id.bt_coord1, "40", "-3").findViewById(R.id.confirm_button).performClick();
        typePoint(page, R.id.bt_coord2, "41", "-3").findViewById(R.id.confirm_button).performClick();
        page.findViewById(R.id.bt_calculate).performClick();
        idle();
        assertEquals("111.20", ((EditText) page.findViewById(R.id.et_dist)).getText().toString());
        assertEquals("0.00", ((EditText) page.findViewById(R.id.et_ibear)).getText().toString());
    }

    /** The rhumb-line page's midpoint of 0 N 0 E and 60 N 10 E lies at 30 N 4.171 E, west of the plain average (5 E). */
    @Test
    public void rhumbLineMidpointOfTwoTypedPoints() {
        View page = openPage(4);
        typePoint(page, R.id.bt_coord1, "0", "0").findViewById(R.id.confirm_button).performClick();
        typePoint(page, R.id.bt_coord2, "60", "10").findViewById(R.id.confirm_button).performClick();
        page.findViewById(R.id.bt_calculate).performClick();
        idle();
        assertEquals("30.000000°N 4.171023°E", ((EditText) page.findViewById(R.id.et_mid)).getText().toString());
    }

    /**
     * A point typed in degrees is shown in UTM and MGRS (0 N 3 E: the false origin of zone 31, square EA) and in the
     * Swiss grid (swisstopo's check point 46 2 38.87 N 8 43 49.79 E is 700000 / 100000).
     */
    @Test
    public void coordinateDialogConvertsBetweenFormats() {
        View page = openPage(1);
        Dialog d = typePoint(page, R.id.bt_coord1, "0", "3");
        d.findViewById(R.id.Rb_coord_utm).performClick();
        assertEquals("31", text(d, R.id.Et_utmZone));
        assertEquals("500000", text(d, R.id.Et_lat));
        assertEquals("0", text(d, R.id.Et_lon));
        d.findViewById(R.id.Rb_coord_mgrs).performClick();
        assertEquals("31NEA", text(d, R.id.Et_lat));
        assertEquals("0000000000", text(d, R.id.Et_lon));

        d.findViewById(R.id.Rb_coord_degrees).performClick();
        ((EditText) d.findViewById(R.id.Et_lat)).setText("46.04413028");
        ((EditText) d.findViewById(R.id.Et_lon)).setText("8.73049722");
        d.findViewById(R.id.Rb_coord_swg).performClick();
        assertEquals(700000, Integer.parseInt(text(d, R.id.Et_lat)), 1.5);
        assertEquals(100000, Integer.parseInt(text(d, R.id.Et_lon)), 1.5);
    }

    /** The converter page takes WGS84 to the code typed for the target (EPSG:2193, NZGD2000: 0 N 173 E is its false origin 1600000 / 10000000). */
    @Test
    public void converterPageConvertsToATypedEpsgCode() throws Exception {
        CoordinateConverterFragment f = (CoordinateConverterFragment) openFragment(0);
        for (int i = 0; i < 2000 && f.sourceToTarget == null; i++) {
            Thread.sleep(20);
            idle();
        }
        View page = f.getView();
        page.findViewById(R.id.bt_epsg1).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.et_code)).setText("2193");
        d.findViewById(R.id.confirm_button).performClick();
        ((EditText) page.findViewById(R.id.et_x0)).setText("173");
        ((EditText) page.findViewById(R.id.et_y0)).setText("0");
        page.findViewById(R.id.bt_to0).performClick();
        assertEquals("1600000.000000", ((EditText) page.findViewById(R.id.et_x1)).getText().toString());
        assertEquals("10000000.000000", ((EditText) page.findViewById(R.id.et_y1)).getText().toString());
        assertEquals("2193", ((TextView) page.findViewById(R.id.tv_epsg1)).getText().toString());
    }

    /** An overlay whose builder gives no track shows the error and takes the progress dialog away, so the page can be used again. */
    @Test
    public void overlayWithNoTrackClosesTheProgressDialog() throws Exception {
        ActivityGisCalculator.CoordinatesFragment f = (ActivityGisCalculator.CoordinatesFragment) openFragment(1);
        MiSherlockFragmentActivity a = (MiSherlockFragmentActivity) f.getActivity();
        f.shareAsOverlay(() -> null, null, 0);
        for (int i = 0; i < 200 && a.progressDialog != null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertNull(a.progressDialog);
    }
}
