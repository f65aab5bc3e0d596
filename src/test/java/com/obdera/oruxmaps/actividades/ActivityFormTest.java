/*
 * Opens ActivityForm with a two-field JSON form and earlier data text, then collects the on-screen
 * EditTexts to check their prefilled values. After one field is edited, menu item 100 must return
 * the data both as "name ↣ value" lines and as a bundle. In test mode the same item returns
 * RESULT_CANCELED and no intent.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ActivityFormTest {
    @Before
    public void start() throws Exception {
        WptsTestUtil.appStarted();
    }


    /**
     * Same fields as the form designForm builds: a text field and an integer field whose default
     * is 3.
     */
    static final String FORM = "[{\"type\":\"TEXT\",\"name\":\"Especie\"},{\"type\":\"INTEGER\",\"name\":\"Ejemplares\",\"defaultValue\":3}]";

    @Test
    public void fillsTheFormAndReturnsItsData() {
        // The data text starts with the title line, followed by one "name ↣ value" line per field,
        // so "Pino" prefills Especie while Ejemplares has no line.
        Intent i = new Intent().putExtra("form", FORM).putExtra("title", "Inventario").putExtra("data", "Inventario\nEspecie \u21a3 Pino\n");
        ActivityForm a = Robolectric.buildActivity(ActivityForm.class, i).setup().get();
        List<EditText> fields = new ArrayList<>();
        editTexts(a.findViewById(android.R.id.content), fields);
        assertEquals(2, fields.size());
        assertEquals("Pino", fields.get(0).getText().toString());
        // With no data line for it, Ejemplares shows its default of 3.
        assertEquals("3", fields.get(1).getText().toString());
        fields.get(0).setText("Roble");
        a.onOptionsItemSelected(new RoboMenuItem(100));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        String data = result.getStringExtra("data");
        // Only the title line's position is fixed; the field lines are checked with contains, so
        // their order is not tested.
        assertTrue(data, data.startsWith("Inventario\n") && data.contains("Especie \u21a3 Roble\n") && data.contains("Ejemplares \u21a3 3\n"));
        assertEquals("Roble", result.getBundleExtra("bundle").getString("Especie"));
    }

    @Test
    public void testModeReturnsNothing() {
        // No data extra is given here: in test mode the form is only shown, and saving leaves no
        // result.
        Intent i = new Intent().putExtra("form", FORM).putExtra("title", "Inventario").putExtra("test", true);
        ActivityForm a = Robolectric.buildActivity(ActivityForm.class, i).setup().get();
        a.onOptionsItemSelected(new RoboMenuItem(100));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(null, shadowOf(a).getResultIntent());
    }

    /**
     * Walks the view tree depth-first, adding each EditText before visiting the children, so list
     * order follows layout order and index 0 is the first field.
     */
    static void editTexts(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) editTexts(((ViewGroup) v).getChildAt(k), out);
    }
}
