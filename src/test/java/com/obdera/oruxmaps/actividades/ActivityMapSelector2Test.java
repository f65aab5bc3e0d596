/*
 * Opens the map selector after the app's start has finished. It checks that the WMS choice in the
 * add menu's dialog starts the WMS creation screen and closes the dialog.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight") // a phone reports day or night; the app picks its theme from it
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMapSelector2Test {

    @Test
    public void theNewMapDialogOpensTheWmsCreationScreen() throws Exception {
        // the app ends its start in the background, as behind its splash screen
        for (int i = 0; i < 300 && !Aplicacion.instance.isStarted(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent intent = new Intent(Aplicacion.instance, ActivityMapSelector2.class);
        ActivityMapSelector2 activity = Robolectric.buildActivity(ActivityMapSelector2.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The add item shows a dialog, which getLatestDialog returns because it is the last one
        // shown.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_anyadir));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.b_wms).performClick();
        // Idling runs the work posted by the click, so the started intent and the dismissal are
        // recorded before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityWmsCreation2.class.getName(), next.getComponent().getClassName());
        assertFalse(dialog.isShowing());
    }
}
