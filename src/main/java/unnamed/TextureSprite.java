/*
 * Holds one textured quad for OpenGL ES 1.x rendering: its pixel size, source bitmap, GL texture
 * id, mesh and position. draw translates to the position, binds textureId and draws the mesh, so
 * setMesh and setTextureId must come first; the static helpers switch client states around a batch
 * of draws.
 */
package unnamed;

import android.graphics.Bitmap;

import javax.microedition.khronos.opengles.GL10;

public class TextureSprite {
    public final int width;
    public final int height;
    public boolean recycle;
    public Bitmap bitmap;
    public final Vector3 position = new Vector3();
    public final Vector3 corner = new Vector3();
    public GridMesh mesh;
    public final float halfSize;
    /**
     * -1 until setTextureId is called.
     */
    public int textureId = -1;
    public TextureSprite(int w, int h, float size) {
        width = w;
        height = h;
        // Half the world size, used to offset the corner from the position.
        halfSize = size / 2f;
    }

    /**
     * Passing false also turns off texture coordinates and 2D texturing, for untextured meshes.
     */
    static public void enableClientStates(GL10 gl, boolean texture) {
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        if(texture) {
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glEnable(GL10.GL_TEXTURE_2D);
        } else {
            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glDisable(GL10.GL_TEXTURE_2D);
        }
    }

    static public void disableVertexArray(GL10 gl) {
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    public void releaseBitmap() {
        bitmap = null;
    }

    public void draw(GL10 gl) {
        // Push and pop keep the translation local to this sprite.
        gl.glPushMatrix();
        gl.glTranslatef(position.x, position.y, position.z);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        mesh.draw(gl, true);
        gl.glPopMatrix();
    }

    public Bitmap getBitmap() { return bitmap; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getTextureId() { return textureId; }

    public void setTextureId(int id, boolean autorecycle) {
        textureId = id;
        recycle = autorecycle;
        // With autorecycle the bitmap reference is cleared as soon as the id is set, so getBitmap
        // then returns null.
        if(recycle) {
            bitmap = null;
        }
    }

    public void setMesh(GridMesh mesh) {
        this.mesh = mesh;
    }

    public final void setPosition(float x, float y, float z) {
        position.set(x, y, z);
        // The corner lies half a size along x and z; size 10 at (2,0,3) gives corner (7,0,8).
        corner.set(x + halfSize, y, z + halfSize);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
