package com.obdera.oruxmaps.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.gl.GLTextureView;
import com.obdera.oruxmapsIGN.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import unnamed.MapGeometry;
import unnamed.MapSource;
import unnamed.TextureSprite;
import unnamed.TileMap;
import unnamed.Vector3;

/**
 * The 3D terrain view, opened from the map's 3D button over a DEM square the test writes: the terrain mesh has the
 * DEM's heights, and the orbit camera moves as a drag and a pinch say.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityHeightMapTest {

    /** N40W004.HGT with 3 x 3 samples: 2000 m on the north edge, 1500 m in the middle row, 1000 m on the south edge. */
    static void writeDem(File dir) throws Exception {
        dir.mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "N40W004.HGT")))) {
            for (int h : new int[]{2000, 1500, 1000})
                for (int i = 0; i < 3; i++) out.writeShort(h);
        }
    }

    /** An .mbtiles map of level 12 around 40.5N 3.5W. */
    public static void writeMap(File file) {
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE metadata (name text, value text)");
        db.execSQL("CREATE TABLE tiles (zoom_level integer, tile_column integer, tile_row integer, tile_data blob)");
        String[][] meta = {{"name", "dem"}, {"format", "png"}, {"minzoom", "12"}, {"maxzoom", "12"}, {"bounds", "-3.8,40.2,-3.2,40.8"}};
        for (String[] m : meta) {
            ContentValues cv = new ContentValues();
            cv.put("name", m[0]);
            cv.put("value", m[1]);
            db.insert("metadata", null, cv);
        }
        ContentValues cv = new ContentValues();
        cv.put("zoom_level", 12);
        cv.put("tile_column", 2008);
        cv.put("tile_row", 2552);
        cv.put("tile_data", png.toByteArray());
        db.insert("tiles", null, cv);
        db.close();
    }

    /** Writes the map into the maps folder, as a user copies one there, and opens the map screen on it at 40.5N 3.5W. */
    public static ActivityMap2 openMapWith(String name) throws Exception {
        Aplicacion app = MapsScreens.started();
        File map = new File(app.settings.mapsDir, name);
        writeMap(map);
        ActivityMap2Test.lastShown(name.substring(0, name.length() - ".mbtiles".length()));
        ActivityMap2Test.announce(app, map);
        ActivityMap2 mapScreen = ActivityMap2Test.open();
        mapScreen.mapController.centerOn(40.5, -3.5);
        return mapScreen;
    }

    static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void theTerrainMeshHasTheDemHeightsAndTheCameraFollowsDragAndPinch() throws Exception {
        Aplicacion app = MapsScreens.started();
        writeDem(new File(app.settings.hgtDir));
        ActivityMap2 mapScreen = openMapWith("dem.mbtiles");

        // the map's 3D button: there is DEM data under the map centre, so the terrain view opens there
        mapScreen.onAction(R.id.nav_tresde_view, null);
        Intent intent = MapsScreens.next(mapScreen);
        assertEquals(ActivityHeightMap.class.getName(), intent.getComponent().getClassName());
        ActivityController<ActivityHeightMap> controller = Robolectric.buildActivity(ActivityHeightMap.class, intent).setup();
        ActivityHeightMap screen = controller.get();
        assertTrue(((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0) instanceof GLTextureView);
        for (int i = 0; i < 100 && screen.loaderThread == null; i++) MapsScreens.idle();
        assertNotNull("the mesh is built and the camera started", screen.loaderThread);

        // every vertex of every tile mesh stands at the DEM height under it, times the vertical scale
        TileMap tiles = screen.renderer.tileMap;
        MapSource source = app.logger.findMap(intent.getStringExtra("mapa"));
        MapGeometry geometry = source.tiles[intent.getIntExtra("indiceMapa", 0)].getProjection();
        float scale = 0.8f / (float) Math.sqrt(intent.getFloatExtra("escala", 0));
        int checked = 0;
        for (TextureSprite sprite : tiles.tiles) {
            int dim = sprite.mesh.vertsAcross;
            for (int k = 0; k < dim * dim; k++) {
                float x = sprite.mesh.vertexBuffer.get(3 * k), y = sprite.mesh.vertexBuffer.get(3 * k + 1), z = sprite.mesh.vertexBuffer.get(3 * k + 2);
                double lat = geometry.pixelToLatLon((int) (sprite.position.x + tiles.anchorX + x), (int) (sprite.position.z + tiles.anchorY + z), new double[2])[0];
                assertEquals(1000 * (1 + (lat - 40)) * scale, y, 0.5);
                checked++;
            }
        }
        assertTrue(checked > 100);

        // the map's one tile is draped over the terrain: its sprite gets the tile's picture
        TextureSprite draped = null;
        for (int i = 0; i < 100 && draped == null; i++) {
            for (TextureSprite sprite : tiles.tiles) if (sprite.getBitmap() != null) draped = sprite;
            if (draped == null) MapsScreens.idle();
        }
        assertNotNull(draped);
        assertEquals(2008, draped.getWidth());   // tile column and row
        assertEquals(1543, draped.getHeight());
        assertEquals(Color.GREEN, draped.getBitmap().getPixel(128, 128));

        // a one-finger drag to the right pans the camera left by the drag times its height over 1000
        Vector3 eye = new Vector3(), target = new Vector3();
        eye.copyFrom(screen.renderer.eye);
        float height = screen.controller.heightOffset;
        screen.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 300));
        screen.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 300));
        screen.onTouchEvent(touch(MotionEvent.ACTION_UP, 150, 300));
        assertEquals(eye.x - 50 * height / 1000, screen.renderer.eye.x, 0.01);
        assertEquals(eye.z, screen.renderer.eye.z, 0.01);

        // spreading two fingers by 100 px moves the camera 100 units along its view, towards the target
        eye.copyFrom(screen.renderer.eye);
        target.copyFrom(screen.renderer.target);
        target.subtract(eye);
        target.normalize();
        screen.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 300));
        screen.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 300, 300, 300));
        screen.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 300, 350, 300));
        screen.onTouchEvent(touch(MotionEvent.ACTION_UP, 150, 300));
        assertEquals(eye.x + 100 * target.x, screen.renderer.eye.x, 0.01);
        assertEquals(eye.z + 100 * target.z, screen.renderer.eye.z, 0.01);

        // the screen never outlives being stopped: the camera thread ends with it
        controller.pause().stop();
        assertNull(screen.controller);
        assertTrue(screen.isFinishing());
    }
}
