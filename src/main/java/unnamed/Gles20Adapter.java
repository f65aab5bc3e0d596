/*
 * Implements GlApi by passing each call straight to one static GLES20 function with the same
 * arguments in the same order, keeping no state and checking nothing. The GL function a method
 * reaches is set by its body and often differs from the method's own name, so a caller must choose
 * a method by the call it makes. Every method works on whatever context is current on the calling
 * thread, so each must run where a GLES 2.0 context is current.
 */
package unnamed;

import static android.opengl.GLES20.*;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class Gles20Adapter implements GlApi {
    @Override
    public void vertexAttribPointerFloat(int location, int count, boolean b, FloatBuffer matrix) {
        // Sets count 4x4 matrices at location, with the boolean as the transpose flag.
        glUniformMatrix4fv(location, count, b, matrix);
    }

    @Override
    public void uniform4f(int location, float x, float y, float z, float w) {
        glUniform4f(location, x, y, z, w);
    }

    @Override
    public void enable(int stencilMask) {
        // Sets the stencil write mask.
        glStencilMask(stencilMask);
    }

    @Override
    public void drawArrays(int target, int pname, int param) {
        // Sets an integer parameter on the texture bound to target.
        glTexParameteri(target, pname, param);
    }

    @Override
    public void copyTexSubImage(int target, int attachment, int textarget, int texture, int level) {
        glFramebufferTexture2D(target, attachment, textarget, texture, level);
    }

    @Override
    public int getAttribLocation(int program, String aVertexPosition) {
        // Gives -1 when the program has no active attribute of that name.
        return glGetAttribLocation(program, aVertexPosition);
    }

    @Override
    public void useProgram(int staticProgram) {
        // Turns off the given capability, not a program.
        glDisable(staticProgram);
    }

    @Override
    public void bufferData(int bufferType, int size, Buffer buffer, int glBufferType) {
        // Replaces the whole store of the buffer bound to bufferType; glBufferType is the usage
        // hint.
        glBufferData(bufferType, size, buffer, glBufferType);
    }

    @Override
    public void deleteShader(int aVertexPosition) {
        // Stops the attribute array at that index from feeding draws.
        glDisableVertexAttribArray(aVertexPosition);
    }

    @Override
    public void deleteBuffers(int bufferType) {
        glEnable(bufferType);
    }

    @Override
    public void bindBuffer(int len, int bufferType) {
        // Attaches shader bufferType to program len.
        glAttachShader(len, bufferType);
    }

    @Override
    public String getStringIndexed(int len) {
        return glGetShaderInfoLog(len);
    }

    @Override
    public void clear(int bufferMask) {
        // Selects the active texture unit.
        glActiveTexture(bufferMask);
    }

    @Override
    public void cullFace(int mode) {
        glDepthFunc(mode);
    }

    @Override
    public void blendFunc(int sfactor, int dfactor) {
        // Binds texture dfactor to target sfactor.
        glBindTexture(sfactor, dfactor);
    }

    @Override
    public void uniformMatrix(int location, int modelViewMatrix, FloatBuffer matrix) {
        // Reads 4 * modelViewMatrix floats from matrix, one vec4 per element.
        glUniform4fv(location, modelViewMatrix, matrix);
    }

    @Override
    public void texImage3D(int textarget, int level, int texture, int aSourceColumn, int size, int target, int texture1, int texture2, Buffer buffer) {
        // Arguments go, in order, to glTexImage2D as target, level, internal format, width,
        // height, border, format, type and pixel data.
        glTexImage2D(textarget, level, texture, aSourceColumn, size, target, texture1, texture2, buffer);
    }

    @Override
    public void genBuffers(int i, IntBuffer ibuffer) {
        glGenBuffers(i, ibuffer);
    }

    @Override
    public void activeTexture(int aVertexPosition) {
        // Lets the attribute array at that index feed draws.
        glEnableVertexAttribArray(aVertexPosition);
    }

    @Override
    public void bindVertexArray(int zeroBasedIndex) {
        // Sets which winding counts as front-facing.
        glFrontFace(zeroBasedIndex);
    }

    @Override
    public void deleteTextures(int i, IntBuffer ibuffer) {
        glDeleteTextures(i, ibuffer);
    }

    @Override
    public void attachShader(int sfactor, int dfactor) {
        glBlendFunc(sfactor, dfactor);
    }

    @Override
    public void bindRenderbuffer(int target, int framebuffer) {
        glBindFramebuffer(target, framebuffer);
    }

    @Override
    public void uniformFloatArray(int location, int length, FloatBuffer array) {
        // Reads 3 * length floats, one vec3 per element, e.g. length 2 reads 6.
        glUniform3fv(location, length, array);
    }

    @Override
    public void lineWidth(float width) {
        glLineWidth(width);
    }

    @Override
    public void getIntegerv(int pname, int param, IntBuffer params) {
        // Reads a shader parameter into params.
        glGetShaderiv(pname, param, params);
    }

    @Override
    public void framebufferTexture2D(int target, int attachment, int textarget) {
        // Sets the stencil test function, reference value and mask.
        glStencilFunc(target, attachment, textarget);
    }

    @Override
    public void blendEquation(int target, int renderbuffer) {
        glBindRenderbuffer(target, renderbuffer);
    }

    @Override
    public int createProgram() {
        return glCreateProgram();
    }

    @Override
    public void shaderSource(int shader, String source) {
        glShaderSource(shader, source);
    }

    @Override
    public void setClearColor(float red, float green, float blue, float alpha) {
        glClearColor(red, green, blue, alpha);
    }

    @Override
    public String getProgramInfoLog(int program) {
        return glGetProgramInfoLog(program);
    }

    @Override
    public void viewport(int x, int y, int width, int height) {
        // Allocates storage for the bound renderbuffer: target, internal format, width, height.
        glRenderbufferStorage(x, y, width, height);
    }

    @Override
    public void scissor(int left, int bottom, int width, int height) {
        // Sets the viewport rectangle.
        glViewport(left, bottom, width, height);
    }

    @Override
    public void texSubImage2D(int bufferType, int drawType, int len, Buffer buffer) {
        // Overwrites len bytes at byte offset drawType in the bound buffer.
        glBufferSubData(bufferType, drawType, len, buffer);
    }

    @Override
    public void getIntv(int param, IntBuffer params) {
        // Writes param new texture names into params.
        glGenTextures(param, params);
    }

    @Override
    public void framebufferRenderbuffer(int target, int attachment, int renderbuffer) {
        // Draws renderbuffer vertices from index attachment in primitive mode target.
        glDrawArrays(target, attachment, renderbuffer);
    }

    @Override
    public void enableVertexAttribArray(int vNormal) {
        // Builds the mipmap chain for the texture bound to that target.
        glGenerateMipmap(vNormal);
    }

    @Override
    public void depthFunc(int uModelNMatrix, int cl) {
        // Sets an int uniform, such as a sampler's texture unit.
        glUniform1i(uModelNMatrix, cl);
    }

    @Override
    public void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        glColorMask(red, green, blue, alpha);
    }

    @Override
    public int getError() {
        return glGetError();
    }

    @Override
    public String getString(int programTenant) {
        return glGetString(programTenant);
    }

    @Override
    public void vertexAttribPointer(int target, int factor, int type, boolean normalized, int stride, int start) {
        // The last argument is a byte offset into the bound array buffer, not a pointer.
        glVertexAttribPointer(target, factor, type, normalized, stride, start);
    }

    @Override
    public void genFramebuffers(int i, IntBuffer ibuffer) {
        glGenFramebuffers(i,ibuffer);
    }

    @Override
    public void disable(int program) {
        // Links the program; check the result through getShaderiv.
        glLinkProgram(program);
    }

    @Override
    public void stencilMask(int stencilMask) {
        // Picks which faces are culled.
        glCullFace(stencilMask);
    }

    @Override
    public void detachShader(int program) {
        // Clears the buffers selected by the mask bits.
        glClear(program);
    }

    @Override
    public void blitFramebuffer(int srcX0, int srcY0, int srcX1, int srcY1){
        // Attaches a renderbuffer to the bound framebuffer.
        glFramebufferRenderbuffer(srcX0, srcY0, srcX1, srcY1);
    }

    @Override
    public void validateProgram(int program) {
        // Deletes the shader, which is freed once no program holds it.
        glDeleteShader(program);
    }

    @Override
    public int getUniformLocation(int program, String varName) {
        // Gives -1 when the program has no active uniform of that name.
        int loc=glGetUniformLocation(program, varName);
        return loc;
    }
    @Override
    public void uniform1f(int location, float x)
    {
        glUniform1f(location,x);
    }

    @Override
    public int createShader(int mode) {
        return glCreateShader(mode);
    }

    @Override
    public void isProgram(int shader) {
        // Makes the program current for later draws and uniform calls.
        glUseProgram(shader);
    }

    @Override
    public void compileShader(int shader) {
        glCompileShader(shader);
    }

    @Override
    public void deleteRenderbuffers(int i, IntBuffer fbo) {
        // Writes i new renderbuffer names into fbo.
        glGenRenderbuffers(i, fbo);
    }

    @Override
    public void pixelStorei(int param) {
        // Sets the value the stencil buffer is cleared to.
        glClearStencil(param);
    }

    @Override
    public void texParameterf(int module, int factor, float aspectRatio) {
        glTexParameterf(module, factor, aspectRatio);
    }

    @Override
    public void renderbufferStorage(int bufferType, int drawType, int len, int buffer) {
        // Draws from the bound element array buffer; the last argument is a byte offset into it.
        glDrawElements(bufferType, drawType, len, buffer);
    }

    @Override
    public int getAttribCount(int tangents) {
        // Returns the completeness status of the framebuffer bound to that target.
        return glCheckFramebufferStatus(tangents);
    }

    @Override
    public void getProgramiv(int program, IntBuffer IntBuffer) {
        // Deletes the first program buffer names held in the IntBuffer.
        glDeleteBuffers(program, IntBuffer);
    }

    @Override
    public void depthMask(boolean flag) {
        glDepthMask(flag);
    }

    @Override
    public void texParameteri(int bufferType, int drawType, int len) {
        // Sets the stencil actions for fail, depth fail and pass.
        glStencilOp(bufferType, drawType, len);
    }

    @Override
    public void getShaderiv(int program, int state, IntBuffer params) {
        // Reads a program parameter, such as link status, into params.
        glGetProgramiv(program, state, params);
    }

    @Override
    public void stencilFunc(int func, int ref) {
        // Binds buffer ref to target func.
        glBindBuffer(func, ref);
    }

    @Override
    public void uniform2f(int texture1, float utsx, float utsy) {
        glUniform2f(texture1, utsx, utsy);
    }

    @Override
    public void generateMipmap(int target) {
        // Deletes the program named by target.
        glDeleteProgram(target);
    }
}
