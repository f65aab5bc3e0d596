package unnamed;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Camera eye and target may be set from other threads under lock. They are applied on the GL
 * thread at the next frame.
 */
public class MapRenderer implements GLSurfaceView.Renderer {

    public GL10 gl;

    /**
     * Set when the eye, the target or the surface size changes. Cleared once the model-view matrix
     * is rebuilt.
     */
    public volatile boolean viewDirty;

    public final TileMap tileMap;

    public final Vector3 eye;

    public final Vector3 target;

    public final Object lock;

    public final Context context;

    public MapRenderer(Context context, TileMap tileMap) {
        this.eye = new Vector3();
        this.target = new Vector3();
        this.lock = new Object();
        this.context = context;
        this.tileMap = tileMap;
    }

    public void setTarget(float x, float y, float z) {
        synchronized (this.lock) {
            this.target.set(x, y, z);
            this.viewDirty = true;
        }
    }

    public void setEye(float x, float y, float z) {
        synchronized (this.lock) {
            this.eye.set(x, y, z);
            this.viewDirty = true;
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig cfg) {
        this.gl = gl;

        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);

        // Set the background color ( rgba ).
        gl.glClearColor(0.6117f, 0.694117f, 0.8902f, 1.0f);

        // Disable Dithering.
        gl.glDisable(GL10.GL_DITHER);

        // Disable Culling.
        gl.glDisable(GL10.GL_CULL_FACE);

        gl.glShadeModel(GL10.GL_SMOOTH);

        // Enable depth testing
        gl.glEnable(GL10.GL_DEPTH_TEST);

        // Enable Texture Mapping
        gl.glEnable(GL10.GL_TEXTURE_2D);

        // Clears the screen and depth buffer.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // Load the default texture
        this.tileMap.loadDefaultTexture(this.context, gl);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h) {
        this.gl = gl;

        gl.glViewport(0, 0, w, h);

        //Select The Projection Matrix
        gl.glMatrixMode(GL10.GL_PROJECTION);

        //Reset The Projection Matrix
        gl.glLoadIdentity();

        //Set up the perspective from the aspect ratio of the window
        GLU.gluPerspective(gl, 60.0f, (float) w / h, 2.0f, 3000.0f);

        // The projection matrix was just reset, so the model-view matrix must be rebuilt on the
        // next frame.
        this.viewDirty = true;
    }

    // The drawing function.
    @Override
    public void onDrawFrame(GL10 gl) {
        this.gl = gl;

        // Draw only when a map is set
        if (this.tileMap != null) {

            // Clears the screen and depth buffer.
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

            // Update view
            if (this.viewDirty) {
                // Holding the lock keeps eye and target from changing while the view is built.
                synchronized (this.lock) {
                    //Select The Model View Matrix
                    gl.glMatrixMode(GL10.GL_MODELVIEW);

                    // Reset The Model View Matrix
                    gl.glLoadIdentity();

                    // +Y is the camera's up direction.
                    GLU.gluLookAt(gl,
                            this.eye.x, this.eye.y, this.eye.z,
                            this.target.x, this.target.y, this.target.z,
                            0, 1, 0);

                    this.viewDirty = false;
                }
            }

            // Draw map
            this.tileMap.draw(gl);
        }
    }

}
