package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The position marker of the 3D terrain view: a red pin standing on the ground, a vertical line
 * with a small upside-down pyramid on top.
 */
public class TerrainPositionMarker {
    public static final float HEIGHT = 60f, SIZE = 8f;
    public final FloatBuffer vertices = ByteBuffer.allocateDirect(4 * 3 * 14).order(ByteOrder.nativeOrder()).asFloatBuffer();

    /** Ground point of the pin. */
    public void setPosition(float x, float y, float z) {
        float top = y + HEIGHT;
        vertices.clear();
        // stem
        vertices.put(new float[]{x, y, z, x, top, z});
        // pyramid: apex at the stem top, square base above it, drawn as a fan of four triangles
        vertices.put(new float[]{x, top, z,
                x - SIZE, top + 2 * SIZE, z - SIZE, x + SIZE, top + 2 * SIZE, z - SIZE,
                x + SIZE, top + 2 * SIZE, z + SIZE, x - SIZE, top + 2 * SIZE, z + SIZE,
                x - SIZE, top + 2 * SIZE, z - SIZE});
        vertices.position(0);
    }

    public void draw(GL10 gl) {
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glColor4f(1f, 0f, 0f, 1f);
        gl.glLineWidth(3f);
        vertices.position(0);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertices);
        gl.glDrawArrays(GL10.GL_LINES, 0, 2);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 2, 6);
        gl.glColor4f(1f, 1f, 1f, 1f);
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }
}
