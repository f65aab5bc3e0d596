/*
 * Declares shader, program, buffer, texture, framebuffer and render-state calls named after OpenGL
 * functions, with every object id passed as a plain int. Callers depend only on this interface, so
 * whatever implements it decides how each call is carried out. No call order is fixed here.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public interface GlApi {
    /**
     * Takes the attribute data as a FloatBuffer, where vertexAttribPointer takes integer arguments
     * in its place.
     */
    void vertexAttribPointerFloat(int handle, int dims, boolean normalize, FloatBuffer buffer);

    void uniform4f(int i, float x, float y, float z, float w);

    void enable(int cull);

    void drawArrays(int triangles, int i, int limit);

    void copyTexSubImage(int textureType, int texUnit, int location, int x, int y);

    /**
     * Looks up by program id and name string and returns an int location, as getUniformLocation
     * does.
     */
    int getAttribLocation(int program, String name);

    void useProgram(int program);

    void bufferData(int arrayBuffer, int limit, Buffer buffer, int staticDraw);

    void deleteShader(int program);

    void deleteBuffers(int len);

    void bindBuffer(int arrayBuffer, int i2);

    String getStringIndexed(int renderer);

    void clear(int colorBufferBit);

    void cullFace(int back);

    void blendFunc(int srcAlpha, int one);

    void uniformMatrix(int vertexPositionUniform, int i, FloatBuffer mpmatrix);

    void texImage3D(int textureType, int texUnit, int internalFormat, int width, int height, int depth, int border, int format, Buffer buffer);

    /**
     * Takes a count and an IntBuffer, as genFramebuffers, deleteTextures and deleteRenderbuffers
     * do. The signature does not say whether the buffer is read or filled.
     */
    void genBuffers(int count, IntBuffer countsBuf);

    void activeTexture(int id);

    void bindVertexArray(int buf);

    void deleteTextures(int array, IntBuffer countsBuf);

    void attachShader(int program, int handle);

    void bindRenderbuffer(int texUnit, int location);

    void uniformFloatArray(int floatBuf, int i, FloatBuffer matrix);

    void lineWidth(float v);

    void getIntegerv(int mVBO, int start, IntBuffer countsBuf);

    void framebufferTexture2D(int fbo, int attachment, int size);

    void blendEquation(int textureType, int texUnit);

    /**
     * Returns the new program's id as an int, which later calls such as attachShader, useProgram
     * and getProgramInfoLog take back as their program argument.
     */
    int createProgram();

    void shaderSource(int handle, String vert);

    void setClearColor(float r, float g, float b, float a);

    String getProgramInfoLog(int program);

    void viewport(int x, int y, int w, int h);

    void scissor(int x, int y, int w, int h);

    void texSubImage2D(int textureType, int texUnit, int x, Buffer size);

    void getIntv(int buf, IntBuffer countsBuf);

    void framebufferRenderbuffer(int buf, int countsBuf, int textureType);

    void enableVertexAttribArray(int handle);

    void depthFunc(int level, int value);

    void colorMask(boolean v1, boolean v2, boolean v3, boolean v4);

    /**
     * Returns an int code. Checking it is left to the caller, because no other method here reports
     * failure.
     */
    int getError();

    String getString(int glExtensions);

    void vertexAttribPointer(int opacityHandle, int i, int i2, boolean b, int i3, int model);

    void genFramebuffers(int len, IntBuffer t);

    void disable(int cull);

    void stencilMask(int i);

    void detachShader(int handle);

    void blitFramebuffer(int srcX, int srcY, int x, int y);

    void validateProgram(int handle);

    int getUniformLocation(int handle, String textureHandle);

    void uniform1f(int uTextureUnit, float i);

    /**
     * Returns a shader id as an int that shaderSource and compileShader take.
     */
    int createShader(int shader);

    void compileShader(int shader);

    void isProgram(int program);

    void deleteRenderbuffers(int count, IntBuffer countsBuf);

    void pixelStorei(int ubo);

    void texParameterf(int textureType, int texUnit, float size);

    void renderbufferStorage(int loc, int x, int y, int w);

    int getAttribCount(int program);

    void getProgramiv(int handle, IntBuffer countBuffer);

    void depthMask(boolean b);

    void texParameteri(int textureType, int texUnit, int size);

    void getShaderiv(int shader, int i, IntBuffer statusBuffer);

    void stencilFunc(int i, int i2);

    void uniform2f(int glUniform, float width,
                   float height);

    void generateMipmap(int object);

}
