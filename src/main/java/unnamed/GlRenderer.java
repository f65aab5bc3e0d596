/*
 * Drives a VTM-based OpenGL frame. resize uploads a shared quad index buffer and a clip-space
 * square, but only after logGlInfo has set initialized. drawFrame clears the target, copies the
 * host's view state into a RenderContext, and lets each layer init once, update and draw. Buffer
 * pool, GL buffer names, clear color and redraw flags are static, so every instance shares them,
 * and each construction replaces the pool. Package-internal VTM lifecycle methods are reached
 * through callVtm.
 */
package unnamed;

import android.graphics.Color;

import org.oscim.backend.GL;
import org.oscim.backend.GLAdapter;
import org.oscim.renderer.BufferObject;
import org.oscim.renderer.GLState;
import org.oscim.renderer.GLUtils;
import org.oscim.renderer.NativeBufferPool;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public abstract class GlRenderer {
  public static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(GlRenderer.class);

  public static float pointSize = 8;

  /**
   * The engine whose view state, layers and frame requests this renderer reads and drives.
   */
  public final RenderEngine host;
  public final RenderContext renderState;
  public boolean initialized;
  public float scale = 1;

  public static long lastFrameTime;
  /**
   * Reset at the start of drawFrame. Any requestRedraw during rendering therefore decides the
   * visibility passed to the host afterward.
   */
  public static boolean redrawRequested;
  public GlRenderer(RenderEngine host) {
    this.host = host;
    this.renderState = new RenderContext();
    GlRenderer.bufferPool = new NativeBufferPool();
    callVtm(BufferObject.class, "clear");
    setClearColor(Color.DKGRAY);
  }
  public static void requestRedraw() {
    redrawRequested = true;
  }
  /**
   * GL buffer names assigned in resize and bound by the two bind helpers.
   */
  public static int indexBuffer, vertexBuffer;
  /**
   * Holds the clear color as floats written by setClearColor and applied by renderNodes.
   */
  public static float[] matrix;

  public static void bindIndexBuffer() {
    GLState.bindElementBuffer(indexBuffer);
  }

  public static void bindVertexPointer(int attr) {
    // A negative attribute location skips binding. Otherwise each vertex reads 2 tightly packed
    // floats from offset 0.
    if (attr >= 0) {
      GLState.bindVertexBuffer(vertexBuffer);
      GLState.enableVertexArrays(attr, GLState.DISABLED);
      GLAdapter.gl.vertexAttribPointer(attr, 2, GL.FLOAT, false, 0, 0);
    }
  }

  public static NativeBufferPool bufferPool;

  public static FloatBuffer getFloatBuffer(int capacity) {
    return bufferPool.getFloatBuffer(capacity);
  }

  public static IntBuffer getIntBuffer(int capacity) {
    return bufferPool.getIntBuffer(capacity);
  }

  public static ShortBuffer getShortBuffer(int capacity) {
    return bufferPool.getShortBuffer(capacity);
  }

  public static void setClearColor(int color) {
    matrix = GLUtils.colorToFloatP(color);
  }

  public final void renderNodes() {
    GLState.setClearColor(matrix);
    GLAdapter.gl.depthMask(true);
    // Depth and stencil writes are enabled only while clearing and then masked off, so layers
    // start with writes disabled.
    GLAdapter.gl.stencilMask(0xff);
    GLAdapter.gl.clear(GL.COLOR_BUFFER_BIT | GL.DEPTH_BUFFER_BIT | GL.STENCIL_BUFFER_BIT);
    GLAdapter.gl.depthMask(false);
    GLAdapter.gl.stencilMask(0x00);
    GLState.test(false, false);
    GLState.blend(false);

    GLState.bindTex2D(GLState.DISABLED);
    GLState.useProgram(GLState.DISABLED);
    GLState.bindElementBuffer(-1);
    GLState.bindVertexBuffer(-1);

    renderState.setFrom(host);

    // The scale is folded into mvp and multiplied into viewproj and proj; a scale of 1 leaves the
    // host's matrices untouched.
    if (scale != 1) {
      renderState.mvp.setScale(scale, scale, 1.0f);
      renderState.viewproj.multiplyLhs(renderState.mvp);
      renderState.proj.multiplyLhs(renderState.mvp);
    }

    for (GlLayerRenderer layer : host.getLayers().getRenderNodes()) {
      if (layer != null) {
        // Each layer's init runs once, on its first frame, and update runs for every non-null
        // layer even when it is hidden.
        if (!layer.created) {
          layer.init();
          layer.created = true;
        }
        layer.update(renderState);

        if (layer.visible) {
          layer.draw(renderState);
        }
      }
    }
    // When the finish check reports GL.OUT_OF_MEMORY, BufferObject.checkBufferUsage(true) is run.
    if (GLUtils.checkGlError(getClass().getName() + ": finish", GL.OUT_OF_MEMORY)) {
      BufferObject.checkBufferUsage(true);
    }
  }

  public void drawFrame() {
    lastFrameTime = System.currentTimeMillis();
    redrawRequested = false;
    host.onCreate();

    // A failing frame is only logged, so visibility, buffer release and the sprite flush below
    // still run.
    try {
      renderNodes();
    } catch (Throwable e) {
      logger.error(e.getMessage(), e);
    }
    host.setVisible(redrawRequested);

    // Pooled native buffers are released only after the frame has used them.
    bufferPool.releaseBuffers();
    SpriteBatch.flush();
  }

  public void resize(int width, int height) {
    // Zero or negative sizes are ignored entirely, without even the GL state setup.
    if (width <= 0 || height <= 0) return;
    GLState.viewport(width, height);
    GLAdapter.gl.activeTexture(GL.TEXTURE0);
    GLAdapter.gl.enable(GL.CULL_FACE);
    GLAdapter.gl.blendFunc(GL.ONE, GL.ONE_MINUS_SRC_ALPHA);
    GLAdapter.gl.frontFace(GL.CW);
    GLAdapter.gl.cullFace(GL.BACK);

    // Until logGlInfo has set initialized, resize only requests a frame. Clearing the flag
    // afterward limits the upload below to once per logGlInfo call.
    if (!this.initialized) {
      host.requestFrame(false);
      return;
    }

    initialized = false;

    int[] vbos = GLUtils.glGenBuffers(2); // index and vertex buffers

    indexBuffer = vbos[0];

    final int k = 512 * 6;
    short[] indices = new short[k];
    // Each quad n uses vertices 4n..4n+3 as triangles (4n,4n+1,4n+2) and (4n+2,4n+1,4n+3). For
    // example, quad 1 gives 4,5,6,6,5,7. The 512 quads need 3072 indices and reach vertex 2047,
    // which fits in a short.
    for (int i = 0, j = 0; i < k; i += 6, j += 4) {
      indices[i + 0] = (short) (j + 0);
      indices[i + 1] = (short) (j + 1);
      indices[i + 2] = (short) (j + 2);
      indices[i + 3] = (short) (j + 2);
      indices[i + 4] = (short) (j + 1);
      indices[i + 5] = (short) (j + 3);
    }

    ShortBuffer bb = getShortBuffer(k);

    bb.put(indices);
    ((Buffer) bb).flip();

    GLState.bindElementBuffer(indexBuffer);
    // The size is in bytes: 3072 shorts at 2 bytes each give 6144.
    GLAdapter.gl.bufferData(GL.ELEMENT_ARRAY_BUFFER, k * 2, bb, GL.STATIC_DRAW);
    GLState.bindElementBuffer(0);
    FloatBuffer fb = getFloatBuffer(8);
    // Four corners of the clip-space square as x,y pairs: 8 floats, or 32 bytes.
    fb.put(new float[] { -1, -1, -1, 1, 1, -1, 1, 1, });
    ((Buffer) fb).flip();

    vertexBuffer = vbos[1];
    GLState.bindVertexBuffer(vertexBuffer);
    GLAdapter.gl.bufferData(GL.ARRAY_BUFFER, 32, fb, GL.STATIC_DRAW);
    GLState.bindVertexBuffer(0);

    callVtm(GLState.class, "init");
    host.requestFrame(true);
  }

  public void logGlInfo() {
    String vendor = GLAdapter.gl.getString(GL.VENDOR);
    String renderer = GLAdapter.gl.getString(GL.RENDERER);
    String version = GLAdapter.gl.getString(GL.VERSION);
    logger.warn("{}/{}/{}", vendor, renderer, version);

    if (renderer != null && renderer.startsWith("Adreno (TM) 3")) {
      logger.info("==> not using glBufferSubData");
      GLAdapter.NO_BUFFER_SUB_DATA = true;
    }
    callVtm(GLState.class, "init");

    // GL state and buffer objects must be initialized before initialized is set, because resize
    // tests that flag.
    callVtm(BufferObject.class, "init", 200);
    RenderPass.clear();
    initialized = true;
  }

  /**
   * Runs one of VTM's GL lifecycle hooks that its own renderer calls from inside its package
   * (GLState.init, BufferObject.init and clear): an int argument is passed as int.
   */
  public static void callVtm(Class<?> owner, String name, Object... args) {
    Class<?>[] types = new Class<?>[args.length];
    // An Integer maps to primitive int so getDeclaredMethod matches an int parameter. Other
    // arguments use their exact runtime class.
    for (int i = 0; i < args.length; i++) types[i] = args[i] instanceof Integer ? int.class : args[i].getClass();
    try {
      java.lang.reflect.Method m = owner.getDeclaredMethod(name, types);
      // setAccessible allows the non-public VTM method to be called, and the null receiver means
      // only static methods work. Reflection failures are logged, not rethrown.
      m.setAccessible(true);
      m.invoke(null, args);
    } catch (ReflectiveOperationException e) {
      logger.error(owner.getSimpleName() + "." + name, e);
    }
  }
}
