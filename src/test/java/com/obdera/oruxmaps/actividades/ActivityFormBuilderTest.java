/*
 * designForm fills the builder's widgets to make a two-field form, saves it, and returns the
 * result intent, which ActivityFormListManagerTest also reuses. The tests decode that intent's
 * form string, and also check that adding a second field with a name already in use is refused.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obdera.oruxmaps.modelo.form.FormPrinter;
import com.obdera.oruxmaps.modelo.form.Item;
import com.obdera.oruxmapsIGN.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ActivityFormBuilderTest {
    @Before
    public void start() throws Exception {
        WptsTestUtil.appStarted();
    }


    /** Designs a form of a text and a whole-number field, as the list manager opens the builder for a new form. */
    static Intent designForm() {
        ActivityFormBuilder b = Robolectric.buildActivity(ActivityFormBuilder.class, new Intent().putExtra("tipoWpt", "")).setup().get();
        b.etType.setText("Inventario");
        b.etName.setText("Especie");
        // No type radio button is pressed before this first add, and the check below shows the
        // field comes out as TEXT.
        b.findViewById(R.id.bt_add).performClick();
        b.etName.setText("Ejemplares");
        // The number type is chosen before the second add, so this field gets INTEGER, and its
        // default text "3" is stored as a number.
        b.findViewById(R.id.rb_tx_number).performClick();
        b.etDefaultValue.setText("3");
        b.findViewById(R.id.bt_add).performClick();
        b.onOptionsItemSelected(new RoboMenuItem(2));
        // The builder must finish with RESULT_OK; otherwise the result intent would carry no form
        // for the callers.
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        return shadowOf(b).getResultIntent();
    }

    @Test
    public void returnsTheDesignedFields() {
        Intent result = designForm();
        assertEquals("Inventario", result.getStringExtra("tipoWpt"));
        List<Item<?>> items = FormPrinter.fromString(result.getStringExtra("form"));
        assertEquals(2, items.size());
        assertEquals("Especie", items.get(0).name);
        assertEquals(Item.TIPO.TEXT, items.get(0).type);
        assertEquals(Item.TIPO.INTEGER, items.get(1).type);
        // defaultValue is a wildcard type, so this compares boxed objects: it passes only if 3 is
        // stored as an Integer, not as a Long or a String.
        assertEquals(3, items.get(1).defaultValue);
    }

    @Test
    public void refusesARepeatedFieldName() {
        ActivityFormBuilder b = Robolectric.buildActivity(ActivityFormBuilder.class, new Intent().putExtra("tipoWpt", "")).setup().get();
        b.etName.setText("Especie");
        b.findViewById(R.id.bt_add).performClick();
        b.etName.setText("Especie");
        b.findViewById(R.id.bt_add).performClick();
        // The second add of "Especie" leaves the list at one item, not two.
        assertEquals(1, b.items.size());
    }
}
