/*
 * Builds an EGL context by passing the client version from MapView.OPENGL_VERSION as an attribute
 * and checking for EGL errors before and after creation. On failure above 2.0 it lowers that
 * shared static field to 2.0 and retries once by recursion, so later contexts also request 2.0.
 */
package unnamed;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A GLSurfaceView.EGLContextFactory that creates an OpenGL ES context of the
 * version set in MapView, falling back to OpenGL ES 2.0 if that fails.
 */
public class GlContextFactory implements GLSurfaceView.EGLContextFactory {

	/**
	 * Attribute key for the requested client API version; EGL10 has no constant for it.
	 */
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	public static final Logger LOG = LoggerFactory.getLogger(GlContextFactory.class);

	/**
	 * Drains every pending EGL error and logs each one, then returns true only if none was
	 * pending.
	 */
	public static boolean checkEglError(String prompt, EGL10 egl) {
		boolean result = true;
		int error;
		while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
			LOG.trace(String.format("%s: EGL error: 0x%x", prompt, error));
			result = false;
		}
		return result;
	}

	@Override
	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
		LOG.warn("creating OpenGL ES " + org.oscim.android.MapView.OPENGL_VERSION + " context");
		// Clears errors left by earlier calls, so the later check reflects only eglCreateContext.
		checkEglError("Before eglCreateContext " + org.oscim.android.MapView.OPENGL_VERSION, egl);
		// The cast truncates the version, so 3.0 requests client version 3; EGL_NONE ends the
		// list.
		int[] attribs = { EGL_CONTEXT_CLIENT_VERSION, (int) org.oscim.android.MapView.OPENGL_VERSION, EGL10.EGL_NONE };
		EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attribs);
		boolean success = checkEglError("After eglCreateContext " + org.oscim.android.MapView.OPENGL_VERSION, egl);
		// After the downgrade this condition fails on re-entry, so the recursion stops after one
		// retry.
		if ((!success || context == null) && org.oscim.android.MapView.OPENGL_VERSION > 2.0) {
			LOG.error("Falling back to GLES 2");
			org.oscim.android.MapView.OPENGL_VERSION = 2.0;
			context = createContext(egl, display, eglConfig);
		} else {
			LOG.warn("Returning a GLES " + org.oscim.android.MapView.OPENGL_VERSION + " context");
		}
		return context;
	}

	@Override
	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
		egl.eglDestroyContext(display, context);
	}
}
