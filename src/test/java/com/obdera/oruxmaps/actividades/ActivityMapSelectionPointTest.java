/*
 * Tests the point picker used by the GIS calculator. The first test follows the request from the
 * calculator's map button and accepts the map's centre in the picker. It then checks the lat and
 * lon extras of the result and delivers the result back to the calculator, whose first coordinate
 * field must show the point in the app's coordinate format. The second test shows that accepting
 * without a pick returns RESULT_CANCELED and no intent.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import unnamed.CoordinateFormatter;
import unnamed.MapSource;
import unnamed.ProfileUtils;

@RunWith(RobolectricTestRunner.class)
public class ActivityMapSelectionPointTest {

    /** The GIS calculator's map button opens the picker; the point picked there becomes the calculator's point 1. */
    @Test
    public void pickedPointReturnsToTheCalculator() throws Exception {
        MapsScreens.started(); // the calculator closes at once while the app's start is still running
        ActivityMap2Test.addMap();
        ProfileUtils.getDefaultEditor().putInt("lt_cc_trf", 2).commit();
        ActivityGisCalculator calculator = Robolectric.buildActivity(ActivityGisCalculator.class).setup().visible().get();
        ActivityMap2Test.idle(300);
        calculator.findViewById(R.id.Bt_p1_m).performClick();
        // The map button starts the picker for a result; the recorded request's intent is used
        // both to build the picker and to send its result back.
        ShadowActivity.IntentForResult request = shadowOf(calculator).getNextStartedActivityForResult();
        assertEquals(ActivityMapSelectionPoint.class.getName(), request.intent.getComponent().getClassName());

        ActivityMapSelectionPoint picker = Robolectric.buildActivity(ActivityMapSelectionPoint.class, request.intent).setup().visible().get();
        ActivityMap2Test.idle(500);
        assertNotNull("the picker shows a map", picker.mapController.getProvider());
        Location centre = picker.mapController.getLocation();
        // bt_select picks the point at the map's current location, read just above, so the result
        // should equal that location.
        picker.findViewById(R.id.bt_select).performClick();
        picker.findViewById(R.id.bt_aceptar).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // The defaults 99 and 999 lie outside the ranges of latitude and longitude, so a missing
        // extra fails the comparison.
        assertEquals(centre.getLatitude(), result.getDoubleExtra("lat", 99), 1e-9);
        assertEquals(centre.getLongitude(), result.getDoubleExtra("lon", 999), 1e-9);

        shadowOf(calculator).receiveResult(request.intent, Activity.RESULT_OK, result);
        String shown = ((TextView) calculator.findViewById(R.id.et_coord1)).getText().toString();
        // The field's text is compared with element 2 of formatCoordinates, computed with the same
        // coordinate format and current map config the app uses.
        assertEquals(CoordinateFormatter.formatCoordinates(centre.getLatitude(), centre.getLongitude(),
                Aplicacion.instance.settings.coordFormat, MapSource.getCurrentConfig(), null)[2], shown);
    }

    /** Cancelling, or accepting before a point is picked, returns no point. */
    @Test
    public void noPointPickedReturnsCancelled() throws Exception {
        ActivityMap2Test.addMap();
        // Only the type and name extras are given, and nothing is selected before accept is
        // pressed.
        ActivityMapSelectionPoint picker = Robolectric.buildActivity(ActivityMapSelectionPoint.class,
                new Intent().putExtra("type", 38).putExtra("name", "P1")).setup().visible().get();
        picker.findViewById(R.id.bt_aceptar).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertEquals(null, shadowOf(picker).getResultIntent());
    }
}
