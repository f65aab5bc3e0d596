package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.Window;
import android.widget.TextView;

import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import unnamed.AlertBuilder;

@RunWith(RobolectricTestRunner.class)
public class ActivityChangelogTest {

    @Test
    public void aboutScreenOpensTheChangelogWhichClosesOnItsButton() {
        ActivityAcercade about = Robolectric.buildActivity(ActivityAcercade.class).setup().get();
        // the about screen's changelog button
        about.findViewById(R.id.button1).performClick();
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(ActivityChangelog.class.getName(), next.getComponent().getClassName());

        ActivityChangelog changelog = Robolectric.buildActivity(ActivityChangelog.class, next).setup().get();
        String text = ((TextView) changelog.findViewById(R.id.msg2)).getText().toString();
        assertTrue(text.startsWith(changelog.getString(R.string.bienvenido2)));
        String[] entries = changelog.getResources().getStringArray(R.array.entries_changelog);
        assertTrue(text.endsWith(entries[entries.length - 1]));
        changelog.findViewById(R.id.button2).performClick();
        assertTrue(changelog.isFinishing());
    }

    /**
     * An earlier install's folder is on the device (all-files access granted): the first start's About screen warns,
     * then offers to restore the online map catalogue the user changed, keeping the changed one as a backup.
     */
    @Test
    public void firstStartsAboutScreenRestoresTheChangedCatalogue() throws Exception {
        ActivityMap2 map = ActivityMap2Test.open();
        File catalogue = new File(map.aplicacion.settings.mapsDir, "onlinemapsources.xml");
        byte[] shipped = Files.readAllBytes(catalogue.toPath());
        Files.write(catalogue.toPath(), "<onlinemapsources/>".getBytes());
        new File(Environment.getExternalStorageDirectory(), "appdata").mkdirs();
        shadowOf(map.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);

        map.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.nav_about));
        Robolectric.buildActivity(ActivityAcercade.class, shadowOf(map).getNextStartedActivity()).setup();
        ActivityMap2Test.idle(300);
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick(); // the storage warning
        ActivityMap2Test.idle(300);
        ((AlertBuilder) ShadowDialog.getLatestDialog()).positiveButton.performClick(); // restore the catalogue
        // restored on the worker pool: moved aside, then copied again, the file is missing or short in between
        for (int i = 0; i < 300 && catalogue.length() != shipped.length; i++) ActivityMap2Test.idle(100);
        assertArrayEquals(shipped, Files.readAllBytes(catalogue.toPath()));
        assertEquals("<onlinemapsources/>", new String(Files.readAllBytes(new File(catalogue.getPath() + ".backup").toPath())));
    }
}
