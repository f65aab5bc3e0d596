package unnamed;

import android.graphics.Color;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public abstract class GlRenderer {
  public static final Logger5 logger = LoggerFactory2.getLogger(GlRenderer.class);

  public static float pointSize = 8;

  public final RenderEngine host;
  public final RenderContext renderState;
  public boolean initialized;
  public float scale = 1;

  public static long lastFrameTime;
  public static boolean redrawRequested;
  /**
   * bufferPool is static, so constructing a second renderer replaces the pool for all instances.
   */
  public GlRenderer(RenderEngine host) {
    this.host = host;
    this.renderState = new RenderContext();
    GlRenderer.bufferPool = new BufferPool();
    VertexBuffer.init();
    setClearColor(Color.DKGRAY);
  }
  public static void requestRedraw() {
    redrawRequested = true;
  }
  public static int indexBuffer, vertexBuffer;
  public static float[] matrix;

  public static void bindIndexBuffer() {
    GlState.bindElementBuffer(indexBuffer);
  }

  public static void bindVertexPointer(int attr) {
    if (attr >= 0) {
      GlState.bindArrayBuffer(vertexBuffer);
      GlState.setVertexAttrib(attr, -1);
      GlApi2.calls.vertexAttribPointer(attr, 2, GlApi2.GL_FLOAT, false, 0, 0);
    }
  }

  public static BufferPool bufferPool;

  public static FloatBuffer getFloatBuffer(int capacity) {
    return bufferPool.floats(capacity);
  }

  public static IntBuffer getIntBuffer(int capacity) {
    return bufferPool.ints(capacity);
  }

  public static ShortBuffer getShortBuffer(int capacity) {
    return bufferPool.shorts(capacity);
  }

  public static void setClearColor(int color) {
    matrix = GlBufferOps.colorToFloats(color);
  }

  public final void renderNodes() {
    GlState.loadMatrix(matrix);
    // The depth and stencil writes are enabled only for the clear, so it reaches those buffers
    // too. After that they are masked off again.
    GlApi2.calls.depthMask(true);
    GlApi2.calls.stencilMask(0xff);
    GlApi2.calls.clear(GlApi2.GL_COLOR_BUFFER_BIT | GlApi2.GL_DEPTH_BUFFER_BIT | GlApi2.GL_STENCIL_BUFFER_BIT);
    GlApi2.calls.depthMask(false);
    GlApi2.calls.stencilMask(0x00);
    GlState.setColorMask(false, false);
    GlState.setDepthMask(false);

    GlState.bindTexture(-1);
    GlState.setTextureUnit(-1);
    GlState.bindElementBuffer(-1);
    GlState.bindArrayBuffer(-1);

    renderState.attachHost(host);

    // One uniform scale is applied to both the model and view matrices, with z left at 1.
    if (scale != 1) {
      renderState.transform.scale(scale, scale, 1.0f);
      renderState.modelMatrix.multiply(renderState.transform);
      renderState.viewMatrix.multiply(renderState.transform);
    }

    // Each layer is created once, just before its first update. Invisible layers are still updated
    // but never rendered.
    for (Layer4 layer : host.getLayers().toArray()) {
      if (layer != null) {
        if (!layer.created) {
          layer.create();
          layer.created = true;
        }
        layer.update(renderState);

        if (layer.visible) {
          layer.render(renderState);
        }
      }
    }
    if (GlBufferOps.checkError(getClass().getName() + ": finish", GlApi2.GL_OUT_OF_MEMORY)) {
      VertexBuffer.setLogging(true);
    }
  }

  /**
   * The flag is cleared before rendering, so only requests made during this frame keep the host
   * active. Render errors are logged, so the pool reset and batch flush still run.
   */
  public void drawFrame() {
    lastFrameTime = System.currentTimeMillis();
    redrawRequested = false;
    host.onCreate();

    try {
      renderNodes();
    } catch (Throwable e) {
      logger.errorThrowable(e.getMessage(), e);
    }
    host.setVisible(redrawRequested);

    bufferPool.reset();
    SpriteBatch.flush();
  }

  /**
   * GL state is applied on every valid resize. The shared buffers are built only once, on the
   * first resize after logGlInfo has set initialized.
   */
  public void resize(int width, int height) {
    if (width <= 0 || height <= 0) return;
    GlState.setViewport(width, height);
    GlApi2.calls.activeTexture(0);
    GlApi2.calls.enable(GlApi2.GL_CULL_FACE);
    GlApi2.calls.blendFunc(GlApi2.GL_ONE, GlApi2.GL_ONE_MINUS_SRC_ALPHA);
    GlApi2.calls.frontFace(GlApi2.GL_CW);
    GlApi2.calls.cullFace(GlApi2.GL_BACK);

    if (!this.initialized) {
      host.requestFrame(false);
      return;
    }

    initialized = false;

    int[] vbos = GlBufferOps.genBuffers(2); // index and vertex buffers

    indexBuffer = vbos[0];

    // This makes 512 quads with 6 indices each: triangles (j, j+1, j+2) and (j+2, j+1, j+3). The
    // highest index is 2047, which fits in a short. 3072 shorts take 6144 bytes.
    final int k = 512 * 6;
    short[] indices = new short[k];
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

    GlState.bindElementBuffer(indexBuffer);
    GlApi2.calls.bufferData(GlApi2.GL_ELEMENT_ARRAY_BUFFER, k * 2, bb, GlApi2.GL_STATIC_DRAW);
    GlState.bindElementBuffer(0);
    FloatBuffer fb = getFloatBuffer(8);
    // The four corners of the -1..1 square use 2 floats each, which is 32 bytes and matches the
    // 2-component pointer in bindVertexPointer.
    fb.put(new float[] { -1, -1, -1, 1, 1, -1, 1, 1, });
    ((Buffer) fb).flip();

    vertexBuffer = vbos[1];
    GlState.bindArrayBuffer(vertexBuffer);
    GlApi2.calls.bufferData(GlApi2.GL_ARRAY_BUFFER, 32, fb, GlApi2.GL_STATIC_DRAW);
    GlState.bindArrayBuffer(0);

    GlState.resetState();
    host.requestFrame(true);
  }

  public void logGlInfo() {
    String vendor = GlApi2.calls.getString(GlApi2.GL_VENDOR);
    String renderer = GlApi2.calls.getString(GlApi2.GL_RENDERER);
    String version = GlApi2.calls.getString(GlApi2.GL_VERSION);
    logger.warn("{}/{}/{}", vendor, renderer, version);

    if (renderer != null && renderer.startsWith("Adreno (TM) 3")) {
      logger.info("==> not using glBufferSubData");
      GlApi2.bufferSubDataDisabled = true;
    }
    GlState.resetState();

    VertexBuffer.setMaxSize(200);
    RenderPass.clear();
    // This is set last, so resize builds the buffers only after the GL info has been read.
    initialized = true;
  }

}
