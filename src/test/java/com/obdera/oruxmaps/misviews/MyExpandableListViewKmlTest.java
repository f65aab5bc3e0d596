/*
 * Builds a MyExpandableListViewKml over a single track group and fires its long-click listener on
 * a row tagged with that group's entry in list.groups. It then checks that the group is still
 * enabled and its row still checked.
 */
package com.obdera.oruxmaps.misviews;

import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import unnamed.OverlayLayer;
import unnamed.Track;

/** The list of a KML file's groups, whose rows show and hide what the map draws of them. */
@RunWith(RobolectricTestRunner.class)
public class MyExpandableListViewKmlTest {

    @Test
    public void aLongPressOnAGroupRowLeavesItShownAsItIs() {
        OverlayLayer.TrackNode group = new OverlayLayer.TrackNode();
        group.track = new Track("Walks", new Date());
        ContextThemeWrapper context = new ContextThemeWrapper(Aplicacion.instance, R.style.AppThemeR);
        MyExpandableListViewKml list = new MyExpandableListViewKml(context, new ArrayList<>(List.of(group)));
        View row = new View(context);
        // Tagging the row with groups[0] ties the long press at position 0 to the only group in
        // the list.
        row.setTag(list.groups[0]);

        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        assertTrue(group.enabled);
        assertTrue(list.groups[0].checked);
    }
}
