/*
 * Render layer that collects polygon contours into a native tessellator and turns them into
 * triangle index and vertex data for drawing. addGeometry adds contours and sums their point
 * counts in errorCode. prepare tessellates, copies the indices into indiceItems and the
 * coordinates into vertexItems in chunks, raises the layer's counts and disposes the tessellator.
 * LayerRenderer.drawLayers then draws a run of such layers with one MeshShader, setting height and
 * colour for each layer.
 */
package unnamed;

import org.oscim.backend.GL;
import org.oscim.backend.GLAdapter;
import org.oscim.renderer.GLShader;
import org.oscim.renderer.GLState;
import org.oscim.renderer.GLUtils;
import org.oscim.utils.TessJNI;

/**
 * Container for triangulated polygon list, expects GL_TRIANGLES data.
 */
public class TessellatedLayer extends RenderNode {
  public final static org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(TessellatedLayer.class);

  public float height;
  public AreaStyle style;

  public      TessJNI tessellator;
  public      int errorCode;

  /**
   * The type 3 passed to RenderNode is the value drawLayers checks while walking the layer list.
   */
  public TessellatedLayer(int layer) {
    super((byte) 3, true, false);
    this.level = layer;
  }

  @Override
  public void prepare() {

    if (tessellator == null)
      return;

    // errorCode is the summed point count, so zero means no points were added and there is nothing
    // to tessellate.
    if (errorCode == 0) {
      tessellator.dispose();
      return;
    }

    if (!tessellator.tesselate()) {

      tessellator.dispose();
      LOG.warn("error in tessellation {}", errorCode);
      return;
    }

    int numVertices = tessellator.getElementCount();

    int limit = 360;

    // The element count is tripled to give the index count. Chunks of at most 360 shorts go into
    // each obtained buffer, so with indiceItems starting empty, 200 elements give 600 indices
    // copied as 360 and then 240.
    numVertices *= 3;

    int vertexOffset = indiceItems.size();
    for (int x = vertexOffset; x < numVertices; ) {
      int len = numVertices - x;
      if (len > limit)
        len = limit;

      VertexData.ShortBuffer sb = indiceItems.obtain();
      tessellator.getElements(sb.data, x , len);

      x += len;
      indiceItems.commit(len);
    }

    // Twice getVertexCount() values (x, y) are copied, and numVertices grows by the vertex count.
    int numIndices = tessellator.getVertexCount() * 2;

    for (int x = 0 ; x < numIndices; ) {
      int len = numIndices - x;
      if (len > limit)
        len = limit;

      VertexData.ShortBuffer sb = vertexItems.obtain();
      tessellator.getVertices(sb.data, x , len, GlRenderer.pointSize);
      x += len;
      vertexItems.commit(len);
    }

    // The layer's index total grows by the copied index count, and its vertex total grows by half
    // the copied coordinate count: for example, 150 vertices copy 300 shorts and add 150.
    this.numIndices += numVertices;
    this.numVertices += numIndices >> 1;

    // dispose() runs on every exit once a tessellator exists.
    tessellator.dispose();
  }

  public void addGeometry(Contour geom) {
    // Point counts add up across all contours given to this layer.
    errorCode += geom.pointCount;

    // The tessellator is created lazily on the first contour.
    if (tessellator == null)
      tessellator = new TessJNI(8);

    tessellator.addContour2D(geom.index, geom.points);
  }

  public static abstract class LayerRenderer {

    public static MeshShader shader;

    /**
     * Draws consecutive nodes of type 3 starting at layer and returns the first node that is not
     * one, or null, which the caller gets back to continue from.
     */
    public static RenderNode drawLayers(RenderNode layer, RenderContext ctx) {

      GLState.blend(true);

      MeshShader s = shader;
      s.useProgram();

      // disable vertex attributes
      GLState.enableVertexArrays(s.positionLocation, GLState.DISABLED);

      ctx.mvp.setAsUniform(s.mvpLocation);

      // depth mirrors the height uniform, which starts at 0, so the uniform is only rewritten when
      // a layer's height differs from the previous value.
      float depth = 0;

      GL gl = GLAdapter.gl;

      gl.uniform1f(s.heightLocation, 0);

      for (; layer != null && layer.type == 3; layer = layer.next) {

        TessellatedLayer l = (TessellatedLayer) layer;

        AreaStyle area = l.style == null ? null : l.style.build();
        if (area != null && area.height != l.height) {
          l.height = area.height;
        }

        // Update the height uniform when the layer height changes
        if (l.height != depth) {
          depth = l.height;
          // The height is divided by the ground resolution at the view's latitude, derived from
          // ctx.pos.y, and at its scale.
          GLAdapter.gl.uniform1f(s.heightLocation,(float) (depth / org.oscim.core.MercatorProjection.groundResolutionWithScale(org.oscim.core.MercatorProjection.toLatitude(ctx.pos.y), ctx.pos.scale)));
        }

        if (l.style == null)
          GLUtils.setColor(s.colorLocation, 0xff0000ff, 0.4f);
        else
          applyStyle(area, s, ctx.pos);

        // vertex offset for vertex positions X,Y
        GLAdapter.gl.vertexAttribPointer(s.positionLocation, 2, 5122,
            false, 0, l.vertexOffset);

        GLAdapter.gl.drawElements(4, l.numIndices, 5123, l.indiceOffset);

      }

      return layer;
    }

    public static boolean initShader() {
      shader = new MeshShader("mesh_layer_2D");
      return true;
    }


      public static void applyStyle(AreaStyle area, MeshShader shader, MapPosition pos) {
        float fadeInFactor = area.opacityAt(pos.scale);
        float fadeOutFactor = area.fadeAt(pos.scale);

        if (fadeInFactor < 1.0f) {
          GLState.blend(true);
          GLUtils.setColor(shader.colorLocation, area.color, fadeInFactor);
        } else {
          if (fadeOutFactor > 0.0f) {
            if (fadeOutFactor == 1.0f) {
              // fully faded out
              GLUtils.setColor(shader.colorLocation, area.colorAlt, 1);
            } else {
              GLUtils.setColorBlend(shader.colorLocation, area.color,
                  area.colorAlt, fadeOutFactor);
            }
          } else {
            // Blending is turned off only when the colour's top byte is 0xff.
            GLState.blend((area.color & 0xff000000) != 0xff000000);
            GLUtils.setColor(shader.colorLocation, area.color, 1);
          }
        }
      }

      public static class MeshShader extends GLShader {
        public int mvpLocation;
        public int colorLocation;
        public int heightLocation;
        public int positionLocation;

        public MeshShader(String shaderFile) {

          // If shader creation fails, all four locations stay 0.
          if (!create(shaderFile))
            return;

          mvpLocation = getUniform("u_mvp");
          colorLocation = getUniform("u_color");
          heightLocation = getUniform("u_height");
          positionLocation = getAttrib("a_pos");
        }
      }
    }

  }
