/*
 * Shows OpenGL ES output in a TextureView by running a dedicated render thread that owns the EGL
 * display, context and window surface built on the view's SurfaceTexture. The surface-texture
 * callbacks drive the thread's life: it starts when the texture becomes available, is told of new
 * sizes on resize, and is stopped and joined when the texture is destroyed. The registered
 * GLSurfaceView.Renderer is called only on that thread: created once, then resized and drawn
 * inside its loop. Between frames the thread sleeps on a shared lock until invalidate() marks a
 * frame ready, and an EGL failure inside the loop ends it and notifies the crash listener.
 */
package com.obdera.oruxmaps.gl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Read by the render thread when it fails; may stay null, and then failures are not reported.
     */
    public CrashListener crashListener;
    /**
     * Null until the surface texture is available; a new thread replaces it each time a texture
     * arrives.
     */
    public RenderThread renderThread;
    /**
     * Must be set before the surface texture becomes available, since the render thread calls it
     * without a null check.
     */
    public GLSurfaceView.Renderer renderer;

    /**
     * Standard View constructor. In order to render something, you
     * must call {@link #setRenderer} to register a renderer.
     *
     * @param context The context.
     */
    public GLTextureView(Context context) {
        this(context, null);
    }

    /**
     * Standard View constructor. In order to render something, you
     * must call {@link #setRenderer} to register a renderer.
     *
     * @param context The context.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public GLTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Standard View constructor. In order to render something, you
     * must call {@link #setRenderer} to register a renderer.
     *
     * @param context The context.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style
     *        will be applied (beyond what is included in the theme). This may
     *        either be an attribute resource, whose value will be retrieved
     *        from the current theme, or an explicit style resource.
     */
    public GLTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Registering itself is what starts and stops rendering; without it no RenderThread would
        // ever be created.
        setSurfaceTextureListener(this);
    }

    @Override
    public void invalidate() {
        // Before the surface exists there is no thread to wake, so only the normal view
        // invalidation runs.
        if (renderThread != null) {
            synchronized (renderThread.lock) {
                // Set under the same lock the thread waits on, so a request that arrives while a
                // frame is drawing is not lost: the thread sees the flag and draws again instead
                // of sleeping.
                renderThread.frameReady.set(true);
                renderThread.lock.notify();
            }
        }
        super.invalidate();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// The width and height given here are not passed on; the thread's fields start from the
		// view's getWidth() and getHeight() when the thread is built.
		renderThread = new RenderThread(surface);
        renderThread.start();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		// Blocks the calling thread until the render loop has ended and released its EGL objects.
		renderThread.requestExitAndWait();
		// Returning true lets TextureView release the SurfaceTexture, which the ended thread no
		// longer uses.
		return true;
	}

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		// Only records the size; the render thread picks it up on its next pass, recreating the
		// window surface before calling onSurfaceChanged.
		renderThread.onWindowResize(width, height);
	}

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    public void setOnCrashListener(CrashListener crashListener) {
        this.crashListener = crashListener;
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }

    // Interfaces and classes

	public interface CrashListener {
        public void onCrash();
    }

    public class RenderThread extends Thread {
        /**
         * Set by invalidate() and cleared at the start of every frame, both under lock.
         */
        public final AtomicBoolean frameReady = new AtomicBoolean();
        /**
         * Monitor the thread waits on between frames, notified by invalidate() and
         * requestExitAndWait().
         */
        public final Object lock = new Object();
        public final SurfaceTexture surfaceTexture;

        /**
         * Taken when the thread object is built; later changed only through onWindowResize under
         * this thread's monitor.
         */
        public int width = GLTextureView.this.getWidth();
        public int height = GLTextureView.this.getHeight();
        /**
         * True means stop: the loop in run() continues while it is false, and requestExitAndWait()
         * sets it.
         */
        public volatile boolean running;
        /**
         * Starts true so the first pass of the loop rebuilds the window surface and calls
         * onSurfaceChanged with the initial size.
         */
        public volatile boolean sizeChanged = true;

        public EGL10 egl;
        public EGLDisplay eglDisplay;
        public EGLConfig eglConfig;
        public EGLContext eglContext;
        public EGLSurface eglSurface;
        public GL gl;

        public RenderThread(SurfaceTexture texture) {
            surfaceTexture = texture;
        }

        /**
         * Asks for at most one matching config; returns null when none matches, and throws when
         * the EGL call itself fails.
         */
        public final EGLConfig chooseEglConfig() {
            final int[] configsCount = new int[1];
            final EGLConfig[] configs = new EGLConfig[1];
            final int[] configSpec = getConfigAttribs();
            if (!egl.eglChooseConfig(eglDisplay, configSpec, configs, 1, configsCount)) {
                throw new IllegalArgumentException("eglChooseConfig failed " +
                        GLUtils.getEGLErrorString(egl.eglGetError()));
            }
            if (configsCount[0] > 0) {
                return configs[0];
            }
            return null;
        }

        /**
         * Requests a client-version-1 context that shares objects with no other context.
         */
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            final int[] attribList = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 1, EGL14.EGL_NONE};
            // No error checking performed
            return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribList);
        }

        /**
         * Returns false without touching EGL until egl, display and config are set; otherwise
         * replaces any existing surface with a new one on the SurfaceTexture and makes it current
         * with the context.
         */
        public boolean createWindowSurface() {
            if (egl == null || eglDisplay == null || eglConfig == null) {
                return false;
            }

            // The previous surface is unbound and destroyed first, or each resize would leave the
            // old one allocated.
            destroySurface();

            EGLSurface surface;
            try {
                surface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceTexture, null);
                // Stored before the validity check so a later destroySurface() sees whatever EGL
                // returned; destroySurface() skips EGL_NO_SURFACE.
                eglSurface = surface;
            } catch (IllegalArgumentException e) {
                Log.e("GLTextureView", "eglCreateWindowSurface", e);
                return false;
            }

            if (surface == null || surface == EGL10.EGL_NO_SURFACE) {
                final int error = egl.eglGetError();
                if (error == EGL10.EGL_BAD_NATIVE_WINDOW) {
                    Log.e("GLTextureView", "createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
                }
                return false;
            }

            if (!egl.eglMakeCurrent(eglDisplay, surface, surface, eglContext)) {
                Log.e("GLTextureView", "eglMakeCurrent failed " +
                        GLUtils.getEGLErrorString(egl.eglGetError()));
                return false;
            }

            return true;
        }

        public final void destroySurface() {
            if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
                // Unbinds the surface from this thread before destroying it, so EGL is not left
                // current on a destroyed surface.
                egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(eglDisplay, eglSurface);
                eglSurface = null;
            }
        }

        /**
         * Sets the stop flag, wakes the thread if it waits between frames, then joins it, retrying
         * after interrupts so it returns only once run() has finished.
         */
        public void requestExitAndWait() {
            running = true;
            synchronized (lock) {
                lock.notify();
            }
            boolean retry = true;
            while (retry) {
                try {
                    join();
                    retry = false;
                } catch (InterruptedException ignore) {}
            }
        }

        /**
         * Releases in reverse order of creation: surface, then context, then the display
         * connection.
         */
        public final void finish() {
            destroySurface();
            if (eglContext != null && eglContext != EGL10.EGL_NO_CONTEXT) {
                egl.eglDestroyContext(eglDisplay, eglContext);
            }
            if (eglDisplay != EGL10.EGL_NO_DISPLAY) {
                egl.eglTerminate(eglDisplay);
            }
        }

        /**
         * 8 bits for each of red, green, blue and alpha, with no depth or stencil buffer; EGL_NONE
         * ends the list.
         */
        public final int[] getConfigAttribs() {
            return new int[] {
                    EGL14.EGL_RENDERABLE_TYPE, 1,
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_DEPTH_SIZE, 0,
                    EGL14.EGL_STENCIL_SIZE, 0,
                    EGL14.EGL_NONE
            };
        }

        /**
         * Any false return makes run() call finish(), report a crash and exit before the render
         * loop.
         */
        public final boolean initEgl() {
            // Each step needs the one before: the config needs an initialised display, the context
            // needs the config, the surface needs all three.
            egl = (EGL10) EGLContext.getEGL();
            eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
                return false;
            }
            final int[] version = new int[2];
            if (!egl.eglInitialize(eglDisplay, version)) {
                return false;
            }
            eglConfig = chooseEglConfig();
            if (eglConfig == null) {
                return false;
            }
            eglContext = createContext(egl, eglDisplay, eglConfig);
            // createWindowSurface() already makes the surface current; the second eglMakeCurrent
            // repeats it with the stored eglSurface.
            if (!createWindowSurface() || !egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                return false;
            }
            // Fetched only after the context is current on this thread.
            gl = eglContext.getGL();
            return true;
        }

        public final void reportCrash() {
            // Read from the outer view on each report, so a listener set after the thread started
            // is still used.
            final CrashListener crashListener = GLTextureView.this.crashListener;
            if (crashListener != null) {
                crashListener.onCrash();
            }
        }

		/**
		 * Synchronized on the thread object like the copy block in run(), so a frame never pairs
		 * the width of one resize with the height of another.
		 */
		public synchronized void onWindowResize(int width, int height) {
			this.width = width;
			this.height = height;
			sizeChanged = true;
		}

        @Override
        public void run() {
            // On failure the partly built EGL state is released before the listener is told, and
            // no renderer callback runs.
            if (!initEgl()) {
                finish();
                reportCrash();
                return;
            }
            final GL10 gl10 = (GL10) gl;
            // Called once per thread, before the first frame; onSurfaceChanged follows on the
            // first pass because sizeChanged starts true.
            renderer.onSurfaceCreated(gl10, eglConfig);
            while (!running) {
                synchronized (lock) {
                    // Cleared before drawing so only invalidate() calls made from now on keep the
                    // thread awake after this frame.
                    frameReady.set(false);
                }
                // Rebinds only if this thread's context or surface is no longer current; see
                // makeCurrent().
                if (!makeCurrent()) {
                    reportCrash();
                    break;
                }
                if (sizeChanged) {
                    final int newWidth;
                    final int newHeight;
                    // Copies and clears under the same monitor as onWindowResize, so a resize
                    // arriving after the copy sets the flag again and is handled next pass.
                    synchronized (this) {
                        newWidth = width;
                        newHeight = height;
                        sizeChanged = false;
                    }
                    if (!createWindowSurface()) {
                        reportCrash();
                        break;
                    }
                    renderer.onSurfaceChanged(gl10, newWidth, newHeight);
                }
                // Draws on every pass, including the first, even without any invalidate() call.
                renderer.onDrawFrame(gl10);
                if (!egl.eglSwapBuffers(eglDisplay, eglSurface)) {
                    reportCrash();
                    break;
                }
                // Skipped once stop is requested so the loop can end without sleeping.
                if (!running) {
                    try {
                        synchronized (lock) {
                            // Checked inside the lock: an invalidate() or stop made after the draw
                            // either changes the state before this check or notifies after wait()
                            // releases the lock, so no wakeup is missed. Example: invalidate()
                            // during onDrawFrame sets frameReady, so the thread skips the wait and
                            // draws a second frame.
                            if (!running && !frameReady.get()) {
                                lock.wait();
                            }
                        }
                    } catch (InterruptedException ignore) {}
                }
            }
            // Reached after a stop request and after each break on failure, so EGL is released on
            // all of these exits.
            finish();
        }

        /**
         * Compares with this thread's current EGL context and draw surface, avoiding an
         * eglMakeCurrent per frame when nothing changed.
         */
        public final boolean makeCurrent() {
            if (eglContext.equals(egl.eglGetCurrentContext()) &&
                    eglSurface.equals(egl.eglGetCurrentSurface(EGL14.EGL_DRAW))) {
                return true;
            }
            return egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        }
    }
}
