/*
 * Checks that an add-on provider's page removes the add-on from the semicolon list of incorporated
 * WMS services kept in the default preferences. An add-on folder with an empty services file is
 * created under map_addons, and its name is placed in that list. Opening the page by a file URL
 * inside that folder shows the remove button instead of the add button, and pressing it drops only
 * that name.
 */
package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;

import unnamed.ProfileUtils;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "notnight")
public class ActivityMapProviderInfoTest {

    @Test
    public void anAddedWmsProviderIsRemovedFromItsPage() throws Exception {
        Aplicacion app = MapsScreens.started();
        File addon = new File(app.getFilesDir(), "map_addons/rivers");
        addon.mkdirs();
        try (FileWriter w = new FileWriter(new File(addon, "wms_services.xml"))) {
            w.write("<wms_services></wms_services>");
        }
        // rivers sits in the middle of the list, so the result shows that removing it keeps the
        // names on both sides and one separator: topo;rivers;roads becomes topo;roads.
        ProfileUtils.getDefaultPrefs().edit().putString("__wmsincorporados", "topo;rivers;roads").commit();

        // as the providers screen opens an add-on's page
        Intent page = new Intent(app, ActivityMapProviderInfo.class).putExtra("url", "file://" + new File(addon, "index.html").getAbsolutePath());
        ActivityMapProviderInfo info = Robolectric.buildActivity(ActivityMapProviderInfo.class, page).setup().get();
        // button1 hidden and button2 shown marks an installed add-on; after the removal the two
        // swap.
        assertEquals(View.GONE, info.findViewById(R.id.button1).getVisibility());
        info.findViewById(R.id.button2).performClick();

        assertEquals("topo;roads", ProfileUtils.getDefaultPrefs().getString("__wmsincorporados", ""));
        assertEquals(View.VISIBLE, info.findViewById(R.id.button1).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.button2).getVisibility());
    }
}
