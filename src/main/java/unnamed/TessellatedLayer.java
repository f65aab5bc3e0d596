package unnamed;

import org.oscim.utils.TessJNI;

/**
 * Container for triangulated polygon list, expects GL_TRIANGLES data.
 */
public class TessellatedLayer extends RenderNode {
  public final static org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(TessellatedLayer.class);

  public float height;
  public Item4 style;

  public      TessJNI tessellator;
  public      int errorCode;

  public TessellatedLayer(int layer) {
    super((byte) 3, true, false);
    this.layer = layer;
  }

  @Override
  public void tessellate() {

    // No geometry was ever added, so there is nothing to output.
    if (tessellator == null)
      return;

    if (errorCode == 0) {
      tessellator.c();
      return;
    }

    if (!tessellator.i()) {

      tessellator.c();
      LOG.warn("error in tessellation {}", errorCode);
      return;
    }

    int numVertices = tessellator.d();

    // Results are copied in chunks of at most 360 values, one buffer obtained and committed per
    // chunk.
    int limit = 360;

    // From here the count is in values, three per vertex. For example, 250 vertices give 750
    // values, copied as 360, 360 and 30.
    numVertices *= 3;

    int vertexOffset = vertices.size();
    for (int x = vertexOffset; x < numVertices; ) {
      int len = numVertices - x;
      if (len > limit)
        len = limit;

      VertexData.ShortBuffer sb = vertices.obtain();
      tessellator.e(sb.data, x , len);

      x += len;
      vertices.commit(len);
    }

    // Twice g() values are copied, and indexCount grows by g() again through the shift below.
    int numIndices = tessellator.g() * 2;

    for (int x = 0 ; x < numIndices; ) {
      int len = numIndices - x;
      if (len > limit)
        len = limit;

      VertexData.ShortBuffer sb = indices.obtain();
      tessellator.h(sb.data, x , len, GlRenderer.pointSize);
      x += len;
      indices.commit(len);
    }

    this.vertexCount += numVertices;
    this.indexCount += numIndices >> 1;

    // c() runs on every exit once a tessellator exists.
    tessellator.c();
  }

  public void addGeometry(Contour geom) {
    // Error counts add up across all contours given to this layer.
    errorCode += geom.errorCount;

    // The native tessellator is created only when the first contour arrives.
    if (tessellator == null)
      tessellator = new TessJNI(8);

    tessellator.a(geom.points, geom.pointCount);
  }

  public static abstract class LayerRenderer {

    public static MeshShader shader;

    /**
     * Draws the run of type-3 nodes starting at layer and returns the first node after it, or
     * null. initShader must have run first.
     */
    public static RenderNode drawLayers(RenderNode layer, RenderContext ctx) {

      GlState.setBlend(true);

      MeshShader s = shader;
      s.use();

      // disable vertex attributes
      GlState.bindVertexAttrib(s.positionLocation, -1);

      ctx.matrix.bindMatrix(s.mvpLocation);

      // Tracks the last height sent, matching the 0 set below, so the uniform is only rewritten
      // when a layer's height differs.
      float depth = 0;

      GlApi gl = GlApi2.calls;

      gl.uniform1f(s.heightLocation, 0);

      for (; layer != null && layer.type == 3; layer = layer.next) {

        TessellatedLayer l = (TessellatedLayer) layer;

        Item4 area = l.style.resolve();
        if (area.height != l.height) {
          l.height = area.height;
        }

        // Update the height uniform when the layer height changes
        if (l.height != depth) {
          depth = l.height;
          // The height is divided by the ground resolution at the current position before it is
          // uploaded.
          GlApi2.calls.uniform1f(s.heightLocation,(float) (depth / org.oscim.core.MercatorProjection.groundResolutionWithScale(org.oscim.core.MercatorProjection.toLatitude(ctx.pos.y), ctx.pos.scale)));
        }

        if (l.style == null)
          GlBufferOps.setColor(s.colorLocation, 0xff0000ff, 0.4f);
        else
          applyStyle(area, s, ctx.position);

        // vertex offset for vertex positions X,Y
        GlApi2.calls.vertexAttribPointer(s.positionLocation, 2, 5122,
            false, 0, l.offset);

        GlApi2.calls.renderbufferStorage(4, l.vertexCount, 5123, l.indexOffset);

      }

      return layer;
    }

    public static boolean initShader() {
      shader = new MeshShader("mesh_layer_2D");
      return true;
    }


      public static void applyStyle(Item4 area, MeshShader shader, MapPosition pos) {
        float fadeInFactor = area.getFadeIn(pos.scale);
        float fadeOutFactor = area.getFadeOut(pos.scale);

        // A partial fade-in blends the base color at that alpha. A full fade-out uses endColor, a
        // partial one a gradient. Otherwise blending is on only for translucent colors.
        if (fadeInFactor < 1.0f) {
          GlState.setBlend(true);
          GlBufferOps.setColor(shader.colorLocation, area.color, fadeInFactor);
        } else {
          if (fadeOutFactor > 0.0f) {
            if (fadeOutFactor == 1.0f) {
              // fully faded out
              GlBufferOps.setColor(shader.colorLocation, area.endColor, 1);
            } else {
              GlBufferOps.setGradient(shader.colorLocation, area.color,
                  area.endColor, fadeOutFactor);
            }
          } else {
            // For example, 0x80ff0000 turns blending on and 0xffff0000 turns it off.
            GlState.setBlend((area.color & 0xff000000) != 0xff000000);
            GlBufferOps.setColor(shader.colorLocation, area.color, 1);
          }
        }
      }

      public static class MeshShader extends ShaderProgram {
        public int mvpLocation;
        public int colorLocation;
        public int heightLocation;
        public int positionLocation;

        public MeshShader(String shaderFile) {

          // If loading fails, every location stays 0.
          if (!load(shaderFile))
            return;

          mvpLocation = getUniformLocation("u_mvp");
          colorLocation = getUniformLocation("u_color");
          heightLocation = getUniformLocation("u_height");
          positionLocation = getAttributeLocation("a_pos");
        }
      }
    }

  }
