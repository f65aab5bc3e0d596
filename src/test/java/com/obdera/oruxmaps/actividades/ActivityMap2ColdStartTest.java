package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertTrue;

import com.obdera.oruxmaps.Aplicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The map screen opened at a cold start, while the app's start still runs (its own process: nothing started before). */
@RunWith(RobolectricTestRunner.class)
public class ActivityMap2ColdStartTest {

    @Test
    public void aMapOpenedWhileTheAppStillStartsShowsItsScaleBarOnceTheStartEnds() throws Exception {
        assertTrue(!Aplicacion.instance.isStarted());
        ActivityMap2 screen = Robolectric.buildActivity(ActivityMap2.class).setup().visible().get();
        for (int i = 0; i < 300 && !screen.mapReady; i++) ActivityMap2Test.idle(100);
        ActivityMap2Test.idle(500);
        assertTrue(screen.scaleBarText.getText().toString().endsWith("km"));
    }
}
