/*
 * Holds one pooled draw state: a position, either a surface paint or a texture shader, a stroke
 * width and a fill flag. Nodes come from the shared POOL, whose isValid hook clears paint, shader,
 * gradient and stroke width and then returns true. x, y and fillEnabled keep their old values
 * until a setter overwrites them.
 */
package unnamed;

import org.oscim.core.PointF;
import org.oscim.renderer.atlas.TextureRegion;

public class ChartPaintState extends ListNode {
    public SizedSurface paint;
    public PointF gradient;

    public float strokeWidth;
    public boolean fillEnabled;
    public TextureRegion shader;
    public float x;
    public float y;

    public ChartPaintState() {
    }

    /**
     * Sets the paint but leaves shader untouched, so a node that already had a shader keeps it
     * until the pool clears it; setShader likewise leaves paint in place.
     */
    public void setPaint(float x, float y, SizedSurface paint, float strokeWidth, boolean fillEnabled) {
        this.x = x;
        this.y = y;
        this.paint = paint;
        this.strokeWidth = strokeWidth;
        this.fillEnabled = fillEnabled;
    }

    public void setPaintDefaultWidth(float x, float y, SizedSurface paint, boolean fillEnabled) {
        setPaint(x, y, paint, 0f, fillEnabled);
    }

    public void setShader(float x, float y, TextureRegion shader, float strokeWidth, boolean fillEnabled) {
        this.x = x;
        this.y = y;
        this.shader = shader;
        this.strokeWidth = strokeWidth;
        this.fillEnabled = fillEnabled;
    }

    public void setShaderDefaultWidth(float x, float y, TextureRegion shader, boolean fillEnabled) {
        setShader(x, y, shader, 0f, fillEnabled);
    }

    /**
     * Shared pool with capacity 128; its create method builds new empty nodes.
     */
    public static final NodePool POOL = new NodePool(128) {
        @Override
        public ChartPaintState create() {
            return new ChartPaintState();
        }

        @Override
        public boolean isValid(ListNode node) {
            return resetFields((ChartPaintState) node);
        }

        public boolean resetFields(ChartPaintState node) {
            node.paint = null;
            node.shader = null;
            node.gradient = null;
            node.strokeWidth = 0;
            return true;
        }

    };

}
