/*
 * Checks the storage move screen's two outcomes for a target folder. Asking to move to the folder
 * the app already stores its data in ends with the already-there toast. Asking to move to any
 * other folder first shows a dialog about granting access, whose confirm button starts the system
 * folder picker.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import unnamed.AlertBuilder;

@RunWith(RobolectricTestRunner.class)
public class ActivitySDMigratorSDTest {

    /** Moving the app's data to the storage it is on is refused; another card first asks for access to it. */
    @Test
    public void refusesTheCurrentStorageAndAsksForAccessToAnother() throws Exception {
        Aplicacion app = Aplicacion.instance;
        // The screen reads the app's storage settings, so the test waits until the application has
        // finished starting.
        assertTrue(GpsServiceTest.waitFor(app::isStarted));
        ActivitySDMigratorSD screen = Robolectric.buildActivity(ActivitySDMigratorSD.class).setup().get();

        // This is the app's own storage folder, so the move must be refused.
        screen.migrateTo(app.getStorageDir());
        // The toast is posted on the main looper, so the looper runs before the text is read.
        ActivityMap2Test.idle(200);
        assertEquals(app.getString(R.string.err_already_sd), Activity3DMapboxTest.toastText());

        // This is an empty folder under the cache directory that stands in as a second card;
        // mkdirs makes it exist before the move is asked for.
        File card = new File(app.getCacheDir(), "card");
        card.mkdirs();
        screen.migrateTo(card.getPath());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ActivityMap2ToolActionsTest.texts(ask.getWindow().getDecorView()).contains(app.getString(R.string.auth_sd5)));
        ((AlertBuilder) ask).positiveButton.performClick();
        ActivityMap2Test.idle(200);
        // The picker is started for a result, so it is read from the activity's started-for-result
        // queue and not from the plain started queue.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
    }
}
