/*
 * Checks that an EPSG code read from a page browsed in the capture screen becomes the coordinate
 * converter's target system. The GIS calculator opens on the converter page, and the converter's
 * menu starts the capture screen. The web view client is fed a page address, and the capture
 * screen's result is handed back to the calculator by hand.
 */
package com.obdera.oruxmaps.actividades;

import static com.obdera.oruxmaps.actividades.MapsScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import unnamed.AlertBuilder;
import unnamed.CoordinateConverterFragment;
import unnamed.ProfileUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight")
public class ActivityCaptureEPSGTest {

    @Test
    public void theCodeOfThePageBrowsedToBecomesTheConvertersTargetSystem() throws Exception {
        MapsScreens.started();
        // the coordinate converter page of the GIS calculator
        ProfileUtils.getDefaultEditor().putInt("lt_cc_trf", 0).commit();
        ActivityGisCalculator calculator = Robolectric.buildActivity(ActivityGisCalculator.class).setup().visible().get();
        idle();
        CoordinateConverterFragment converter = (CoordinateConverterFragment) calculator.getSupportFragmentManager().findFragmentByTag("f0");
        // The menu item is used only once the converter has its transformation, waiting up to 50
        // looper drains.
        for (int i = 0; i < 50 && converter.sourceToTarget == null; i++) idle();
        converter.onOptionsItemSelected(new RoboMenuItem(R.id.menu_io));
        Intent open = MapsScreens.next(calculator);

        ActivityCaptureEPSG screen = Robolectric.buildActivity(ActivityCaptureEPSG.class, open).setup().get();
        WebView web = screen.findViewById(R.id.webkit);
        // Simulates navigating to the page of code 2193; the code is then taken from the address.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://epsg.io/2193");
        // Leaving through the home button asks for confirmation. Confirming sets the result with
        // the code under "epsg".
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick();
        assertEquals(2193, shadowOf(screen).getResultIntent().getIntExtra("epsg", 0));

        // Robolectric does not deliver results between separately built activities, so the capture
        // screen's code and intent are passed to the calculator directly.
        shadowOf(calculator).receiveResult(open, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        assertEquals(2193, converter.epsgTarget);
        // The code appears both in the field and as the text of the tv_epsg1 label.
        assertEquals("2193", ((TextView) converter.getView().findViewById(R.id.tv_epsg1)).getText().toString());
    }
}
