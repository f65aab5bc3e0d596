/*
 * Checks the order in which a line and its outline set their colours. GL calls go to a proxy that
 * records the second argument of every uniform4f call and answers each other call with false, zero
 * or null according to its return type. The shader, the render context and its matrix are made
 * without running their constructors. The saved GL adapter is put back in finally, even if drawing
 * throws.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.oscim.backend.GL;
import org.oscim.backend.GLAdapter;
import org.oscim.renderer.GLMatrix;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class LineSegmentTest {

    /** A line with an outline: the wider outline is drawn first, so the line lies on top of it. */
    @Test
    public void outlineIsDrawnUnderItsLine() throws Exception {
        List<Float> reds = new ArrayList<>();
        GL gl = GLAdapter.gl;
        GLAdapter.gl = (GL) Proxy.newProxyInstance(GL.class.getClassLoader(), new Class<?>[]{GL.class}, (p, m, a) -> {
            // The second argument is recorded as the red part of the colour. It is 0 for the black
            // outline and 1 for the red line, so a list of 0, 1 means the outline came first.
            if (m.getName().equals("uniform4f")) reds.add((Float) a[1]);
            Class<?> r = m.getReturnType();
            // A typed default is returned because a null given back for a primitive return type
            // would throw on unboxing.
            return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == float.class ? (Object) 0f : null;
        });
        // the shader and the view matrices are made without their GL and native set-up
        Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) f.get(null);
        LineSegment.Renderer.shader = (LineSegment.LineShader) unsafe.allocateInstance(LineSegment.LineShader.class);
        RenderContext v = (RenderContext) unsafe.allocateInstance(RenderContext.class);
        Field mvp = RenderContext.class.getField("mvp");
        mvp.setAccessible(true);
        mvp.set(v, unsafe.allocateInstance(GLMatrix.class));

        LineSegment line = new LineSegment(1), outline = new LineSegment(0);
        line.line = new Failure();
        line.line.color = 0xffff0000;
        outline.line = new Failure();
        outline.line.color = 0xff000000;
        outline.line.outline = true;
        outline.link(line);

        try {
            // Only the line is passed to draw, so the outline's 0 in the recorded list shows that
            // it was drawn through the link made above.
            LineSegment.Renderer.draw(line, v, 1, new RenderPass());
        } finally {
            GLAdapter.gl = gl;
        }
        assertEquals(List.of(0f, 1f), reds);
    }
}
