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

import java.io.File;
import java.nio.file.Files;

import unnamed.CompassTracker;
import unnamed.OrientationSensor;

/** The map turned by the compass (map mode 1, nav_rotation), with the phone's rotation-vector sensor (Robolectric's sensor shadows). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMap2CompassTest {

    @Test
    public void compassModeTurnsTheMapAndTheCompassRoseWithTheHeading() throws Exception {
        ActivityMap2OverlaysTest.addMap();
        // a track from west to east through the map centre
        File gpx = new File(Aplicacion.instance.getCacheDir(), "east.gpx");
        Files.write(gpx.toPath(), ("<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"t\"><trk><name>east</name><trkseg>"
                + "<trkpt lat=\"40.59\" lon=\"-3.7\"/><trkpt lat=\"40.6\" lon=\"-3.35\"/><trkpt lat=\"40.61\" lon=\"-3.0\"/>"
                + "</trkseg></trk></gpx>").getBytes("UTF-8"));
        ActivityMap2 screen = ActivityMap2OverlaysTest.openGpx(gpx);
        screen.onAction(R.id.nav_move_map_direct, new double[]{40.6, -3.35});
        Bitmap north = ActivityMap2OverlaysTest.picture(screen, "ActivityMap2Overlays-north");
        int w = north.getWidth(), h = north.getHeight();
        // the track's path is prepared in the background
        for (int i = 0; i < 10 && ActivityMap2OverlaysTest.other(north, w / 4, h / 2, 30, 6, Color.GREEN) <= 10; i++)
            north = ActivityMap2OverlaysTest.picture(screen, "ActivityMap2Overlays-north");
        assertEquals("north up: nothing above the centre", 0, ActivityMap2OverlaysTest.other(north, w / 2, h / 4, 6, 40, Color.GREEN));
        assertTrue("the track across the centre", ActivityMap2OverlaysTest.other(north, w / 4, h / 2, 30, 6, Color.GREEN) > 10);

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
        // east is up: the track runs up the view, and the compass rose turns back to north
        assertTrue(ActivityMap2OverlaysTest.other(east, w / 2, h / 4, 6, 40, Color.GREEN) > 40);
        assertEquals(View.VISIBLE, screen.compassView.getVisibility());
        assertEquals(-90f, screen.compassView.direccion, 1f);
    }

}
