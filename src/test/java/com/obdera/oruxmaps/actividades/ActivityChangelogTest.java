package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
