package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;


import unnamed.CompassTracker;
import unnamed.OrientationSensor;

/** The map turned by the compass (map mode 1, nav_rotation), with the phone's rotation-vector sensor (Robolectric's sensor shadows). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMap2CompassTest {

    @Test
    public void compassModeTurnsTheMapAndTheCompassRoseWithTheHeading() throws Exception {
        ActivityMap2OverlaysTest.addMap();
        ActivityMap2 screen = ActivityMap2Test.open();
        screen.onAction(R.id.nav_move_map_direct, new double[]{40.6, -3.35});
        // the degree grid: a meridian and a parallel cross the view
        screen.onAction(R.id.nav_add_grid, null);
        Bitmap north = ActivityMap2OverlaysTest.picture(screen, "ActivityMap2Overlays-north");
        int w = north.getWidth(), h = north.getHeight();

        // the map follows the compass
        ShadowSensorManager sensors = shadowOf((SensorManager) Aplicacion.instance.getSystemService(Context.SENSOR_SERVICE));
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(rotation);
        while (screen.viewMode != 1) screen.onAction(R.id.nav_rotation, null);
        assertTrue(sensors.hasListener(((OrientationSensor) CompassTracker.getInstance().sensor).sensorListener));
        Thread.sleep(150);
        // the phone lying flat, turned to face east
        float half = (float) Math.toRadians(-45);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                .setValues(new float[]{0f, 0f, (float) Math.sin(half), (float) Math.cos(half)}).build());
        Bitmap east = ActivityMap2OverlaysTest.picture(screen, "ActivityMap2Overlays-compass");
        assertEquals(90f, screen.mapController.getAngle(), 1f);
        // east is up: the grid's lines turn with the map, and the compass rose turns back to north
        int moved = 0;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) if (north.getPixel(x, y) != east.getPixel(x, y)) moved++;
        assertTrue(moved > w + h);
        assertEquals(View.VISIBLE, screen.compassView.getVisibility());
        assertEquals(-90f, screen.compassView.direccion, 1f);
    }

}
