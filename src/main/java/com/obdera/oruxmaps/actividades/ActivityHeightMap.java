/*
 * Shows an OpenGL 3D terrain view of an offline map around a point passed in the Intent. onCreate
 * reads profile settings and Intent extras and resolves the map. It builds an
 * ElevationTileProvider, a TileMap centred on the tile that contains the projected lat/lon, a
 * MapRenderer and an OrbitCamera. A cancelable progress dialog stays up until onMapChanged
 * dismisses it and starts a thread running the camera. One finger pans, and two fingers change
 * pitch, yaw and distance through the camera. onStop releases everything and finishes, so the view
 * does not outlive a trip to the background. GL crashes are moved to the UI thread before the
 * activity closes.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.gl.GLTextureView;
import com.obdera.oruxmapsIGN.R;

import unnamed.ElevationTileProvider;
import unnamed.GpsTracker;
import unnamed.MapGeometry;
import unnamed.MapRenderer;
import unnamed.MapSource;
import unnamed.OrbitCamera;
import unnamed.PreferenceUtils;
import unnamed.ProfileUtils;
import unnamed.ScreenCapture;
import unnamed.TileMap;

public class ActivityHeightMap extends MiSherlockFragmentActivity implements TileMap.MapListener {
    public GLTextureView glView;
    public MapRenderer renderer;
    public OrbitCamera controller;
    public ElevationTileProvider tileProvider;
    /**
     * Reused for the midpoint between two fingers, so no PointF is allocated on each move event.
     */
    public final PointF midPoint = new PointF();
    /**
     * rotation is the yaw added so far, in radians; it is used to turn one-finger drags into
     * map-aligned pans.
     */
    public float lastX, lastY, lastSpan, lastAngle, rotation = 0f;
    /**
     * 0 means no gesture, 1 a one-finger pan, and 2 a two-finger pitch/rotate/zoom.
     */
    public int touchMode = 0;
    public Thread loaderThread;
    /**
     * Held in a field so the same listener instance is set on glView and later cleared in
     * releaseResources.
     */
    public final GLTextureView.CrashListener crashListener = this::onCrash;
    public final void onCrash() {
        // The crash callback may arrive off the UI thread, so finishing and the toast are posted
        // to it.
        runOnUiThread(this::onGlError);
    }
    private void onGlError() {
        if (!isFinishing()) finish();
        safeToast(R.string.err_gl, 3);
    }
    /**
     * Called from onStop. References are cleared so late callbacks see null, and the tracker is
     * released only if the app is started. The activity always finishes here.
     */
    private void releaseResources() {
        if (glView!=null) glView.setOnCrashListener(null);
        glView = null;
        if (controller !=null) controller.stop();
        controller = null;
        if (tileProvider!=null) tileProvider.release();
        tileProvider = null;
        renderer = null;
        loaderThread  = null;
        if (Aplicacion.instance.isStarted()) Aplicacion.instance.tracker.release();
        finish();
    }
    private void acquireResources() {
        // Paired with the release in releaseResources; the camera resumes only if onCreate got as
        // far as creating it.
        Aplicacion.instance.tracker.acquire();
        if (controller !=null) controller.resume();
    }
    @Override
    public void onMapReady() {
        final GLTextureView localRef = glView;
        // Reads the field once into a local, so a concurrent releaseResources setting glView to
        // null cannot cause a crash between the check and the call.
        if (destroyed || isFinishing() || localRef==null) return;
        localRef.invalidate();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so it applies to the window.
        setTheme(Aplicacion.instance.settings.activityTheme);
        super.onCreate(savedInstanceState);

        if (finishIfAppNotStarted()) return;
        glView = new GLTextureView(this);
        glView.setOnCrashListener(crashListener);
        final SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        final int maxTextureSize = PreferenceUtils.getInt(prefs,"texture_size", 512);
        final String textureFilter = prefs.getString("texture_filter", "bilinear");
        final int meshGenComplex = PreferenceUtils.getInt(prefs,"complex", 24);
        final float camDistance = PreferenceUtils.getFloat(prefs,"cam_alt_3d", 400);
        // The stored multiplier is doubled: the default 0.4 becomes 0.8.
        final float hScale = PreferenceUtils.getFloat(prefs, "height_multi", 0.4f)*2f;
        Intent intent = getIntent();
        int x = intent.getIntExtra("x", 0);
        int y = intent.getIntExtra("y", 0);
        // escala becomes its square root, so escala 4 gives zoom 2 and scale = 0.8 / 2 = 0.4
        // below.
        float zoom = (float) Math.sqrt(intent.getFloatExtra("escala", 0));
        int indiceAtlas = intent.getIntExtra("indiceMapa", 0);
        String mapPath = intent.getStringExtra("mapa");

        if (mapPath==null){
            finish();
            return;
        }
        MapSource map = Aplicacion.instance.logger.findMap(mapPath);

        // Finishes if the map is unknown or the atlas index is past the end of its tile layers.
        if (map==null || indiceAtlas>=map.tiles.length){
            finish();
            return;
        }
        final int tileSize = map.getTileSize();
        tileProvider = new ElevationTileProvider(map, indiceAtlas,prefs.getBoolean("_3d_no_bug", true) );
        float scale = hScale/zoom;
        // Tiles smaller than 512 px get a proportionally coarser mesh: tileSize 256 gives factor
        // 2, so complexity 24 becomes 12 per tile. Tiles larger than 512 give 0, which is raised
        // to 1 so the division below is safe.
        int tileFactor = 512/ tileSize;
        if (tileFactor == 0) tileFactor = 1;
        // The tile grid is the square root of the provider zoom, capped at 9 per side. For
        // example, zoom 16 gives 4 x 4 tiles.
        int widthTiles = Math.min((int) Math.sqrt(tileProvider.getZoom()), 9);
        // The texture size is the preference or the tile size, whichever is smaller.
        int divisor = Math.min(maxTextureSize,tileSize);
        final MapGeometry geometry = map.tiles[indiceAtlas].getProjection();
        int[] mapCoords = new int[2];
        // The view is centred on the lat/lon extras projected to map pixels; the x/y extras read
        // above are replaced here.
        geometry.latLonToPixel(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lon", 0), mapCoords);
        x = mapCoords[0];
        y = mapCoords[1];
        int xTileIndex = x / tileSize;
        int yTileIndex = y / tileSize;
        // Snaps to the centre of the containing tile: with tileSize 256 and x 1000, the index is 3
        // and cX = 768 + 128 = 896.
        int cX = xTileIndex * tileSize + (tileSize / 2);
        int cY = yTileIndex * tileSize + (tileSize / 2);
        final TileMap tileMap = new TileMap(
                this, tileProvider, widthTiles, widthTiles, tileSize,
                true, meshGenComplex / tileFactor, divisor,
                "nearest".equals(textureFilter) ? 0 : 1,
                scale, cX, cY
        );
        renderer = new MapRenderer(this, tileMap);
        glView.setRenderer(renderer);
        setContentView(glView);
        setActionBar("3D");

        controller = new OrbitCamera(renderer, tileMap, 0,0, camDistance);
        Location lastLoc  = GpsTracker.getInstance().getBestLastLocation(true);
        if (lastLoc != null) {
            geometry.latLonToPixel(lastLoc.getLatitude(), lastLoc.getLongitude(), mapCoords);
            // The marker is placed in pixels relative to the tile-map centre cX/cY, at the best
            // last known location if there is one.
            tileMap.setMarker(mapCoords[0] - cX, mapCoords[1] - cY);
        }

        final DialogInterface.OnCancelListener listener = this::onCancelLoading;
        // The dialog is cancelable, and cancelling it finishes the activity through
        // onCancelLoading.
        displayProgressDialog(getString(R.string.proceso_largo), listener, true);

        ScreenCapture.setAutoOrientation(this);
    }

    public final void onCancelLoading(DialogInterface dialogInterface) {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including Up, ends the screen as cancelled.
        setResult(RESULT_CANCELED);
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        acquireResources();
    }

    @Override
    public void onStop() {
        super.onStop();
        releaseResources();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // controller is null after releaseResources or if onCreate finished early, so touches are
        // ignored then.
        if (controller==null) return false;
        // The mask strips the pointer index bits, so the second finger's down and up events match
        // the POINTER cases.
        switch (e.getAction()&MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode= 1;
                controller.startScene();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastSpan = spanBetween(e);
                lastAngle = angleBetween(e);
                // Fingers closer than 10 px are ignored because their angle and midpoint would
                // jump around.
                if (lastSpan > 10f) {
                    midpoint(midPoint,e);
                    touchMode = 2;
                    controller.startScene();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode==1) {
                    float deltaX = e.getX() - lastX;
                    float deltaY = e.getY() - lastY;
                    float rotX = (float) Math.cos(rotation);
                    float rotY = (float) Math.sin(rotation);
                    // The screen delta is rotated by the current yaw, so a drag moves the terrain
                    // the way the finger moves on screen. At rotation 0, pan equals the raw delta.
                    float panX = (deltaX * rotX - deltaY * rotY);
                    float panY = (deltaX * rotY + deltaY * rotX);
                    controller.pan(-panX, -panY);

                } else if (touchMode == 2 && e.getPointerCount() >=2) {
                    float span = spanBetween(e);
                    if (span > 10f) {
                        float angle = angleBetween(e);
                        float spanDiff = span-lastSpan;
                        float dy = midPoint.y;
                        midpoint(midPoint,e);
                        // dy is the old midpoint y minus the new one, so moving both fingers up
                        // gives a positive pitch change.
                        dy = dy-midPoint.y;
                        float dr = angle - lastAngle;
                        // The angle change is negated and halved before it is applied as yaw.
                        dr = -dr*0.5f;
                        controller.changePitch(0.0025f*dy);
                        controller.rotateYaw(dr);
                        // spanDiff is positive when the fingers spread apart.
                        controller.applyFrame(spanDiff);
                        rotation += dr;
                        // keep the rotation within [0, 2*PI]
                        if (rotation>6.2831855f) rotation-= 6.2831855f;
                        else if (rotation<0) rotation+= 6.2831855f;
                        lastSpan = span;
                        lastAngle = angle;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                touchMode= 0;
                controller.refreshView();
                break;
        }
        // Updated on every event, including DOWN, so the first MOVE delta is measured from the
        // touch-down point.
        lastX = e.getX();
        lastY = e.getY();
        // Requests a redraw after each touch; when controller is non-null, glView is still set.
        glView.invalidate();
        return true;
    }

    public final float spanBetween(final MotionEvent e) {
        // Uses pointers 0 and 1, so callers must ensure at least two pointers; POINTER_DOWN and
        // the pointer-count check in MOVE do that.
        float x = e.getX(0) - e.getX(1);
        float y = e.getY(0) - e.getY(1);
        return (float) Math.sqrt( x * x + y * y);
    }

    public final float angleBetween(final MotionEvent e) {
        float x = e.getX(0) - e.getX(1);
        float y = e.getY(0) - e.getY(1);
        return (float) Math.atan2(y,x);
    }

    public final void midpoint(PointF point, MotionEvent e) {
        float x = e.getX(0) + e.getX(1);
        float y = e.getY(0) + e.getY(1);
        point.set(x/2,y/2);
    }

    @Override
    public void onMapChanged() {
        // Each call dismisses the loading dialog and starts a new thread running the camera as a
        // Runnable.
        if (destroyed || isFinishing()) return;
        dismissProgressDialog();
        loaderThread = new Thread(controller);
        loaderThread.start();
        glView.invalidate();
    }
}
